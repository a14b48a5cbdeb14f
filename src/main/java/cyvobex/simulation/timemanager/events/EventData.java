package cyvobex.simulation.timemanager.events;

import java.io.Serializable;

/**
 * One event of the distributed events managers. Events are ordered by their time, then by their creation
 * time, type, sender and local id.
 */
public class EventData implements Serializable, Comparable<EventData>, Cloneable {

    private static final long serialVersionUID = 4830173307765124411L;

    long timeMs;
    int eventType;
    String sender;
    String group;
    Object data;
    long creationTimeMs;
    long localEventId;

    /**
     * Event without a local id (system events).
     */
    public EventData(long timeMs, int eventType, String sender, String group, Object data, long creationTimeMs) {
        // -1 marks an event without a local id. If time, creation time, type and sender are equal,
        // it sorts before any larger local id.
        this(timeMs, eventType, sender, group, data, creationTimeMs, -1L);
    }

    /**
     * Event with the local id given by its sender.
     */
    public EventData(long timeMs, int eventType, String sender, String group, Object data, long creationTimeMs,
            long localEventId) {
        this.timeMs = timeMs;
        this.eventType = eventType;
        this.sender = sender;
        this.group = group;
        this.data = data;
        this.creationTimeMs = creationTimeMs;
        this.localEventId = localEventId;
    }

    /**
     * Sets the type the receiver gets the event with.
     */
    void setReceiverEventType(int eventType) {
        // The type is part of the ordering in compareTo, so change it only while the event is not
        // held in a sorted collection.
        this.eventType = eventType;
    }

    /**
     * Group and data are not compared, so events that differ only in them compare as equal.
     */
    @Override
    public int compareTo(EventData o) {
        if (timeMs != o.timeMs) {
            return Long.compare(timeMs, o.timeMs);
        }
        if (creationTimeMs != o.creationTimeMs) {
            return Long.compare(creationTimeMs, o.creationTimeMs);
        }
        if (eventType != o.eventType) {
            return Integer.compare(eventType, o.eventType);
        }
        // String.valueOf turns a null sender into "null", so a null sender compares without an
        // exception and ties with a sender named "null".
        int c = String.valueOf(sender).compareTo(String.valueOf(o.sender));
        return (c != 0) ? c : Long.compare(localEventId, o.localEventId);
    }

    @Override
    public EventData clone() {
        try {
            // The copy is shallow: the clone shares its data object with the original.
            return (EventData) super.clone();
        } catch (CloneNotSupportedException ex) {
            // Cannot happen, since the class implements Cloneable.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String toString() {
        return "event time: " + timeMs + ", type: " + eventType + ", sender: " + sender + ", group: " + group
                + ", localId: " + localEventId + ", created: " + creationTimeMs;
    }
}
