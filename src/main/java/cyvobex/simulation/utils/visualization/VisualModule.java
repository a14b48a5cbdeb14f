/*
 * Publishes per-target Graphics drawings from one owner entity to remote viewers over the topics
 * service, using topic names built from a layer name and the owner's container perspective.
 * Viewers subscribe on a data topic; the module keeps them in a requester set, sends them each
 * cached drawing and each drawing still held as a callback, and drops them when their topic loses
 * its subscribers. Each updateGraphics call either sends at once, defers the target to a single
 * timer task when it comes within 500 ms of the last immediate send, or, with no requesters, just
 * stores the callback. Shared state is guarded by the module's monitor, and after dispose further
 * updates throw.
 */
package cyvobex.simulation.utils.visualization;

import aglobe.container.TimerShellOwner;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;
import aglobe.service.topics.TopicsSubscriptionNotifier;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TimerTask;

public class VisualModule {

    private static final String TOPICS_PREFIX = "@#";
    /**
     * Counter read only by the four prefix initializers below, which run in textual order and
     * increment it after appending, so the prefixes come out as "@#1_", "@#2_", "@#3_" and "@#4_".
     */
    private static int TOPICS_CNT = 1;
    public static final String NON_RELATED_CONTAINER = "NON_RELATED";

    public static final String TOPIC_VISUAL_DATA_TO_CLIENT_PREFIX = new StringBuilder(TOPICS_PREFIX).append(TOPICS_CNT++).append("_").toString();
    public static final String TOPIC_VISUAL_DATA_TO_SERVER_PREFIX = new StringBuilder(TOPICS_PREFIX).append(TOPICS_CNT++).append("_").toString();
    public static final String TOPIC_VISUAL_REGISTER_TO_CLIENT_PREFIX = new StringBuilder(TOPICS_PREFIX).append(TOPICS_CNT++).append("_").toString();
    public static final String TOPIC_VISUAL_REGISTER_TO_SERVER_PREFIX = new StringBuilder(TOPICS_PREFIX).append(TOPICS_CNT++).append("_").toString();
    public static final String ALL_SUFFIX = "_A";

    /**
     * Topic names derived in the constructor; for layer "L" and perspective "C" they are
     * "@#1_L_C", "@#1_L_A", "@#3_L_A" and "@#4_L_A".
     */
    private String topicVisualDataToClientI;
    private String topicVisualDataToClientAll;
    private String topicVisualRegisterToClientAll;
    private String topicVisualRegisterToServerAll;
    private TimerShellOwner ownerEntity;
    private String containerPerspective;
    /**
     * Set to null by dispose; the code paths below test it to find out whether the module has
     * ended.
     */
    private TopicsService.Shell topicsShell;
    private RequesterListener dataListener;
    /**
     * Topic names of subscribed viewers, each taken from the reason of a subscribe message;
     * insertion order fixes the send order.
     */
    private LinkedHashSet<String> requesters = new LinkedHashSet<String>();
    /**
     * Last drawing sent or drawn per target name, replayed to each newly subscribed requester.
     */
    private LinkedHashMap<String, Graphics> graphicsCache = new LinkedHashMap<String, Graphics>();
    /**
     * Callbacks not yet drawn: stored when no requester exists, or while a target waits for the
     * throttling timer.
     */
    private LinkedHashMap<String, DrawListener> drawingListeners = new LinkedHashMap<String, DrawListener>();
    /**
     * Accumulated drawings per target, or null when history is disabled; with history, each update
     * adds to what viewers see instead of replacing it.
     */
    private final HashMap<String, HistoryGraphics> history;
    /**
     * Time of the last immediate send in milliseconds; -1 makes the first update with requesters
     * go out at once.
     */
    private long lastGraphicsUpdate = -1;
    /**
     * Targets postponed by throttling, drained by the pending timer task.
     */
    private LinkedHashSet<String> waitingForDisplaying = new LinkedHashSet<String>();
    private static final long MINIMAL_PERIOD_BETWEEN_UPDATES = 500;
    /**
     * Non-null while a deferred flush is scheduled, so a burst of updates shares one task.
     */
    private TimerTask updatingTimerTask = null;

    public VisualModule(TimerShellOwner ownerEntity,
            String containerPerspective, String layerName) throws Exception {
        this(ownerEntity, containerPerspective, layerName, false);
    }

    public VisualModule(TimerShellOwner ownerEntity,
            String containerPerspective, String layerName,
            boolean historyEnabled) throws Exception {
        super();
        // containerPerspective is not checked; a null value would appear as "null" in the
        // per-perspective data topic name.
        if (ownerEntity == null || layerName == null) {
            throw new Exception("Null initialization !!!");
        } else {
            this.ownerEntity = ownerEntity;
            this.containerPerspective = containerPerspective;
            // The owner must run in a container offering the "topics" service, otherwise
            // construction fails just below.
            topicsShell = (TopicsService.Shell) ownerEntity.getContainer().getServiceManager().getService(ownerEntity, "topics");
            if (topicsShell == null) {
                throw new Exception("Owner entity doesn't run on topics enabled container");
            }
            if (historyEnabled) {
                this.history = new HashMap<String, HistoryGraphics>();
            } else {
                this.history = null;
            }

            topicVisualDataToClientI = new StringBuilder(TOPIC_VISUAL_DATA_TO_CLIENT_PREFIX).append(layerName).append("_").append(containerPerspective).toString();
            topicVisualDataToClientAll = new StringBuilder(TOPIC_VISUAL_DATA_TO_CLIENT_PREFIX).append(layerName).append(ALL_SUFFIX).toString();
            topicVisualRegisterToClientAll = new StringBuilder(TOPIC_VISUAL_REGISTER_TO_CLIENT_PREFIX).append(layerName).append(ALL_SUFFIX).toString();
            topicVisualRegisterToServerAll = new StringBuilder(TOPIC_VISUAL_REGISTER_TO_SERVER_PREFIX).append(layerName).append(ALL_SUFFIX).toString();
            dataListener = new RequesterListener();
            // Both the layer-wide and the per-perspective data topic feed the same listener, so
            // subscribe and unsubscribe messages arriving on either are handled alike.
            topicsShell.subscribeHandlerAsync(topicVisualDataToClientAll, dataListener);
            topicsShell.subscribeHandlerAsync(topicVisualDataToClientI, dataListener);
            // Synchronous handler: a registration query on the layer-wide topic is answered with
            // true on the topic named by its reason, tagged with this container perspective.
            topicsShell.subscribeHandlerSync(topicVisualRegisterToClientAll, new TopicsHandler() {

                @Override
                public void handleIncomingTopic(String topic, Object content,
                        String reason) {
                    topicsShell.sendTopic(reason, true, containerPerspective);
                }

                @Override
                public void addEvent(final Runnable e) {
                    ownerEntity.addEvent(e);
                }
            });
            // Announces this module on the server-side registration topic; dispose sends false on
            // the same topic.
            topicsShell.sendTopic(topicVisualRegisterToServerAll, true, containerPerspective);
        }
    }

    /**
     * Repeated calls return at once because the shell is nulled at the end.
     */
    public void dispose() {
        if (topicsShell == null) {
            return;
        }
        synchronized (this) {
            topicsShell.sendTopic(topicVisualRegisterToServerAll, false, containerPerspective);
            // Only when requesters exist are they told, by a null drawing per cached target, to
            // erase it; otherwise the cache is left as it is.
            if (requesters.size() > 0) {
                // tell every requester to drop the cached graphics
                for (Map.Entry<String, Graphics> elem : graphicsCache.entrySet()) {
                    for (String requster : requesters) {
                        topicsShell.sendTopic(requster, new Object[]{elem.getKey(), null}, containerPerspective);
                    }
                }
                graphicsCache.clear();
                requesters.clear();
            }
            // From here on updateGraphics throws, and queued handler or timer events find a null
            // shell and send nothing.
            topicsShell.dispose();
            topicsShell = null;
        }
    }

    /**
     * A null drawCallback withdraws the target's drawing; with history enabled it must be
     * non-null, because it is drawn immediately below.
     */
    public synchronized void updateGraphics(String targetContainerName,
            DrawListener drawCallback) throws Exception {
        if (topicsShell == null) {
            throw new Exception("Drawing module is already finalized. Cannot update any other graphics.");
        }
        if (history != null) {
            HistoryGraphics hg = history.get(targetContainerName);
            if (hg == null) {
                hg = new HistoryGraphics();
                history.put(targetContainerName, hg);
            }
            // Draws now and appends to the target's history, then swaps in a callback returning
            // the whole HistoryGraphics, so every later path sends all drawings so far.
            hg.getChilds().add(drawCallback.drawGraphics());
            final HistoryGraphics toDraw = hg;
            drawCallback = new DrawListener() {
                @Override
                public Graphics drawGraphics() {
                    return toDraw;
                }
            };
        }
        if (requesters.size() > 0) {
            long time = System.currentTimeMillis();
            // Example: an immediate send at t=1000 sets lastGraphicsUpdate; a call at t=1200 gives
            // 200 < 500, so the target is queued and flushed 500 ms later; the flush does not move
            // lastGraphicsUpdate.
            if (time - lastGraphicsUpdate < MINIMAL_PERIOD_BETWEEN_UPDATES) {
                // too frequent update, postpone drawing
                waitingForDisplaying.add(targetContainerName);
                drawingListeners.put(targetContainerName, drawCallback);
                // Only the first postponed call schedules the task; later calls overwrite the
                // stored callback, so just the newest callback per target gets drawn.
                if (updatingTimerTask == null) {
                    updatingTimerTask = ownerEntity.scheduleEvent(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (VisualModule.this) {
                                if (requesters.size() > 0) {
                                    for (String elem : waitingForDisplaying) {
                                        // A target drawn meanwhile for a new requester has no listener
                                        // left; its cached drawing goes to every requester.
                                        Graphics g = drawingListeners.containsKey(elem) ? null : graphicsCache.get(elem);
                                        // Taking the listener out here keeps a later subscriber
                                        // from drawing this target again from an outdated
                                        // callback.
                                        DrawListener dl = drawingListeners.remove(elem);
                                        if (dl != null) {
                                            g = dl.drawGraphics();
                                        }
                                        // A null result withdraws the target: its cache entry goes
                                        // and requesters receive the name with a null drawing.
                                        if (g != null) {
                                            graphicsCache.put(elem, g);
                                        } else {
                                            graphicsCache.remove(elem);
                                        }
                                        if (topicsShell != null) {
                                            for (String requester : requesters) {
                                                topicsShell.sendTopic(requester, new Object[]{elem, g}, containerPerspective);
                                            }
                                        }
                                    }
                                }
                                // Cleared even when no requesters remain, in which case the
                                // undrawn callbacks stay in drawingListeners for the next
                                // subscriber; resetting the task lets the next postponed call
                                // schedule a fresh one.
                                waitingForDisplaying.clear();
                                updatingTimerTask = null;
                            }
                        }
                    }, MINIMAL_PERIOD_BETWEEN_UPDATES);
                }
            } else {
                lastGraphicsUpdate = time;
                // An immediate send supersedes any deferred send still pending for this target.
                waitingForDisplaying.remove(targetContainerName);
                drawingListeners.remove(targetContainerName);
                Graphics g = null;
                if (drawCallback != null) {
                    g = drawCallback.drawGraphics();
                }
                if (g != null) {
                    graphicsCache.put(targetContainerName, g);
                } else {
                    graphicsCache.remove(targetContainerName);
                }
                if (topicsShell != null) {
                    for (String requester : requesters) {
                        topicsShell.sendTopic(requester, new Object[]{targetContainerName, g}, containerPerspective);
                    }
                }
            }
        } else if (drawCallback != null) {
            // With no viewers nothing is drawn: the callback waits until a requester subscribes,
            // and the old cache entry is dropped so it is not replayed in its place.
            graphicsCache.remove(targetContainerName);
            drawingListeners.put(targetContainerName, drawCallback);
        } else {
            // Null callback and no viewers: the target is forgotten entirely.
            graphicsCache.remove(targetContainerName);
            drawingListeners.remove(targetContainerName);
        }
    }

    /**
     * Handles subscribe messages from the data topics; the reason is the requester's own topic
     * name and the content a string parsed as a boolean, so anything other than "true" in any case
     * unsubscribes.
     */
    private class RequesterListener implements TopicsHandler {

        @Override
        public void addEvent(final Runnable e) {
            ownerEntity.addEvent(e);
        }

        @Override
        public void handleIncomingTopic(String topic, Object content,
                String reason) {
            synchronized (VisualModule.this) {
                // dispose may have run before this queued event.
                if (topicsShell == null) {
                    return;
                }
                boolean subsribe = Boolean.parseBoolean((String) content);
                final String requester = reason;
                if (subsribe) {
                    // add returns false for a requester already known, so a duplicate subscribe
                    // gets no replay and no second notifier.
                    if (requesters.add(requester)) {
                        for (Map.Entry<String, Graphics> elem : graphicsCache.entrySet()) {
                            if (topicsShell != null) {
                                topicsShell.sendTopic(requester, new Object[]{elem.getKey(), elem.getValue()}, containerPerspective);
                            }
                        }
                        // Pending callbacks are drawn now; results are cached and sent to this
                        // requester only, and a null result removes the target.
                        for (Map.Entry<String, DrawListener> elem : drawingListeners.entrySet()) {
                            DrawListener dl = elem.getValue();
                            Graphics g;
                            if (dl != null && (g = dl.drawGraphics()) != null) {
                                graphicsCache.put(elem.getKey(), g);
                                if (topicsShell != null) {
                                    topicsShell.sendTopic(requester, new Object[]{elem.getKey(), g}, containerPerspective);
                                }
                            } else {
                                graphicsCache.remove(elem.getKey());
                            }
                        }
                        // Each pending callback is now cached or dropped, so later subscribers are
                        // served from the cache alone.
                        drawingListeners.clear();
                        // When the requester's topic loses its last subscriber, the requester
                        // leaves the set and this notifier deregisters itself.
                        topicsShell.registerNotifier(requester, new TopicsSubscriptionNotifier() {

                            @Override
                            public void hasSubscriber(String topic) {
                                // do nothing
                            }

                            @Override
                            public void noSubscriber(String topic) {
                                synchronized (VisualModule.this) {
                                    requesters.remove(requester);
                                    if (topicsShell != null) {
                                        topicsShell.deregisterNotifier(requester, this);
                                    }
                                }
                            }

                            @Override
                            public void addEvent(final Runnable e) {
                                ownerEntity.addEvent(e);
                            }
                        });
                    }
                } else {
                    // Explicit unsubscribe, mirroring the removal done by the noSubscriber path
                    // above.
                    requesters.remove(requester);
                    topicsShell.deregisterNotifiers(requester);
                }
            }
        }
    }
}
