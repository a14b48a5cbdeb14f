// Stands in for the agent platform (in-process only).
package aglobe.service.topics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Platform-wide topics: publish and subscribe through shells, with no retention. Every delivery and notification
 * goes through the addEvent of its handler or notifier, outside the registry lock.
 */
public final class TopicsService {
    private static final Object LOCK = new Object();
    private static final Map<String, List<Entry<TopicsHandler>>> handlers =
        new HashMap<String, List<Entry<TopicsHandler>>>();
    private static final Map<String, List<Entry<TopicsSubscriptionNotifier>>> notifiers =
        new HashMap<String, List<Entry<TopicsSubscriptionNotifier>>>();

    /** Returns a new shell of the platform's topics, owned by no agent. */
    public static Shell getPlatformTopicsShell() {
        return new Shell();
    }

    /** A handler or notifier registered through a shell. */
    private static final class Entry<T> {
        final Shell shell;
        final T listener;

        Entry(Shell shell, T listener) {
            this.shell = shell;
            this.listener = listener;
        }
    }

    private static <T> List<Entry<T>> copy(List<Entry<T>> list) {
        return list == null ? Collections.<Entry<T>>emptyList() : new ArrayList<Entry<T>>(list);
    }

    /**
     * Removes the shell's entries on the topic (every topic when null) with the listener (any when null) and
     * returns the topics left without entries.
     */
    private static <T> List<String> remove(Map<String, List<Entry<T>>> map, Shell shell, String topic, T listener) {
        List<String> emptied = new ArrayList<String>();
        for (String t : topic == null ? new ArrayList<String>(map.keySet()) : Collections.singletonList(topic)) {
            List<Entry<T>> list = map.get(t);
            if (list != null && list.removeIf(e -> e.shell == shell && (listener == null || e.listener == listener))
                    && list.isEmpty()) {
                map.remove(t);
                emptied.add(t);
            }
        }
        return emptied;
    }

    private static void tell(List<Entry<TopicsSubscriptionNotifier>> list, final String topic, final boolean has) {
        for (Entry<TopicsSubscriptionNotifier> e : list) {
            final TopicsSubscriptionNotifier n = e.listener;
            n.addEvent(() -> {
                if (has) {
                    n.hasSubscriber(topic);
                } else {
                    n.noSubscriber(topic);
                }
            });
        }
    }

    /** Access of one owner to the topics. Its subscriptions and notifiers end with dispose. */
    public static final class Shell {
        private boolean disposed = false;

        private Shell() {
        }

        /** Sends with a null reason. */
        public boolean sendTopic(String topic, Object content) {
            return sendTopic(topic, content, null);
        }

        /**
         * Queues the content, by reference, to every handler subscribed to the topic on any shell (this one too).
         * Returns whether there was one.
         */
        public boolean sendTopic(final String topic, final Object content, final String reason) {
            List<Entry<TopicsHandler>> receivers;
            synchronized (LOCK) {
                receivers = copy(handlers.get(topic));
            }
            for (Entry<TopicsHandler> e : receivers) {
                final TopicsHandler h = e.listener;
                h.addEvent(() -> h.handleIncomingTopic(topic, content, reason));
            }
            return !receivers.isEmpty();
        }

        /** Subscribes; in force on return. */
        public void subscribeHandlerSync(String topic, TopicsHandler h) {
            subscribe(topic, h);
        }

        /** Subscribes; here also in force on return. */
        public void subscribeHandlerAsync(String topic, TopicsHandler h) {
            subscribe(topic, h);
        }

        private void subscribe(String topic, TopicsHandler h) {
            List<Entry<TopicsSubscriptionNotifier>> toTell = Collections.emptyList();
            synchronized (LOCK) {
                if (disposed) {
                    return;
                }
                List<Entry<TopicsHandler>> list = handlers.computeIfAbsent(topic,
                        t -> new ArrayList<Entry<TopicsHandler>>());
                for (Entry<TopicsHandler> e : list) {
                    if (e.shell == this && e.listener == h) {
                        return;
                    }
                }
                list.add(new Entry<TopicsHandler>(this, h));
                if (list.size() == 1) {
                    toTell = copy(notifiers.get(topic));
                }
            }
            tell(toTell, topic, true);
        }

        /** Removes this shell's subscription of h to the topic. */
        public void unsubscribeHandler(String topic, TopicsHandler h) {
            unsubscribe(topic, h);
        }

        /** Removes every handler this shell subscribed to the topic. */
        public void unsubscribeHandlers(String topic) {
            unsubscribe(topic, null);
        }

        private void unsubscribe(String topic, TopicsHandler h) {
            Map<String, List<Entry<TopicsSubscriptionNotifier>>> toTell =
                new HashMap<String, List<Entry<TopicsSubscriptionNotifier>>>();
            synchronized (LOCK) {
                for (String t : remove(handlers, this, topic, h)) {
                    toTell.put(t, copy(notifiers.get(t)));
                }
            }
            toTell.forEach((t, list) -> tell(list, t, false));
        }

        /** Registers n for the topic; hasSubscriber is queued at once when the topic has a subscriber. */
        public void registerNotifier(final String topic, final TopicsSubscriptionNotifier n) {
            boolean subscribed;
            synchronized (LOCK) {
                if (disposed) {
                    return;
                }
                notifiers.computeIfAbsent(topic, t -> new ArrayList<Entry<TopicsSubscriptionNotifier>>())
                        .add(new Entry<TopicsSubscriptionNotifier>(this, n));
                subscribed = handlers.containsKey(topic);
            }
            if (subscribed) {
                n.addEvent(() -> n.hasSubscriber(topic));
            }
        }

        /** Removes this shell's registration of n for the topic. */
        public void deregisterNotifier(String topic, TopicsSubscriptionNotifier n) {
            synchronized (LOCK) {
                remove(notifiers, this, topic, n);
            }
        }

        /** Removes every notifier this shell registered for the topic. */
        public void deregisterNotifiers(String topic) {
            synchronized (LOCK) {
                remove(notifiers, this, topic, null);
            }
        }

        /** Removes all subscriptions and notifiers of this shell; later calls do nothing. */
        public void dispose() {
            synchronized (LOCK) {
                if (disposed) {
                    return;
                }
                disposed = true;
                remove(notifiers, this, null, null);
            }
            unsubscribe(null, null);
        }
    }
}
