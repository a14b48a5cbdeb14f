package cyvobex.simulation.timemanager.events;

/**
 * Receives the events of a distributed events manager. Each received event has to be acknowledged by
 * {@link DistributedEventsManager#eventProcessed()}, otherwise the simulation does not continue.
 */
public interface EventListener {

    /**
     * Called when the simulation time reaches the time of an event.
     *
     * @param timeMs    time of the event in milliseconds
     * @param eventType type of the event; negative types are system events
     * @param sender    id of the sender, "SimulationSystem" for system events
     * @param group     group the event was sent to, or null
     * @param data      content of the event
     */
    void eventReceived(long timeMs, int eventType, String sender, String group, Object data);
}
