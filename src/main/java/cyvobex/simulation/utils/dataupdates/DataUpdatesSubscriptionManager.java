package cyvobex.simulation.utils.dataupdates;

import aglobe.util.Logger;

import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.utils.dataupdates.distanceupdates.DistanceUpdateListener;
import cyvobex.simulation.utils.dataupdates.distanceupdates.DistanceUpdatesProvider;
import cyvobex.simulation.utils.dataupdates.distanceupdates.OverallDistanceUpdate;
import cyvobex.simulation.utils.dataupdates.entitiesinfo.EntitiesInfoFullListener;
import cyvobex.simulation.utils.dataupdates.entitiesinfo.EntitiesInfoListener;
import cyvobex.simulation.utils.dataupdates.entitiesinfo.EntitiesInfoProvider;
import cyvobex.simulation.utils.dataupdates.positionupdates.OverallPositionUpdate;
import cyvobex.simulation.utils.dataupdates.positionupdates.PositionUpdateListener;
import cyvobex.simulation.utils.dataupdates.positionupdates.PositionUpdatesProvider;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class was created to manage easy (de)subscribing of update listeners for entity info, position and distance updates.
 * Main feature is that it manages own list of subscribers and prepares/subscribes parent listener just when appropriate,
 * (de)subscribes again when necessary (when first listener is added, when last is removed). This allows to add / remove user
 * listeners whenever user wants (after loading simToshow, but before start, during paused simulation, when simulation running...).
 * <p>
 * It also provides its own adding of events to calling thread. So for the subscribers it's the same event they get, when
 * calling params are: calling thread, this thread.
 * <p>
 * <p>
 * Example:
 * 1 - sub list empty, no parent listener,
 * user2 - subscribes own listener - add user2 listener to sub list, subscribe parent listener
 * user1 - subscribes own listener - add user1 listener to sub list
 * parent - call user1.newEvent() (and their original parents call too)
 * parent - call user2.newEvent() (and their original parents call too)
 * user1 - unsubscribes own listener - delete user1 listener from sub list
 * user2 - unsubscribes own listener - delete user2 listener from sub list, unsubscribe parent listener
 */
public class DataUpdatesSubscriptionManager {
    // DEBUG flags
    private boolean DEBUG_ENTITIES_INFO = false;
    private boolean DEBUG_POSITION = false;

    // entity info section
    private LinkedHashSet<EntitiesInfoFullListener> entitiesInfoSubscribers = null;
    /**
     * The one listener registered with the provider on behalf of all entity subscribers. It keeps
     * the map of logged-in entities and fans each event out to the subscribers.
     */
    private EntitiesInfoFullListener entitiesInfoListener = null;
    /**
     * Logged-in entities by id, filled by login and emptied by logout. It is the source for the
     * replay sent to late subscribers.
     */
    private LinkedHashMap<Integer, EntityRecord> entities = null;
    /**
     * True while entitiesInfoListener is subscribed to EntitiesInfoProvider. The other sections
     * have no such flag and treat an empty subscriber set as not subscribed.
     */
    private boolean subscribed = false;

    // position info section
    private LinkedHashSet<PositionUpdateListener> positionSubscribers = null;
    private PositionUpdateListener positionListener = null;
    /**
     * Latest position update, kept to hand to late subscribers. The manager holds it until it is
     * replaced or the last subscriber leaves.
     */
    private OverallPositionUpdate lastOverallPosition = null;
    // visio section
    private LinkedHashSet<PositionUpdateListener> positionVisioSubscribers = null;
    private PositionUpdateListener positionVisioListener = null;
    private OverallPositionUpdate lastOverallVisioPosition = null;

    // distance info section
    private LinkedHashSet<DistanceUpdateListener> distanceSubscribers = null;
    private DistanceUpdateListener distanceListener = null;
    private OverallDistanceUpdate lastOverallDistance = null;
    // visio section
    private LinkedHashSet<DistanceUpdateListener> distanceVisioSubscribers = null;
    private DistanceUpdateListener distanceVisioListener = null;
    private OverallDistanceUpdate lastOverallVisioDistance = null;

    // section for all
    protected final ReentrantLock lock = new ReentrantLock();


    /**
     * Each non-null argument is subscribed in turn; a null skips that kind of update. Every call
     * takes the lock on its own, so the five subscriptions are not one atomic step.
     */
    public void subscribe(EntitiesInfoListener entitiesInfoListener,
                          PositionUpdateListener positionUpdateListener, PositionUpdateListener positionUpdateVisioListener,
                          DistanceUpdateListener distanceUpdateListener, DistanceUpdateListener distanceUpdateVisioListener) {

        if (entitiesInfoListener != null) subscribeEntitiesInfo(entitiesInfoListener);
        if (positionUpdateListener != null) subscribePositions(positionUpdateListener);
        if (positionUpdateVisioListener != null) subscribeVisioPositions(positionUpdateVisioListener);
        if (distanceUpdateListener != null) subscribeDistances(distanceUpdateListener);
        if (distanceUpdateVisioListener != null) subscribeVisioDistances(distanceUpdateVisioListener);
    }
    /**
     * Each section is unsubscribed under its own lock acquisition. Sections with no subscribers
     * are left untouched.
     */
    public void unsubscribeAll()
    {
        unsubscribeAllEntitiesInfos();
        unsubscribeAllPositions();
        unsubscribeAllVisioPositions();
        unsubscribeAllDistances();
        unsubscribeAllVisioDistances();
    }


    /**
     * listener.addEvent() will be used for delivering login/logout events
     */
    public void subscribeEntitiesInfo(EntitiesInfoFullListener listener) {
        lock.lock();
        try {
            if (DEBUG_ENTITIES_INFO) System.out.println("DUSM: subscribeEntitiesInfo: " + listener);
            // Created lazily on the first subscribe and never reset to null. The same parent
            // listener and map are reused every time the provider subscription is taken up again.
            if (entitiesInfoSubscribers == null) {
                if (DEBUG_ENTITIES_INFO) System.out.println("DUSM: subscribeEntitiesInfo - no subscribers -> create list and listener");
                entitiesInfoSubscribers = new LinkedHashSet<>();
                entities = new LinkedHashMap<>();
                entitiesInfoListener = new EntitiesInfoFullListener() {
                    @Override
                    public void entityLogin(EntityRecord entityRecord, long simulationTimeMs, EntitiesInfoProvider.EntityInfoType entityInfoType) {
                        // Provider events arrive on another thread. The lock keeps map updates and
                        // the subscriber fan-out consistent with concurrent subscribe and
                        // unsubscribe calls.
                        lock.lock();
                        try {
                            // keep track about logged in entities
                            if (DEBUG_ENTITIES_INFO) System.out.println("DUSM: entity login: " + entityRecord.id);
                            // A repeated login for the same id replaces the stored record and is
                            // only logged. Subscribers are still told about it.
                            EntityRecord original = entities.put(entityRecord.id, entityRecord);
                            if (original != null) Logger.logSevere("entity record already in the list: " + entityRecord.toString());
                            for (EntitiesInfoFullListener eil : entitiesInfoSubscribers) {
                                eil.addEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (DEBUG_ENTITIES_INFO) System.out.println("DUSM: entity login: " + entityRecord.id + ", listener: " + eil);
                                        eil.entityLogin(entityRecord, simulationTimeMs, entityInfoType);
                                    }
                                });
                            }
                        } finally {
                            lock.unlock();
                        }
                    }

                    @Override
                    public void entityLogout(EntityRecord entityRecord, long simulationTimeMs, EntitiesInfoProvider.EntityInfoType entityInfoType) {
                        lock.lock();
                        try {
                            // keep track about logged in entities
                            EntityRecord value = entities.remove(entityRecord.id);
                            // An unknown id is only logged. The logout is still forwarded to every
                            // subscriber.
                            if (value == null)
                                Logger.logSevere("entity record not in the list: " + entityRecord.toString());
                            for (EntitiesInfoFullListener eil : entitiesInfoSubscribers) {
                                eil.addEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (DEBUG_ENTITIES_INFO) System.out.println("DUSM: entity logout: " + entityRecord.id + ", listener: " + eil);
                                        eil.entityLogout(entityRecord, simulationTimeMs, entityInfoType);
                                    }
                                });
                            }
                        } finally {
                            lock.unlock();
                        }
                    }

                    @Override
                    public void addEvent(Runnable e) {
                        // The parent listener's own addEvent runs the task at once on the
                        // provider's thread. Each subscriber's addEvent decides which thread its
                        // call runs on.
                        e.run();
                    }
                };
            }


            // subscribe listener
            if (!entitiesInfoSubscribers.add(listener)) Logger.logWarning("listener was already in subscriber list");
            // When the provider subscription is already live, the new listener has missed the
            // logins seen so far. It gets one entityLogin per known entity, with time -1 and type
            // loginOfExisting. These calls run directly on the calling thread with the lock held,
            // not through listener.addEvent. On the first subscription the map is always empty,
            // because it is new or was cleared on the last unsubscribe, so nothing is replayed
            // there.
            if (subscribed) {
                // if already subscribed, we need to call fetch existing to client bothering it
                for (EntityRecord er : entities.values()) {
                    if (DEBUG_ENTITIES_INFO)
                        System.out.println("DUSM: fetch existing after subscribe entity login: " + er.id + ", listener: " + listener);
                    listener.entityLogin(er, -1, EntitiesInfoProvider.EntityInfoType.loginOfExisting);
                }
            } else {
                if (DEBUG_ENTITIES_INFO)
                    System.out.println("DUSM: subscribeEntitiesInfo - real subscribe: " + entitiesInfoListener);
                EntitiesInfoProvider.subscribe(entitiesInfoListener);
                subscribed = true;
                if (DEBUG_ENTITIES_INFO) System.out.println("DUSM: subscribeEntitiesInfo - subscribed");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * unsubscribe listener, who defines which type of messages should be received
     */
    public void unsubscribeEntitiesInfos(EntitiesInfoFullListener listener) {
        lock.lock();
        try {
            if (DEBUG_ENTITIES_INFO) System.out.println("DUSM: unsubscribeEntitiesInfo: " + listener);
            // Null means nobody has subscribed yet. Both null and an unknown listener are only
            // logged and change nothing.
            if (entitiesInfoSubscribers == null || !entitiesInfoSubscribers.remove(listener)) {
                Logger.logWarning("listener was not in subscriber list");
                return;
            }
            if (entitiesInfoSubscribers.isEmpty()) {
                if (DEBUG_ENTITIES_INFO) System.out.println("DUSM: unsubscribeEntitiesInfo - no subscribers");
                if (entitiesInfoListener != null) {
                    if (DEBUG_ENTITIES_INFO)
                        System.out.println("DUSM: unsubscribeEntitiesInfo - unsubscribe listener: " + entitiesInfoListener);
                    EntitiesInfoProvider.unsubscribe(entitiesInfoListener);
                }
                subscribed = false;
                // Clearing the known entities keeps a later subscriber from being replayed
                // entities that logged in before this unsubscribe.
                entities.clear();
            }
        } finally {
            lock.unlock();
        }
    }
    /**
     * Drops every subscriber at once. With none, it returns before touching the provider.
     */
    public void unsubscribeAllEntitiesInfos() {
        lock.lock();
        try {
            if (DEBUG_ENTITIES_INFO) System.out.println("DUSM: unsubscribeEntitiesInfo all ");
            if (entitiesInfoSubscribers == null || entitiesInfoSubscribers.isEmpty()) {
                return;
            }

            if (DEBUG_ENTITIES_INFO) System.out.println("DUSM: unsubscribeEntitiesInfo all - no subscribers");
            if (entitiesInfoListener != null) {
                if (DEBUG_ENTITIES_INFO)
                    System.out.println("DUSM: unsubscribeEntitiesInfo all - unsubscribe listener: " + entitiesInfoListener);
                EntitiesInfoProvider.unsubscribe(entitiesInfoListener);
            }
            subscribed = false;
            entities.clear();
            entitiesInfoSubscribers.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * position listener.addEvent() will be used for calling this thread
     * (user entry method)
     */
    public void subscribePositions(PositionUpdateListener listener) {
        lock.lock();
        try {
            // create
            if (positionSubscribers == null) {
                positionSubscribers = new LinkedHashSet<>();
                positionListener = new PositionUpdateListener() {
                    @Override
                    public void newPositionUpdate(OverallPositionUpdate posUpdate) {
                        // The provider calls this from its own thread, so the lock keeps the
                        // broadcast from racing with subscribe and unsubscribe. If a subscriber's
                        // addEvent runs the task inline, subscriber code runs under this lock
                        // while the subscriber set is being iterated. It must not subscribe or
                        // unsubscribe from there, or the iteration fails with
                        // ConcurrentModificationException.
                        lock.lock();
                        try {
                            // release last position info
                            if (lastOverallPosition != null) {
                                // The manager keeps one hold on the cached update, the one the
                                // update arrived with; it takes that over without calling
                                // registerHolder. It gives the hold up here when a newer update
                                // replaces it, or when the last subscriber leaves.
                                lastOverallPosition.release();
                                lastOverallPosition = null;
                            }
                            // current position will be send to all listeners
                            // getting leader responsibilities to remove, when everybody use it
                            lastOverallPosition = posUpdate;
                            // broadcast to all listeners
                            for (PositionUpdateListener pul : positionSubscribers) {
                                // register every new-own-listener holder (I want to use it, also I want to pass to next parent listener)
                                posUpdate.registerHolder();
                                // registerHolder is called once per subscriber, just above and
                                // before the task is queued. Each delivery is therefore counted
                                // before that subscriber can run and use the update.
                                pul.addEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        pul.newPositionUpdate(posUpdate);
                                    }
                                });
                            }
                        } finally {
                            lock.unlock();
                        }
                    }

                    @Override
                    public void addEvent(Runnable e) {
                        e.run();
                    }
                };
            }
            // real subscription
            if (positionSubscribers.isEmpty()) {
                PositionUpdatesProvider.subscribe(positionListener);
            } else if (lastOverallPosition != null) {
                // A late joiner gets the cached latest update. It is copied to a local because the
                // field may be replaced and released before the queued task runs. registerHolder
                // is called here, before addEvent, so the hold is counted before the listener can
                // see the update.
                OverallPositionUpdate positionToSend = lastOverallPosition;
                positionToSend.registerHolder();
                // A listener already in the set still reaches this branch. So a duplicate
                // subscribe gets the cached update and an extra hold, even though the add below
                // only logs a warning.
                listener.addEvent(new Runnable() {
                    @Override
                    public void run() {
                        // send last to new listener (listener.newPositionUpdate)
                        listener.newPositionUpdate(positionToSend);
                    }
                });
            }
            if (DEBUG_POSITION)
                System.out.println("DUSM: subscribePositions: " + listener + ", size: " + positionSubscribers.size());
            // add to list
            if (!positionSubscribers.add(listener)) Logger.logWarning("listener was already in subscriber list");
        } finally {
            lock.unlock();
        }
    }

    /**
     * remove listener from list
     * if list is empty, remove parent listener
     * (user entry method)
     */
    public void unsubscribePositions(PositionUpdateListener listener) {
        lock.lock();
        try {
            if (DEBUG_POSITION)
                System.out.println("DUSM: unsubscribePositions: " + listener + ", size: " + (positionSubscribers == null ? "null" : positionSubscribers.size()));
            // try to remove from list
            if (positionSubscribers == null || !positionSubscribers.remove(listener)) {
                Logger.logWarning("listener was not in subscriber list");
                return;
            }
            // real unsubscription
            if (positionSubscribers.isEmpty()) {
                if (positionListener != null) {
                    PositionUpdatesProvider.unsubscribe(positionListener);
                }
                // The last subscriber is gone, so the manager's hold on the cached update is
                // released. The parent listener object is kept and reused on the next subscribe.
                if (lastOverallPosition != null) {
                    lastOverallPosition.release();
                    lastOverallPosition = null;
                }
            }
        } finally {
            lock.unlock();
        }
    }
    /**
     * Unsubscribes the parent listener, releases the cached update, then empties the set. The set
     * object and parent listener are kept for reuse by a later subscribe.
     */
    public void unsubscribeAllPositions() {
        lock.lock();
        try {
            if (DEBUG_POSITION) System.out.println("DUSM: unsubscribePositions all");
            if (positionSubscribers == null || positionSubscribers.isEmpty()) {
                return;
            }

            if (positionListener != null) {
                PositionUpdatesProvider.unsubscribe(positionListener);
            }
            if (lastOverallPosition != null) {
                lastOverallPosition.release();
                lastOverallPosition = null;
            }
            positionSubscribers.clear();
        } finally {
            lock.unlock();
        }
    }


    /**
     * position visio listener.addEvent() will be used for calling this thread
     * (user entry method)
     */
    public void subscribeVisioPositions(PositionUpdateListener listener) {
        lock.lock();
        try {
            // create
            if (positionVisioSubscribers == null) {
                // Same lifecycle as the position section, but bound to the provider's visio
                // subscription, with its own subscriber set and cached update.
                positionVisioSubscribers = new LinkedHashSet<>();
                positionVisioListener = new PositionUpdateListener() {
                    @Override
                    public void newPositionUpdate(OverallPositionUpdate posUpdate) {
                        lock.lock();
                        try {
                            // release last position info
                            if (lastOverallVisioPosition != null) {
                                lastOverallVisioPosition.release();
                                lastOverallVisioPosition = null;
                            }
                            // current position will be send to all visio listeners
                            // getting leader responsibilities to remove, when everybody use it
                            lastOverallVisioPosition = posUpdate;
                            // broadcast to all listeners
                            for (PositionUpdateListener pul : positionVisioSubscribers) {
                                // register every new-own-listener holder (I want to use it, also I want to pass to next parent listener)
                                posUpdate.registerHolder();
                                pul.addEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        pul.newPositionUpdate(posUpdate);
                                    }
                                });
                            }
                        } finally {
                            lock.unlock();
                        }
                    }

                    @Override
                    public void addEvent(Runnable e) {
                        e.run();
                    }
                };
            }
            // real subscription
            if (positionVisioSubscribers.isEmpty()) {
                PositionUpdatesProvider.subscribeVisio(positionVisioListener);
            } else if (lastOverallVisioPosition != null) {
                // Use last position, if exists (after last subscription was all removed, don't send anything)
                OverallPositionUpdate positionToSend = lastOverallVisioPosition;
                positionToSend.registerHolder();
                listener.addEvent(new Runnable() {
                    @Override
                    public void run() {
                        // send last to new listener (listener.newPositionUpdate)
                        listener.newPositionUpdate(positionToSend);
                    }
                });
            }
            // add to list
            if (!positionVisioSubscribers.add(listener)) Logger.logWarning("listener was already in subscriber list");
        } finally {
            lock.unlock();
        }
    }

    /**
     * remove listener from list
     * if list is empty, remove parent listener
     * (user entry method)
     */
    public void unsubscribeVisioPositions(PositionUpdateListener listener) {
        lock.lock();
        try {
            // try to remove from list
            if (positionVisioSubscribers == null || !positionVisioSubscribers.remove(listener)) {
                Logger.logWarning("listener was not in subscriber list");
                return;
            }
            // real unsubscription
            if (positionVisioSubscribers.isEmpty()) {
                if (positionVisioListener != null) {
                    PositionUpdatesProvider.unsubscribe(positionVisioListener);
                }
                if (lastOverallVisioPosition != null) {
                    lastOverallVisioPosition.release();
                    lastOverallVisioPosition = null;
                }
            }
        } finally {
            lock.unlock();
        }
    }
    public void unsubscribeAllVisioPositions() {
        lock.lock();
        try {
            if (positionVisioSubscribers == null || positionVisioSubscribers.isEmpty()) {
                return;
            }

            if (positionVisioListener != null) {
                PositionUpdatesProvider.unsubscribe(positionVisioListener);
            }
            if (lastOverallVisioPosition != null) {
                lastOverallVisioPosition.release();
                lastOverallVisioPosition = null;
            }
            positionVisioSubscribers.clear();
        } finally {
            lock.unlock();
        }
    }


    /**
     * Distance listener.addEvent() will be used for calling this thread.
     * (user entry method)
     */
    public void subscribeDistances(DistanceUpdateListener listener) {
        lock.lock();
        try {
            // create
            if (distanceSubscribers == null) {
                // Same lifecycle as the position section: a lazy parent listener, a provider
                // subscription on the first subscriber, and the cached update handed to late
                // joiners with one hold each.
                distanceSubscribers = new LinkedHashSet<>();
                distanceListener = new DistanceUpdateListener() {
                    @Override
                    public void newDistanceUpdate(OverallDistanceUpdate distUpdate) {
                        lock.lock();
                        try {
                            // release last distance info
                            if (lastOverallDistance != null) {
                                lastOverallDistance.release();
                                lastOverallDistance = null;
                            }
                            // current distance will be send to all listeners
                            // getting leader responsibilities to remove, when everybody use it
                            lastOverallDistance = distUpdate;
                            // broadcast to all listeners
                            for (DistanceUpdateListener dul : distanceSubscribers) {
                                // register every new-own-listener holder (I want to use it, also I want to pass to next parent listener)
                                distUpdate.registerHolder();
                                dul.addEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        dul.newDistanceUpdate(distUpdate);
                                    }
                                });
                            }
                        } finally {
                            lock.unlock();
                        }
                    }

                    @Override
                    public void addEvent(Runnable e) {
                        e.run();
                    }
                };
            }
            // real subscription
            if (distanceSubscribers.isEmpty()) {
                DistanceUpdatesProvider.subscribe(distanceListener);
            } else if (lastOverallDistance != null) {
                // Use last distance, if exists (after last subscription was all removed, don't send anything)
                OverallDistanceUpdate distanceToSend = lastOverallDistance;
                distanceToSend.registerHolder();
                listener.addEvent(new Runnable() {
                    @Override
                    public void run() {
                        // send last to new listener (listener.newDistanceUpdate)
                        listener.newDistanceUpdate(distanceToSend);
                    }
                });
            }
            // add to list
            if (!distanceSubscribers.add(listener)) Logger.logWarning("listener was already in subscriber list");
        } finally {
            lock.unlock();
        }
    }

    /**
     * remove listener from list
     * if list is empty, remove parent listener
     * (user entry method)
     */
    public void unsubscribeDistances(DistanceUpdateListener listener) {
        lock.lock();
        try {
            // try to remove from list
            if (distanceSubscribers == null || !distanceSubscribers.remove(listener)) {
                Logger.logWarning("listener was not in subscriber list");
                return;
            }
            // real unsubscription
            if (distanceSubscribers.isEmpty()) {
                if (distanceListener != null) {
                    DistanceUpdatesProvider.unsubscribe(distanceListener);
                }
                if (lastOverallDistance != null) {
                    lastOverallDistance.release();
                    lastOverallDistance = null;
                }
            }
        } finally {
            lock.unlock();
        }
    }
    public void unsubscribeAllDistances() {
        lock.lock();
        try {
            if (distanceSubscribers == null || distanceSubscribers.isEmpty()) {
                return;
            }

            if (distanceListener != null) {
                DistanceUpdatesProvider.unsubscribe(distanceListener);
            }
            if (lastOverallDistance != null) {
                lastOverallDistance.release();
                lastOverallDistance = null;
            }
            distanceSubscribers.clear();
        } finally {
            lock.unlock();
        }
    }


    /**
     * Distance visio listener.addEvent() will be used for calling this thread.
     * (user entry method)
     */
    public void subscribeVisioDistances(DistanceUpdateListener listener) {
        lock.lock();
        try {
            // create
            if (distanceVisioSubscribers == null) {
                // Same lifecycle as the distance section, but bound to the provider's visio
                // subscription, with its own subscriber set and cached update.
                distanceVisioSubscribers = new LinkedHashSet<>();
                distanceVisioListener = new DistanceUpdateListener() {
                    @Override
                    public void newDistanceUpdate(OverallDistanceUpdate distUpdate) {
                        lock.lock();
                        try {
                            // release last distance info
                            if (lastOverallVisioDistance != null) {
                                // The previous visio distance update is released before the new
                                // one is stored, so the manager keeps at most one hold in this
                                // section.
                                lastOverallVisioDistance.release();
                                lastOverallVisioDistance = null;
                            }
                            // current visio distance will be send to all visio listeners
                            // getting leader responsibilities to remove, when everybody use it
                            lastOverallVisioDistance = distUpdate;
                            // broadcast to all listeners
                            for (DistanceUpdateListener dul : distanceVisioSubscribers) {
                                // register every new-own-listener holder (I want to use it, also I want to pass to next parent listener)
                                distUpdate.registerHolder();
                                dul.addEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        dul.newDistanceUpdate(distUpdate);
                                    }
                                });
                            }
                        } finally {
                            lock.unlock();
                        }
                    }

                    @Override
                    public void addEvent(Runnable e) {
                        e.run();
                    }
                };
            }
            // real subscription
            if (distanceVisioSubscribers.isEmpty()) {
                DistanceUpdatesProvider.subscribeVisio(distanceVisioListener);
            } else if (lastOverallVisioDistance != null) {
                // Use last visio distance, if exists (after last subscription was all removed, don't send anything)
                OverallDistanceUpdate distanceToSend = lastOverallVisioDistance;
                // The hold is registered before the task is queued, so the update stays counted
                // until the new listener has received it.
                distanceToSend.registerHolder();
                listener.addEvent(new Runnable() {
                    @Override
                    public void run() {
                        // send last to new listener (listener.newDistanceUpdate)
                        listener.newDistanceUpdate(distanceToSend);
                    }
                });
            }
            // add to list
            if (!distanceVisioSubscribers.add(listener)) Logger.logWarning("listener was already in subscriber list");
        } finally {
            lock.unlock();
        }
    }

    /**
     * remove listener from list
     * if list is empty, remove parent listener
     * (user entry method)
     */
    public void unsubscribeVisioDistances(DistanceUpdateListener listener) {
        lock.lock();
        try {
            // try to remove from list
            if (distanceVisioSubscribers == null || !distanceVisioSubscribers.remove(listener)) {
                Logger.logWarning("listener was not in subscriber list");
                return;
            }
            // real unsubscription
            if (distanceVisioSubscribers.isEmpty()) {
                if (distanceVisioSubscribers != null) {
                    DistanceUpdatesProvider.unsubscribe(distanceVisioListener);
                }
                if (lastOverallVisioDistance != null) {
                    lastOverallVisioDistance.release();
                    lastOverallVisioDistance = null;
                }
            }
        } finally {
            lock.unlock();
        }
    }
    public void unsubscribeAllVisioDistances() {
        lock.lock();
        try {
            if (distanceVisioSubscribers == null || distanceVisioSubscribers.isEmpty()) {
                return;
            }

            if (distanceVisioListener != null) {
                DistanceUpdatesProvider.unsubscribe(distanceVisioListener);
            }
            if (lastOverallVisioDistance != null) {
                lastOverallVisioDistance.release();
                lastOverallVisioDistance = null;
            }
            distanceVisioSubscribers.clear();
        } finally {
            lock.unlock();
        }
    }

}
