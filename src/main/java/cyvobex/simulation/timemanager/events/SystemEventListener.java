package cyvobex.simulation.timemanager.events;

/**
 * Internal filter of the events of a distributed events manager, called before its event listener.
 */
interface SystemEventListener {

    /**
     * Called for every event before the event listener.
     *
     * @return false to drop the event, it then counts as processed
     * @see EventListener#eventReceived(long, int, String, String, Object)
     */
    boolean eventReceived(long timeMs, int eventType, String sender, String group, Object data);
}
