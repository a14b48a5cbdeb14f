// Stands in for the agent platform (in-process only).
package aglobe.ontology;

/** An agent message. This platform transports none. */
public class Message {
    /** Frees the message; nothing is pooled here. */
    public void release() {
    }
}
