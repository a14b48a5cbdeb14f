package cyvobex.simulation.timemanager.events;

/**
 * Event listener acknowledging every event automatically, after the event is processed by
 * {@link #incomingEventProcessedAtomically}.
 */
public abstract class AtomicEventListener implements EventListener {

    /**
     * The distributed events manager the listener belongs to, set by its constructor.
     */
    DistributedEventsManager dem;

    @Override
    public final void eventReceived(long timeMs, int eventType, String sender, String group, Object data) {
        // The acknowledgment is sent only after processing returns; if processing throws,
        // eventProcessed is not called.
        incomingEventProcessedAtomically(timeMs, eventType, sender, group, data);
        dem.eventProcessed();
    }

    /**
     * Processes the event; it is acknowledged when the method returns.
     *
     * @see EventListener#eventReceived(long, int, String, String, Object)
     */
    public abstract void incomingEventProcessedAtomically(long timeMs, int eventType, String sender, String group, Object data);
}
