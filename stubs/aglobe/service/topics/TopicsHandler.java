// Stands in for the agent platform (in-process only).
package aglobe.service.topics;

import aglobe.container.EventReceiver;

/** Receives the topics it is subscribed to; each delivery is passed to its addEvent. */
public interface TopicsHandler extends EventReceiver {
    /** topic is the name the content was sent on; reason is null when the sender gave none. */
    void handleIncomingTopic(String topic, Object content, String reason);
}
