// Stands in for the agent platform (in-process only).
package aglobe.service.topics;

import aglobe.container.EventReceiver;

/** Told whether a topic has subscribers; each call is passed to its addEvent. */
public interface TopicsSubscriptionNotifier extends EventReceiver {
    /** The topic has a subscriber (at registration, or its first one). */
    void hasSubscriber(String topic);

    /** The topic lost its last subscriber. */
    void noSubscriber(String topic);
}
