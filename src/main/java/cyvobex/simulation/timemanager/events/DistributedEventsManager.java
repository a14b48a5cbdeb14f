/*
 * Runs one simulated entity's side of a time-stepped event exchange with a central event manager.
 * The constructor subscribes a system topic and a data topic named after the id, logs in, and
 * blocks until the manager confirms the login. Incoming events, self events, group events and data
 * updates all go into one priority queue. When the manager sends a tick time equal to the queue
 * head, the head events of that time are handed one by one to the system listeners and the
 * listener. Each eventProcessed call either dispatches the next event of the same time or reports
 * the next pending time and the count of events received during the tick, and the manager's next
 * tick waits for that report.
 */
package cyvobex.simulation.timemanager.events;

import aglobe.container.ElementaryEntity;
import aglobe.platform.Platform;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;
import aglobe.service.topics.TopicsSubscriptionNotifier;
import aglobe.util.ExceptionPrinter;
import aglobe.util.Logger;

import cyvobex.simulation.global.CoordinatedDataExchangeConstants;
import cyvobex.simulation.global.EntityRecord;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.utils.coordinatedmultidataexchange.consumer.AtomicMultiDataListener;
import cyvobex.simulation.utils.coordinatedmultidataexchange.consumer.CoordinatedMultiDataConsumer;
import cyvobex.simulation.utils.dataupdates.DataUpdatesSubscriptionManager;
import cyvobex.simulation.utils.dataupdates.distanceupdates.DistanceUpdateListener;
import cyvobex.simulation.utils.dataupdates.distanceupdates.OverallDistanceUpdate;
import cyvobex.simulation.utils.dataupdates.entitiesinfo.EntitiesInfoFullListener;
import cyvobex.simulation.utils.dataupdates.entitiesinfo.EntitiesInfoProvider;
import cyvobex.simulation.utils.dataupdates.positionupdates.OverallPositionUpdate;
import cyvobex.simulation.utils.dataupdates.positionupdates.PositionUpdateListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Distributed events manager (DEM) of one simulated entity. The listener passed to the constructor
 * is called whenever the simulation time reaches the time of a scheduled event.
 * <p/>
 * If the DEM instance should not work anymore, the dispose method must be called.
 *
 * All times are in milliseconds.
 *
 * This class is not thread safe. Its methods are expected to be called in addEvent()
 * of the entity which owns this DEM instance.
 *
 * The agent owning the DEM instance must call eventProcessed after each received event,
 * otherwise the simulation does not continue.
 *
 * Postponing:
 *
 * Events of this receiver, both received and self scheduled, can be postponed until some future time.
 * In case multiple postpone times exist, the latest future time is used.
 */
public class DistributedEventsManager {
    /**
     * Every console trace is printed only when DEBUG is true and the id starts with DEBUG_PREFIX,
     * so both must be set to trace one particular entity.
     */
    private boolean DEBUG = false;
    private String DEBUG_PREFIX = "";

    /**
     * Suffix of this entity's system and data topic names, sender of every event it sends, and the
     * reason string attached to each message to the event manager.
     */
    private final String id;
    private final ElementaryEntity owner;
    /**
     * Receives every dispatched event, including the init event; the simulation moves on only
     * after it answers each one with eventProcessed.
     */
    private final EventListener listener;

    /**
     * Taken from the owner once in the constructor and set to null by dispose; the other methods
     * use it without a null check, so they must not be called after dispose.
     */
    private TopicsService.Shell topicsShell = null;

    // position, visibility, distance manager
    private DataUpdatesSubscriptionManager dataUpdatesManager = new DataUpdatesSubscriptionManager();

    /**
     * Pending events, ordered by EventData's own ordering; the code treats the head's timeMs as
     * the earliest pending time. Entries must not have timeMs changed in place while queued, which
     * is why postponement re-adds clones.
     */
    private PriorityQueue<EventData> events = new PriorityQueue<EventData>();
    /**
     * Counter stamped on events this instance creates, incremented on each use; it is also printed
     * in traces to tell events apart.
     */
    private long localEventId = 0L;
    /**
     * Time of the current tick. It is set by the init event and by each Long tick, and set to
     * Long.MAX_VALUE on reset and end of scenario. Relative sends and postponements are computed
     * from it, and new events must be strictly later.
     */
    private long currentEventTime;
    /**
     * A negative value means the simulation is not running, and the data update listeners and
     * entity info listener then drop incoming data. The logged and startSimulation actions set it;
     * reset and end of scenario set it back to -1.
     */
    private long startSimulationTime = -1L;
    /**
     * True from the moment an event is taken for the listener until the runnable queued by
     * eventProcessed runs. Sending, postponing, group joins and most subscriptions are refused
     * while it is false, and checkForEventProcessed will not report while it is true.
     */
    private boolean processingEvent = false;
    /**
     * Tells eventProcessed whether to log to systemOnly or nonsystemOnly loggers: processNextEvent
     * sets it from the sign of the event type, and it starts true because the init event is a
     * system event.
     */
    private boolean processingSystemEvent = true;
    /**
     * True from receiving a Long tick until checkForEventProcessed reports back. While it is true,
     * events received on the data topic and from groups are counted instead of being reported to
     * the manager one by one.
     */
    private boolean processingEventTick = false;

    /**
     * True until init completes, that is until the init event has been acknowledged and no group
     * join is still pending. Conversion tables can be set only while it is true, and self events
     * throw while it is true.
     */
    private boolean waitingAndProcessingInit = true;
    /**
     * Number of events received during the current tick. It is sent with the eventProcessed report
     * and then reset to zero.
     */
    private int eventsReceivedInProcess = 0;

    /**
     * Each of the four subscribe times is the simulation time at which that update kind was
     * subscribed. Updates whose timestamp is at or before it are dropped, and -1 means not
     * subscribed, or reset by startSimulation so that any non-negative timestamp passes.
     */
    private long positionUpdateSubscribeTime = -1L;
    private long positionVisioUpdateSubscribeTime = -1L;
    private long distanceUpdateSubscribeTime = -1L;
    private long distanceVisioUpdateSubscribeTime = -1L;

    /**
     * Set with insertion order and no duplicates. Every dispatched event is offered to each
     * listener before the main listener, and the main listener is skipped if any of them returns
     * false.
     */
    private LinkedHashSet<SystemEventListener> systemListeners = new LinkedHashSet<SystemEventListener>();
    /**
     * Records of entities whose logout came with the logoutAfterReset type. The next reset turns
     * each one into a queued event and empties the list.
     */
    private LinkedList<EntityRecord> loggedOutAfterReset = new LinkedList<EntityRecord>();

    /**
     * Joined groups mapped to their topic handlers. GroupTopicsHandler checks this map to drop
     * events that arrive after a disjoin.
     */
    private HashMap<String, GroupTopicsHandler> groups = new HashMap<String, GroupTopicsHandler>();
    /**
     * Joins requested but not yet confirmed by a groupJoined action. While it is above zero,
     * neither init completion nor the end of a tick is reported.
     */
    private int joiningToGroup = 0;
    /**
     * Events received per group whose creation time equals lastReceivedGroupEventTime. The map is
     * cleared when a later creation time or a later tick arrives, and disjoinGroup sends the
     * group's count to the manager.
     */
    private LinkedHashMap<String, Integer> groupEventsReceived = new LinkedHashMap<String, Integer>();
    private long lastReceivedGroupEventTime = -1L;

    /**
     * Maps a received non-negative event type to the type the receiver sees; null means no
     * conversion. Postponement is matched against the converted type.
     */
    private HashMap<Integer,  Integer> receiversEventTypeConversionTable = null;

    /**
     * Per event type, the latest time until which events of that type are postponed. Entries are
     * removed when a tick reaches their time.
     */
    private HashMap<Integer, Long> postponedEventTypes = new HashMap<Integer, Long>();
    /**
     * Reverse index from a postpone time to the types whose postponedEventTypes entry is that
     * time, so expiry at a tick knows which types to drop.
     */
    private HashMap<Long, LinkedHashSet<Integer>> postponedTimes = new HashMap<Long, LinkedHashSet<Integer>>();
    /**
     * Min-heap of postpone times checked at each tick. It can still hold a time whose type set was
     * already removed from postponedTimes; the expiry loop copes with that through its null check.
     */
    private PriorityQueue<Long> postponedTimesQueue = new PriorityQueue<Long>();
    /**
     * Postpone time for every non-negative type, or -1 for none. It is only ever raised, and a
     * value not later than an event's time has no effect on that event.
     */
    private long postponedAll = -1;

    /**
     * Receives logger registration changes after construction; the initial registrations come on
     * the system topic instead. dispose releases it.
     */
    private CoordinatedMultiDataConsumer loggersData = null;
    /**
     * Registered loggers indexed by [logger type ordinal][quantity ordinal]. sendLog reads the
     * exact cell plus the cells where the type, the quantity or both are "all".
     */
    private LinkedList<DelServiceData>[][] logs
            = new LinkedList[DistributedEventsLogger.EventLoggerType.values().length][DistributedEventsLogger.EventLoggerQuantity.values().length];

    /**
     * The lock and its condition serve only the constructor's wait for the logged confirmation,
     * which arrives on another thread.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition blocker = lock.newCondition();

    /**
     * Besides subscribing and logging in, the constructor blocks its calling thread until the
     * logged action arrives. That handler runs on Platform.systemExecutor, not on the owner's
     * queue, so the wait does not depend on the owner thread being free.
     */
    public DistributedEventsManager(String id, ElementaryEntity owner, EventListener listener) {
        this.id = id;
        this.owner = owner;
        this.listener = listener;

        // Gives an AtomicEventListener a reference to this instance, set before any event can be
        // delivered.
        if (listener instanceof AtomicEventListener) {
            ((AtomicEventListener)listener).dem = this;
        }

        // get topics shell from entity - it is used during the whole lifecycle
        topicsShell = owner.getTopicsShell();

        // Fills every cell with an empty list, so addLog and sendLog can index any type and
        // quantity pair without null checks.
        for (int i = 0; i < DistributedEventsLogger.EventLoggerType.values().length; i++) {
            for (int j = 0; j < DistributedEventsLogger.EventLoggerQuantity.values().length; j++) {
                logs[i][j] = new LinkedList<DelServiceData>();
            }
        }

        // system topic, also delivers the initial logger registrations
        topicsShell.subscribeHandlerAsync(ServerServerTopicConstants.TOPIC_DEM_SYSTEM_PREFIX + id, new TopicsHandler() {
            // Runs system actions on the platform executor rather than the owner's queue, so
            // logged can wake the constructor while the owner's thread is still waiting inside it.
            // The other actions re-post their work with owner.addEvent so they touch the queue on
            // the owner's thread.
            @Override
            public void addEvent(Runnable e) {
                Platform.systemExecutor.execute(e);
            }

            @Override
            public void handleIncomingTopic(String topic, Object content, String reason) {
                // Control actions come as DemServiceData; any other content on this topic is cast
                // to DelServiceData as a logger registration.
                if (content instanceof DemServiceData) {
                    DemServiceData data = (DemServiceData) content;
                    switch (data.action) {
                        case logged:
                            if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                                System.out.println("DEM " + id + " : logged received, start simulation: " + data.nextEventTime);
                            }
                            // Set before signalling, so the constructor wakes up with the start
                            // time already stored.
                            startSimulationTime = data.nextEventTime;
                            // signalAll requires the lock to be held. Since the constructor holds
                            // the lock from the login send until await releases it, the signal
                            // cannot slip in before the constructor starts waiting.
                            lock.lock();
                            try {
                                blocker.signalAll();
                            } finally {
                                lock.unlock();
                            }
                            sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                                    "Distributed Event Manager " + id + " logged into system");
                            break;
                        // startSimulation is deferred to the owner's thread because it touches the
                        // queue and the subscribe times.
                        case startSimulation: {
                            owner.addEvent(new Runnable() {
                                public void run() {
                            if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                                System.out.println("DEM " + id + " : start simulation received: " + data.nextEventTime);
                            }
                            startSimulationTime = data.nextEventTime;
                            // Resetting the subscription times lets updates with any
                            // non-negative timestamp pass the filters after the start.
                            positionUpdateSubscribeTime = -1L;
                            positionVisioUpdateSubscribeTime = -1L;
                            distanceUpdateSubscribeTime = -1L;
                            distanceVisioUpdateSubscribeTime = -1L;
                            // The manager is acknowledged before the start event is queued. The
                            // start event is not dispatched here; it waits for a tick at its time.
                            topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER,
                                    new DemServiceData(DemServiceData.DemAction.startSimulationProcessed), id);

                            // start simulation system event
                            EventData event = new EventData(data.nextEventTime, -115, "SimulationSystem",
                                    null, null, data.nextEventTime);
                            // Queued at the start time itself, so the first tick the manager sends
                            // at that time dispatches it.
                            events.add(event);

                            sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                                    "Distributed Event Manager " + id + ", start simulation, time: " + startSimulationTime);
                                }
                            });
                            break;
                        }
                        // Reset is deferred to the owner's thread. It replaces the whole queue
                        // with logout events for remembered entities followed by the reset event,
                        // and dispatches them at once without waiting for a tick.
                        case resetSimulation: {
                            owner.addEvent(new Runnable() {
                                public void run() {
                            if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                                System.out.println("DEM " + id + " : reset simulation received");
                            }
                            // Marks the simulation as not running, so data update listeners drop
                            // anything arriving until the next start.
                            startSimulationTime = -1L;
                            events.clear();
                            // With the current time at Long.MAX_VALUE, events queued at that same
                            // time satisfy processNextEvent's equality check, which lets the call
                            // below dispatch them immediately.
                            currentEventTime = Long.MAX_VALUE;

                            // logout events of the entities logged out after reset
                            for (EntityRecord er : loggedOutAfterReset) {
                                // Each remembered logout gets a fresh local id. The logouts and
                                // the reset event share the same time, so their relative order
                                // depends on EventData's ordering.
                                EventData event = new EventData(currentEventTime, -107,
                                        "SimulationSystem", null, er, currentEventTime, localEventId++);
                                events.add(event);
                            }
                            loggedOutAfterReset.clear();

                            // reset system event
                            EventData event = new EventData(currentEventTime, -101,
                                    "SimulationSystem", null, null, currentEventTime);
                            events.add(event);

                            sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                                    "Distributed Event Manager " + id + ", reset");

                            // Starts dispatching right away. Each eventProcessed then pulls the
                            // next MAX_VALUE event until the queue is drained and
                            // checkForEventProcessed reports.
                            processNextEvent();
                                }
                            });
                            break;
                        }
                        // End of scenario follows the reset pattern: the queue is cleared and a
                        // single system event at Long.MAX_VALUE is dispatched at once.
                        case endOfScenario: {
                            owner.addEvent(new Runnable() {
                                public void run() {
                            if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                                System.out.println("DEM " + id + " : end of scenario received");
                            }
                            startSimulationTime = -1L;
                            events.clear();
                            currentEventTime = Long.MAX_VALUE;

                            // end of scenario system event
                            EventData event = new EventData(currentEventTime, -102,
                                    "SimulationSystem", null, null, currentEventTime);
                            events.add(event);

                            sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                                    "Distributed Event Manager " + id + ", end of scenario");
                            // Dispatches the end of scenario event immediately, with no tick from
                            // the manager.
                            processNextEvent();
                                }
                            });
                            break;
                        }
                        // Confirmation for one joinGroup request, run on the owner's thread
                        // because it updates the pending join count.
                        case groupJoined:
                            owner.addEvent(new Runnable() {
                                public void run() {
                                    joiningToGroup--;

                                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                                        System.out.println("DEM " + id + " : group joined: " + joiningToGroup);
                                    }
                                    sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                                            "Distributed Event Manager " + id + ", group joined");

                                    // During init, completion is sent here only if the init event
                                    // has already been acknowledged (processingEvent false) and
                                    // this was the last pending join. Otherwise eventProcessed
                                    // sends it when the listener answers.
                                    if (waitingAndProcessingInit) {
                                        if (joiningToGroup == 0 && !processingEvent) {
                                            waitingAndProcessingInit = false;
                                            if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                                                System.out.println("DEM " + id + " : init event processed");
                                            }
                                            topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.initCompleted), id);
                                        }
                                    } else {
                                        // After init, a tick report held back by
                                        // checkForEventProcessed because of the pending join is
                                        // retried here.
                                        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                                            System.out.println("DEM " + id + " : group joined, call check");
                                        }
                                        checkForEventProcessed();
                                    }
                                }
                            });
                            break;
                        // Any other action is only logged; nothing changes state.
                        default:
                            Logger.logWarning("wrong action received: " + data.action.name());

                    }
                } else {
                    // initial log registration
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.println("DEM " + id + " : received initial log: " + content.toString());
                    }
                    // Initial registrations go into the same table as the later ones from
                    // loggersData.
                    addLog((DelServiceData) content);
                }
            }
        });

        // data topic of this entity
        topicsShell.subscribeHandlerSync(ServerServerTopicConstants.TOPIC_DEM_DATA_PREFIX + id, new TopicsHandler() {
            // Data topic work runs on the owner's queue, which keeps all queue access on the
            // owner's thread.
            @Override
            public void addEvent(Runnable e) {
                owner.addEvent(e);
            }

            @Override
            public void handleIncomingTopic(String topic, Object content, String reason) {
                if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                    System.out.println("DEM " + id + " : received data topic");
                }
                // EventData is an event to queue, Long is a tick time from the manager, and
                // anything else is logged as unknown.
                if (content instanceof EventData) {
                    EventData event = (EventData) content;
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.println("DEM " + id + " : event received, event type: " + event.eventType);
                    }
                    // The init event is never queued. It sets the current time and goes straight
                    // to the listeners, and its acknowledgement by eventProcessed completes init.
                    if (event.eventType == -120) {
                        // The queue is expected to be empty at init; a non-empty queue is only
                        // logged, not cleared.
                        if (!events.isEmpty()) Logger.logSevere("event queue is not empty");
                        currentEventTime = event.timeMs;
                        owner.addEvent(new Runnable() {
                            public void run() {
                                if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                                    System.out.println("DEM " + id + " : processing init event, time: " + event.timeMs
                                            + ", processingEvent set to true");
                                }
                                // Marks the init event as in progress, so the listener may send
                                // events, join groups and subscribe while handling it.
                                processingEvent = true;
                                processingSystemEvent = true;

                                sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                                        "Distributed Event Manager " + id + ", initial event, time: " + currentEventTime);

                                // System listeners see the init event too, but their return values
                                // are ignored here; the main listener is always called.
                                for (SystemEventListener sytemListener : systemListeners) {
                                    sytemListener.eventReceived(event.timeMs, -120,
                                            "SimulationSystem", null, null);
                                }

                                listener.eventReceived(event.timeMs, -120, "SimulationSystem", null, null);
                            }
                        });
                        return;
                    }
                    // Anything other than init that arrives before init is complete is logged as
                    // severe but still processed.
                    if (waitingAndProcessingInit) Logger.logSevere("waiting for init, but received something else, type: "+ event.eventType);
                    // Types below -100 are system events. Their sender is overwritten, and only
                    // -110 is accepted.
                    if (event.eventType < -100) {
                        event.sender = "SimulationSystem";
                        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                            System.out.println("DEM " + id + " : received system event, time: "
                                    + event.timeMs + ", event type: " + event.eventType);
                        }
                        switch (event.eventType) {
                            // Tick events are queued as received, without conversion or
                            // postponement, and they are not counted or reported to the manager
                            // here.
                            case -110: // time tick, no conversion or postponing
                                sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.eventReceived, event);
                                events.add(event);
                                break;
                            // Other system types are dropped with a warning.
                            default:
                                if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                                    System.out.println("DEM " + id + " : wrong system event");
                                }
                                Logger.logWarning("DEM " + id + " : wrong system event");
                        }
                    } else {
                        // Events on this entity's own topic that already carry a group are queued
                        // here. Unlike user events below, this branch neither counts them nor
                        // reports them to the manager.
                        if (event.group != null) {
                            if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                                System.out.println("DEM " + id + " : received group event after join, time: "
                                        + event.timeMs + ", sender: " + event.sender + ", id: " + event.localEventId + ", type: " + event.eventType
                                        + ", processing event tick: " + processingEventTick + ", eventReceived: " + eventsReceivedInProcess);
                            }

                            // Negative user types skip conversion and postponement and keep their
                            // original time.
                            if (event.eventType < 0) {
                                sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.eventReceived, event);
                                events.add(event);
                            } else {
                                // conversion and postponing apply to non-negative event types only
                                if (receiversEventTypeConversionTable != null && receiversEventTypeConversionTable.containsKey(event.eventType)) {
                                    // A clone is converted so the received object keeps its
                                    // original type; postponement is then checked against the
                                    // converted type.
                                    EventData clone = event.clone();
                                    clone.setReceiverEventType(receiversEventTypeConversionTable.get(event.eventType));
                                    // First, postpone-all lifts the time. For example, with event
                                    // time 50 and postponedAll 80, the clone moves to 80.
                                    if (postponedAll > clone.timeMs) {
                                        clone.timeMs = postponedAll;
                                    }
                                    // Then the type's own postponement applies only if it is later
                                    // still. Continuing the example, a type time of 120 moves the
                                    // clone to 120, while 70 leaves it at 80.
                                    Long postponeTime = postponedEventTypes.get(clone.eventType);
                                    if (postponeTime != null && postponeTime > clone.timeMs) {
                                        clone.timeMs = postponeTime;
                                    }
                                    sendLog(DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly, DistributedEventsLogger.EventLoggerType.eventReceived, clone);
                                    events.add(clone);
                                } else {
                                    // Unconverted events are logged once to systemOnly loggers as
                                    // received, then once to nonsystemOnly loggers in their final,
                                    // possibly postponed, form.
                                    sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.eventReceived, event);
                                    // Tracks the time after postpone-all, so the type check below
                                    // compares against the already lifted time.
                                    long eventTimeMs = event.timeMs;
                                    EventData clone = null;
                                    // A clone is made only when the time must change, so an event
                                    // that is not postponed is queued as the received object
                                    // itself.
                                    if (postponedAll > eventTimeMs) {
                                        clone = event.clone();
                                        clone.timeMs = postponedAll;
                                        eventTimeMs = postponedAll;
                                    }
                                    // The type postponement wins only if it is later than both the
                                    // event time and postponedAll, and it reuses the clone if one
                                    // exists.
                                    Long postponeTime = postponedEventTypes.get(event.eventType);
                                    if (postponeTime != null && postponeTime > eventTimeMs) {
                                        if (clone == null) clone = event.clone();
                                        clone.timeMs = postponeTime;
                                    }
                                    // The clone is queued whenever any postponement applied;
                                    // otherwise the original event is queued.
                                    if (clone != null) {
                                        sendLog(DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly, DistributedEventsLogger.EventLoggerType.eventReceived, clone);
                                        events.add(clone);
                                    } else {
                                        sendLog(DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly, DistributedEventsLogger.EventLoggerType.eventReceived, event);
                                        events.add(event);
                                    }
                                }
                            }
                        } else {
                            // Events from a direct sender with no group attached, which are
                            // counted or reported after queuing.
                            if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                                System.out.println("DEM " + id + " : received user event, time: "
                                        + event.timeMs + ", sender: " + event.sender + ", id: " + event.localEventId
                                        + ", processing event tick: " + processingEventTick + ", eventReceived: " + eventsReceivedInProcess);
                            }

                            // Negative types keep their time and type, the same as in the group
                            // branch above.
                            if (event.eventType < 0) {
                                // conversion and postponing do not apply to negative event types
                                sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.eventReceived, event);
                                events.add(event);
                            } else {
                                // Same conversion and postponement order as the group branch:
                                // convert on a clone, then apply postponedAll, then the converted
                                // type's own time if later.
                                if (receiversEventTypeConversionTable != null && receiversEventTypeConversionTable.containsKey(event.eventType)) {
                                    EventData clone = event.clone();
                                    clone.setReceiverEventType(receiversEventTypeConversionTable.get(event.eventType));
                                    if (postponedAll > clone.timeMs) {
                                        clone.timeMs = postponedAll;
                                        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                                            System.out.println("DEM " + id + " : postpone received all (converted) event to: " + postponedAll);
                                        }
                                    }
                                    // The lookup uses the converted type, so a postponement
                                    // registered for the original type does not affect converted
                                    // events.
                                    Long postponeTime = postponedEventTypes.get(clone.eventType);
                                    if (postponeTime != null && postponeTime > clone.timeMs) {
                                        clone.timeMs = postponeTime;
                                        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                                            System.out.println("DEM " + id + " : postpone received (converted) event to: " + postponeTime);
                                        }
                                    }

                                    sendLog(DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly, DistributedEventsLogger.EventLoggerType.eventReceived, clone);
                                    events.add(clone);
                                } else {
                                    // Unconverted path: one systemOnly log of the event as
                                    // received, then a clone only if a postponement moves its
                                    // time.
                                    sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.eventReceived, event);
                                    long eventTimeMs = event.timeMs;
                                    EventData clone = null;
                                    // Example: with event time 200, postponedAll 250 and the type
                                    // postponed until 240, the event goes to 250, because 240 is
                                    // not later than the lifted time.
                                    if (postponedAll > eventTimeMs) {
                                        clone = event.clone();
                                        clone.timeMs = postponedAll;
                                        eventTimeMs = postponedAll;
                                        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                                            System.out.println("DEM " + id + " : postpone all received event to: " + postponedAll);
                                        }
                                    }
                                    Long postponeTime = postponedEventTypes.get(event.eventType);
                                    if (postponeTime != null && postponeTime > eventTimeMs) {
                                        if (clone == null) clone = event.clone();
                                        clone.timeMs = postponeTime;
                                        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                                            System.out.println("DEM " + id + " : postpone received event to: " + postponeTime);
                                        }
                                    }
                                    // Queues the clone when any postponement applied, otherwise
                                    // the event exactly as received.
                                    if (clone != null) {
                                        sendLog(DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly, DistributedEventsLogger.EventLoggerType.eventReceived, clone);
                                        events.add(clone);
                                    } else {
                                        sendLog(DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly, DistributedEventsLogger.EventLoggerType.eventReceived, event);
                                        events.add(event);
                                    }
                                }
                            }

                            // during an event tick the received events are counted, otherwise reported immediately
                            if (processingEventTick){
                                // Inside a tick, the count goes into the eventProcessed report
                                // instead of a separate message.
                                eventsReceivedInProcess++;
                            } else {
                                if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                                    System.out.println("DEM " + id + " : send event received");
                                }

                                // Outside a tick, the manager is told the earliest pending time
                                // right away. This is the queue head, which may be earlier than
                                // the event just added.
                                topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER,
                                        new DemServiceData(DemServiceData.DemAction.eventReceived, events.peek().timeMs, 0), id);
                            }
                        }
                    }
                    // Every EventData path ends here, so the tick handling below sees only
                    // non-event content.
                    return;
                }
                // Ticks or other data before init completes are logged as severe but still
                // handled.
                if (waitingAndProcessingInit) {
                    Logger.logSevere("waiting for init, but received something else: " + content.getClass().toString());
                }
                // A Long is the manager's order to process events of that time.
                if (content instanceof Long) {
                    // The current time moves to the tick time before any check, even when the tick
                    // is then rejected below.
                    currentEventTime = (Long) content;
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.println("DEM " + id + " : process event received, time: " + currentEventTime);
                    }
                    // With nothing queued, the reply is eventProcessed with Long.MAX_VALUE as the
                    // next time and a zero count, and no tick is started.
                    if (events.isEmpty()) {
                        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                            System.out.println("DEM " + id + " : event queue is empty, time: " + currentEventTime);
                        }
                        Logger.logWarning("event queue is empty");
                        // Long.MAX_VALUE in the report stands for "no pending event".
                        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER,
                                new DemServiceData(DemServiceData.DemAction.eventProcessed, Long.MAX_VALUE, 0), id);
                        return;
                    }
                    // If the head is not at the tick time, the tick is ignored with a warning and
                    // no report is sent back.
                    if (events.peek().timeMs != currentEventTime) {
                        Logger.logWarning("first event in queue has different time, event time: " + events.peek().timeMs + ", received time: " + currentEventTime);
                        return;
                    }

                    // From here until checkForEventProcessed reports, received events are counted
                    // rather than reported one by one.
                    processingEventTick = true;
                    // Group counts are kept only for the latest creation time; a tick later than
                    // that time starts a new window.
                    if (lastReceivedGroupEventTime < currentEventTime) {
                        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                            System.out.println("DEM " + id + " : clear groupEventsReceived in event tick, last: "
                                    + lastReceivedGroupEventTime + ", current: " + currentEventTime);
                        }
                        groupEventsReceived.clear();
                        lastReceivedGroupEventTime = currentEventTime;
                    }

                    // Remove expired postpone times and event types
                    Long postponeTime = postponedTimesQueue.peek();
                    // Drops every postpone time at or before this tick, together with the types
                    // whose entry points to it. Example: type 5 postponed until 100 and then until
                    // 150 was moved to the set of 150, so at tick 100 type 5 stays postponed.
                    while(postponeTime != null && postponeTime <= currentEventTime) {
                        postponedTimesQueue.poll();
                        LinkedHashSet<Integer> list = postponedTimes.get(postponeTime);
                        // The set can be missing when postponeUntil emptied and removed it while
                        // the time stayed in the heap.
                        if (list != null) {
                            for (int type : list) {
                                postponedEventTypes.remove(type);
                            }
                        }
                        postponedTimes.remove(postponeTime);
                        postponeTime = postponedTimesQueue.peek();
                    }

                    sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                            "Distributed Event Manager " + id + ", process event tick: " + currentEventTime);
                    // Dispatches the first event of this tick, or reports at once if none remains
                    // at this time.
                    processNextEvent();
                } else {
                    // Content of any other type is only logged.
                    Logger.logSevere("unknown data type: " + content.getClass().toString());
                }
            }
        });

        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : subscribed for, system: " + ServerServerTopicConstants.TOPIC_DEM_SYSTEM_PREFIX + id
                    + ", data: " + ServerServerTopicConstants.TOPIC_DEM_DATA_PREFIX + id);

        }
        // Logger registrations made after construction arrive through this consumer and are added
        // to the same table; entries are only ever added.
        loggersData = new CoordinatedMultiDataConsumer(owner, CoordinatedDataExchangeConstants.EVENTS_LOGGER_CHANGES, new AtomicMultiDataListener() {
            public void incomingDataProcessedAtomically(Object object) {
                if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                    System.out.println("DEM " + id + " : received regular log: " + object.toString());
                }
                addLog((DelServiceData) object);
            }
        });

        // The lock is taken before the login is sent, so the logged handler's signalAll cannot run
        // until await has released the lock.
        lock.lock();
        try {
            // login now, or as soon as the event manager subscribes its topic
            if (!topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.login), id)) {
                // A false return from sendTopic is treated as no subscriber yet, so the login is
                // sent later, when the manager subscribes its topic.
                topicsShell.registerNotifier(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new TopicsSubscriptionNotifier() {
                    @Override
                    public void addEvent(Runnable e) {
                        Platform.systemExecutor.execute(e);
                    }

                    @Override
                    public void noSubscriber(String topic) {
                    }

                    @Override
                    public void hasSubscriber(String topic) {
                        // The login is sent once the topic gets a subscriber, and the notifier is
                        // then removed so the login is not repeated.
                        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.login), id);
                        topicsShell.deregisterNotifiers(ServerServerTopicConstants.TOPIC_EVENT_MANAGER);
                    }
                });
            }
            // wait until the logged confirmation arrives
            try {
                // await releases the lock and returns after the logged signal. If the thread is
                // interrupted, the constructor continues without the confirmation.
                blocker.await();
            } catch(InterruptedException e){
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * DEM cleanup. Unsubscribes all data updates, disposes the logger data consumer, logs out
     * from the event manager and disposes the topics shell.
     */
    public void dispose() {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : dispose");
        }
        // Data update subscriptions are dropped first, so no update listener queues events during
        // teardown.
        dataUpdatesManager.unsubscribeAll();

        if (loggersData != null) {
            loggersData.dispose();
            loggersData = null;
        }

        // The logout must go out before the shell is disposed, because it is sent through that
        // shell.
        if (topicsShell != null) {
            topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.logout), id);
        }

        // After this the shell field is null, so the other methods must not be called on a
        // disposed instance.
        if (topicsShell != null) {
            topicsShell.dispose();
            topicsShell = null;
        }
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : dispose finished");
        }
    }

    /**
     * Method returning unique distributed events manager's id.
     *
     * @return distributed events manager's id
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the current simulation time, i.e. the time of the last processed event tick.
     *
     * @return current simulation time in milliseconds
     */
    public long getCurrentTimeMs()  {
        // After a reset or end of scenario this returns Long.MAX_VALUE until the next init or tick
        // sets a real time.
        return currentEventTime;
    }

    /**
     * Informing DEM that the agent has processed the current event. If the agent does not call this
     * method, the simulation stalls.
     */
    public void eventProcessed() {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : event processed called, processingEvent: " + processingEvent);
        }
        // Captured on the caller's thread, so an acknowledgement of the init event takes the init
        // path even if the state changes before the runnable runs.
        boolean initializing = waitingAndProcessingInit;
        // Rejects a call made while no event is in progress, and logs the caller's stack trace.
        if (!processingEvent) {
            if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                System.out.println("DEM " + id + " : No event is processing \n" + ExceptionPrinter.printStackTraceToString());
            }
            Logger.logWarning("No event is processing, probably called twice from user module: \n "
                    + ExceptionPrinter.printStackTraceToString());
            return;
        }
        // The rest runs on the owner's queue, after any work already queued by handlers.
        owner.addEvent(new Runnable() {
            public void run() {
                if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                    System.out.println("DEM " + id + " : event processed in run, processingEvent: " + processingEvent + ", processingEvent set to false");
                }
                // Checked again inside the runnable, because two calls can both pass the first
                // check before either runnable runs; only the first one proceeds.
                if (!processingEvent) {
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.println("DEM " + id + " : No event is processing in run");
                    }
                    Logger.logWarning("No event is processing, probably called twice from user module");
                    return;
                }
                // The processed log goes to systemOnly or nonsystemOnly loggers, depending on the
                // sign of the event type that processNextEvent recorded.
                if (processingSystemEvent) {
                    sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.eventProcessed,
                            "event processed");
                } else {
                    sendLog(DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly, DistributedEventsLogger.EventLoggerType.eventProcessed,
                            "event processed");
                }
                // Cleared before dispatching the next event or reporting; checkForEventProcessed
                // does nothing while this is true.
                processingEvent = false;

                // During init, no event is dispatched after the init event. Init completes here
                // only when no group join is pending; otherwise the last groupJoined completes it.
                if (initializing) {
                    if (waitingAndProcessingInit && joiningToGroup == 0) {
                        waitingAndProcessingInit = false;
                        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                            System.out.println("DEM " + id + " : init event processed");
                        }
                        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.initCompleted), id);
                        return;
                    }
                } else {
                    // After init, this dispatches the next event of the same time or reports the
                    // tick as finished.
                    processNextEvent();
                }
            }
        });
    }

    /**
     * Sending event to specified receiver, scheduled one millisecond after the current event time.
     *
     * @param receiver  the id of receiving entity
     * @param eventType the type of event, must be greater than zero
     * @param content   event content
     */
    public void sendEvent(String receiver, int eventType, Serializable content) {
        // Example: with the current time at 1000, the event is scheduled for 1001, the earliest
        // time the checks below accept.
        sendEvent(receiver, currentEventTime + 1, eventType, content);
    }

    /**
     * Sending event to specified receiver.
     *
     * @param receiver  the id of receiving entity
     * @param timeMs    the time of processing event (on receiver entity)
     * @param eventType the type of event, must be greater than zero
     * @param content   event content
     */
    public void sendEvent(String receiver, long timeMs, int eventType, Serializable content) {
        // The public entry rejects types of zero or below; the package-private variants below also
        // accept those.
        if (eventType <= 0) {
            Logger.logWarning("wrong event type. Event type has to be greater than zero");
            return;
        }

        // Type-independent checks and the actual send are shared with the package-private variant.
        sendEventIncludingSystem(receiver, timeMs, eventType, content);
    }

    void sendEventIncludingSystem(String receiver, int eventType, Serializable content) {
        // Same default of one millisecond after the current time, without the type check.
        sendEventIncludingSystem(receiver, currentEventTime + 1, eventType, content);
    }

    /**
     * Sends one event to the receiver's data topic; the receiver queues it and reports it to the
     * manager.
     */
    void sendEventIncludingSystem(String receiver, long timeMs, int eventType, Serializable content) {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : send event: receiver: " + receiver + ", time: " + timeMs
                    + ", type: " + eventType + ", localId: " + localEventId
                    + ", content: " + (content == null ? "null" : content.getClass().toString()));
        }

        // Sending is allowed only while an event is being processed, so every send happens inside
        // some tick.
        if (!processingEvent) {
            if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                System.out.println("DEM " + id + " : event can be sent only during processing event, agent "
                        + owner.getName() + "this: " + this);
            }
            Logger.logWarning("event can be sent only during processing event, id: " + id + ", agent: " + owner.getName() + " \n"
                    + ExceptionPrinter.printStackTraceToString());
            return;
        }
        // The time must be strictly after the current time. At time 1000, a time of 1000 is
        // rejected and 1001 is accepted.
        if (timeMs <= currentEventTime) {
            Logger.logWarning("wrong time of event, event time: " + timeMs + ", current simulation time: " + currentEventTime);
            return;
        }
        // Sending to itself is only warned about; the event still goes out through its own data
        // topic.
        if (id.equals(receiver)) {
            Logger.logWarning("receiver same as sender, use selfEvent method instead, sender: " + id + ", event type: " + eventType + ", content: "
                    + (content == null ? "null" : content.toString()));
        }

        localEventId++;
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : sendEvent, receiver: " + receiver + ", time: " + timeMs
                    + ", type: " + eventType + ", localId: " + localEventId
                    + ", content: " + (content == null ? "null" : content.getClass().toString()));
        }
        // The current time is stamped on the event; group receivers compare it with their join
        // time.
        EventData event = new EventData(timeMs, eventType, id, null, content, currentEventTime, localEventId++);
        // When nobody is subscribed to the receiver's topic, the event is not queued anywhere;
        // only a warning with a short stack trace is logged.
        if (!topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_DEM_DATA_PREFIX + receiver, event)) {
            if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                System.out.println("DEM " + id + " : sendEvent, no receiver, event is not delivered, receiver: " + receiver + ", time: "
                        + timeMs
                        + ", type: " + eventType + ", localId: " + localEventId
                        + ", content: " + (content == null ? "null" : content.getClass().toString()));
            }
            Logger.logWarning("DEM " + id + " : sendEvent, no receiver,event is not delivered" + ", receiver: "
                    + receiver + ", time: " + timeMs
                    + ", type: " + eventType + ", localId: " + localEventId
                    + ", content: " + (content == null ? "null" : content.getClass().toString()) + "\n"
                    + ExceptionPrinter.printStackTraceToString(8));
        }
        // The sent log goes to systemOnly loggers for types of zero or below, and to nonsystemOnly
        // loggers otherwise.
        if (eventType <= 0) {
            sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.eventSent, event);
        } else {
            sendLog(DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly, DistributedEventsLogger.EventLoggerType.eventSent, event);
        }
    }

    /**
     * Scheduling an event to itself, one millisecond after the current event time.
     *
     * @param eventType the type of event, must be greater than zero
     * @param content   event content
     */
    public void selfEvent(int eventType, Serializable content) {
        // Example: at time 500 the self event is scheduled for 501.
        selfEvent(currentEventTime + 1, eventType, content);
    }

    /**
     * Scheduling an event to itself.
     *
     * @param timeMs    the time of processing event
     * @param eventType the type of event, must be greater than zero
     * @param content   event content
     */
    public void selfEvent(long timeMs, int eventType, Serializable content) {
        // Public self events must have a positive type, the same rule as sendEvent.
        if (eventType <= 0) {
            Logger.logWarning("wrong event type. Event type has to be greater than zero");
            return;
        }

        selfEventIncludingSystem(timeMs, eventType, content);
    }

    void selfEventIncludingSystem(int eventType, Serializable content) {
        selfEventIncludingSystem(currentEventTime + 1, eventType, content);
    }

    /**
     * Puts an event straight into this entity's own queue. It is not reported to the manager here:
     * it is added only while an event is processed, so the tick-end report carries it through the
     * queue head.
     */
    void selfEventIncludingSystem(long timeMs, int eventType, Serializable content) {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : self event: time: " + timeMs
                    + ", type: " + eventType + ", localId: " + localEventId
                    + ", content: " + (content == null ? "null" : content.getClass().toString()));
        }
        // Allowed only while an event is being processed.
        if (!processingEvent) {
            Logger.logWarning("event can be sent only during processing event \n"
                    + ExceptionPrinter.printStackTraceToString());
            return;
        }
        // The time must be strictly later than the current time, the same as for sends.
        if (timeMs <= currentEventTime) {
            Logger.logWarning("wrong time of event, event time: " + timeMs + ", current simulation time: "
                    + currentEventTime + "\n" + ExceptionPrinter.printStackTraceToString());
            return;
        }
        // Self events are not supported during init and throw instead of returning.
        if (waitingAndProcessingInit) {
            throw new RuntimeException("not implemented yet");
        }
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : selfEvent, time: " + timeMs
                    + ", type: " + eventType
                    + ", content: " + (content == null ? "null" : content.getClass().toString()));
        }
        // Consumes one local id; the event goes through the same conversion and postponement rules
        // as received events.
        EventData event = new EventData(timeMs, eventType, id, null, content, currentEventTime, localEventId++);

        // Negative types are queued unchanged.
        if (event.eventType < 0) {
            sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.eventReceived, event);
            events.add(event);
        } else {
            // A converted self event is queued as a clone with the receiver type, then lifted by
            // postponedAll and by the converted type's own time if later.
            if (receiversEventTypeConversionTable != null && receiversEventTypeConversionTable.containsKey(event.eventType)) {
                EventData clone = event.clone();
                clone.setReceiverEventType(receiversEventTypeConversionTable.get(event.eventType));
                if (postponedAll > clone.timeMs) {
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.println("DEM " + id + " : postponeAll self event (converted) to: " + postponedAll);
                    }
                    clone.timeMs = postponedAll;
                }
                Long postponeTime = postponedEventTypes.get(clone.eventType);
                if (postponeTime != null && postponeTime > clone.timeMs) {
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.println("DEM " + id + " : postpone self event (converted) to: " + postponedAll);
                    }
                    clone.timeMs = postponeTime;
                }
                sendLog(DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly, DistributedEventsLogger.EventLoggerType.eventReceived, clone);
                events.add(clone);
            } else {
                // Unconverted self event: a clone is made only if a postponement changes its time.
                long eventTimeMs = event.timeMs;
                EventData clone = null;
                // Example: self event at 300 with postponedAll 350 is queued at 350.
                if (postponedAll > eventTimeMs) {
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.println("DEM " + id + " : postponeAll self event to: " + postponedAll);
                    }

                    clone = event.clone();
                    clone.timeMs = postponedAll;
                    eventTimeMs = postponedAll;
                }
                // The type time applies only if later than the time after postpone-all.
                Long postponeTime = postponedEventTypes.get(event.eventType);
                if (postponeTime != null && postponeTime > eventTimeMs) {
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.println("DEM " + id + " : postpone self event to: " + postponedAll);
                    }
                    if (clone == null) clone = event.clone();
                    clone.timeMs = postponeTime;
                }
                // Queues the clone when the time changed, otherwise the original event.
                if (clone != null) {
                    sendLog(DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly, DistributedEventsLogger.EventLoggerType.eventReceived, clone);
                    events.add(clone);
                } else {
                    sendLog(DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly, DistributedEventsLogger.EventLoggerType.eventReceived, event);
                    events.add(event);
                }
            }
        }
    }

    /**
     * Postponing processing of received events (including scheduled events) by the given delay.
     *
     * @param delayMs delay in milliseconds
     * @param filter  set of event types to be postponed. If set is null, then all events are postponed
     */
    public void postponeBy(long delayMs, Set<Integer> filter) {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : postpone, delay: " + delayMs);
        }
        // Example: at time 1000, a delay of 200 postpones until 1200; a negative delay is rejected
        // by postponeUntil as a time in the past.
        postponeUntil(currentEventTime + delayMs, filter);
    }

    /**
     * Postponing processing of received events (including scheduled events) to the specified
     * future time. The future time must not be before the current simulation time.
     *
     * @param futureSimulationTimeMs the future time
     * @param filter                 set of event types to be postponed. If set is null, then all events are postponed
     */
    public void postponeUntil(long futureSimulationTimeMs, Set<Integer> filter) {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : postpone until: future time: " + futureSimulationTimeMs + ", filter: "
                    + (filter == null ? "null" : filter.toString()));
        }
        // Postponing is allowed only while an event is being processed.
        if (!processingEvent) {
            Logger.logWarning("event can be sent only during processing event \n" + ExceptionPrinter.printStackTraceToString());
            return;
        }
        // A target equal to the current time is allowed; only earlier targets are rejected.
        if (futureSimulationTimeMs < currentEventTime) {
            Logger.logWarning("postponed into past, current time: " + currentEventTime + ", future time: " + futureSimulationTimeMs);
            return;
        }

        // remember postponed event types with their postpone times
        if (filter != null) {
            // The first postponement to a new time creates its type set and puts the time into the
            // heap once.
            LinkedHashSet<Integer> list = postponedTimes.get(futureSimulationTimeMs);
            if (list == null) {
                list = new LinkedHashSet<Integer>();
                postponedTimes.put(futureSimulationTimeMs, list);
                postponedTimesQueue.add(futureSimulationTimeMs);
            }

            // Each type keeps only its latest postpone time: an unknown type is added, a later
            // time moves the type from its old set to this one, and an equal or earlier time
            // changes nothing.
            for (int type : filter) {
                // Example: type 7 postponed until 400 and then until 300 stays at 400; postponed
                // until 500, it moves to the set of 500.
                Long usedTime = postponedEventTypes.get(type);
                if (usedTime == null) {
                    postponedEventTypes.put(type, futureSimulationTimeMs);
                    list.add(type);
                } else if (usedTime < futureSimulationTimeMs) {
                    postponedEventTypes.put(type, futureSimulationTimeMs);
                    list.add(type);

                    // The type is taken out of the set of its previous time, so expiry at that
                    // earlier time leaves it in place.
                    LinkedHashSet<Integer> usedList = postponedTimes.get(usedTime);
                    if (usedList == null) {
                        Logger.logWarning("used list null");
                    } else {
                        usedList.remove(type);
                        // An emptied set is removed from the map, while its time stays in the heap
                        // until a tick reaches it.
                        if (usedList.isEmpty()) postponedTimes.remove(usedTime);
                    }
                }
            }
        } else {
            // Postpone-all is only raised, never lowered, by later calls.
            if (postponedAll < futureSimulationTimeMs) {
                postponedAll = futureSimulationTimeMs;
            }
        }

        // Events already queued are moved too, so a postponement also affects events received or
        // scheduled before it.
        if (!events.isEmpty()) {
            LinkedList<EventData> postponed = new LinkedList<EventData>();
            // The iterator removes the matches and clones are added back afterwards, because
            // changing timeMs in place would break the heap order.
            Iterator<EventData> iter = events.iterator();
            if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                System.out.print("DEM " + id + " : postpone: events: ");
            }
            while (iter.hasNext()) {
                EventData event = iter.next();

                // Moves non-negative events earlier than the target whose type is in the filter,
                // or all of them when the filter is null; this includes pending events at the
                // current time. The filter is matched against the queued, possibly converted,
                // type.
                if (event.timeMs < futureSimulationTimeMs && event.eventType >= 0 && (filter == null || filter.contains(event.eventType))) {
                    EventData clone = event.clone();
                    clone.timeMs = futureSimulationTimeMs;
                    postponed.add(clone);
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.print("[" + clone.localEventId + "," + clone.eventType + "] ");
                    }
                    iter.remove();
                }
            }
            if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                System.out.println("");
            }
            // The clones go back into the heap at the target time after iteration has finished.
            events.addAll(postponed);
            // The postpone log reports how many queued events were moved.
            sendLog(DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly, DistributedEventsLogger.EventLoggerType.postpone,
                    "postpone, future time: " + futureSimulationTimeMs + ", postponed events: " + postponed.size());
        } else {
            sendLog(DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly, DistributedEventsLogger.EventLoggerType.postpone,
                    "postpone, future time: " + futureSimulationTimeMs + ", postponed events: 0");
        }
    }

    /**
     * Joining to the specified group, so events sent to this group are received after the join.
     *
     * @param groupId group id
     */
    public void joinGroup(String groupId) {
        // Joining is allowed only while an event is being processed.
        if (!processingEvent) {
            Logger.logWarning("join group can be called only during processing event \n"
                    + ExceptionPrinter.printStackTraceToString());
            return;
        }
        // A second join to the same group is ignored with a warning.
        if (groups.containsKey(groupId)) {
            Logger.logWarning("already joined to group: " + groupId);
            return;
        }
        // The handler records the current time as its join time and ignores group events stamped
        // with that same time.
        GroupTopicsHandler gth = new GroupTopicsHandler(groupId, currentEventTime);
        groups.put(groupId, gth);

        // The handler is subscribed before the manager is asked, so group traffic after the
        // confirmation is not missed.
        topicsShell.subscribeHandlerSync(ServerServerTopicConstants.TOPIC_DEM_DATA_PREFIX + groupId, gth);

        // decremented when the groupJoined confirmation arrives
        joiningToGroup++;
        // Until the matching groupJoined arrives, init completion and the tick report are held
        // back.
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : join group: " + groupId + ", joining to group: " + joiningToGroup);
        }
        // The group id goes with the request; the confirmation comes back as groupJoined on the
        // system topic.
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.joinGroup, groupId), id);
        sendLog(DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly, DistributedEventsLogger.EventLoggerType.joinGroup,
                "join to group: " + groupId);
    }

    /**
     * Disjoining from the specified group. Pending events of the group are removed.
     *
     * @param groupId group id
     */
    public void disjoinGroup(String groupId) {
        // Disjoining is allowed only while an event is being processed.
        if (!processingEvent) {
            Logger.logWarning("disjoin group can be called only during processing event \n"
                    + ExceptionPrinter.printStackTraceToString());
            return;
        }
        // Unknown groups are ignored with a warning.
        if (!groups.containsKey(groupId)) {
            Logger.logWarning("not in group: " + groupId);
            return;
        }

        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : disjoin group: " + groupId);
        }

        // Removing the group from the map first makes the handler drop any event that still
        // arrives after this point.
        GroupTopicsHandler gth = groups.remove(groupId);
        topicsShell.unsubscribeHandler(ServerServerTopicConstants.TOPIC_DEM_DATA_PREFIX + groupId, gth);

        // remove pending events of the group
        Iterator<EventData> iter = events.iterator();
        // Pending events tagged with the group are removed from the queue, so none of them is
        // dispatched after the disjoin.
        while (iter.hasNext()) {
            EventData event = iter.next();
            if (groupId.equals(event.group)) {
                iter.remove();
            }
        }

        // The count of this group's events received in the current creation-time window, or zero,
        // goes to the manager with the disjoin.
        int count = 0;
        if (groupEventsReceived.containsKey(groupId)) {
            count = groupEventsReceived.get(groupId);
            if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                System.out.println("DEM " + id + " : disjoin group, received group events: " + count);
            }
        }

        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.disjoinGroup, groupId, count), id);

        sendLog(DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly, DistributedEventsLogger.EventLoggerType.disjoinGroup,
                "disjoin from group: " + groupId);
    }

    /**
     * Disjoining from all currently joined groups.
     */
    public void disjoinAllGroups() {
        // The keys are copied, because disjoinGroup removes entries from the map while this loop
        // runs.
        LinkedList<String> gs = new LinkedList<String>(groups.keySet());
        for (String group : gs) {
            disjoinGroup(group);
        }
    }

    /**
     * Subscribing to time ticks. Can be called only during processing event.
     */
    public void subscribeTimeTick() {

        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : time tick subscribe");
        }
        // Subscribing is allowed only while an event is being processed; unsubscribing has no such
        // check.
        if (!processingEvent) {
            Logger.logWarning("time tick can be subscribed only during processing event \n"
                    + ExceptionPrinter.printStackTraceToString());
            return;
        }

        // Only a request to the manager is sent; ticks then arrive as -110 system events on the
        // data topic.
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.timeTickLogin), id);
        sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                "Distributed Event Manager " + id + ", subscribe time tick");
    }

    /**
     * Unsubscribing from time ticks.
     */
    public void unsubscribeTimeTick() {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : time tick unsubscribe");
        }
        // Only the logout request is sent; tick events already queued stay queued.
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.timeTickLogout), id);
        sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                "Distributed Event Manager " + id + ", unsubscribe time tick");
    }

    /**
     * Subscribing to entities info updates. Entity logins and logouts are delivered as system events.
     * Can be called only during processing event.
     */
    public void subscribeEntitiesInfo() {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : entities info subscribe");
        }
        // Subscribing is allowed only while an event is being processed.
        if (!processingEvent) {
            Logger.logWarning("entities info can be subscribed only during processing event \n"
                    + ExceptionPrinter.printStackTraceToString());
            return;
        }

        // The manager is told before the local listener is registered.
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.entitiesInfoLogin), id);

        // The listener turns entity logins and logouts into queued system events.
        subscribeEntitiesInfoListener();

        sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                "Distributed Event Manager " + id + ", subscribe entities info");
    }

    /**
     * Unsubscribing from entities info updates.
     */
    public void unsubscribeEntitiesInfos() {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : entities info unsubscribe");
        }

        // The manager is told and every local entities info subscription is dropped; events
        // already queued remain.
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.entitiesInfoLogout), id);
        dataUpdatesManager.unsubscribeAllEntitiesInfos();

        sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                "Distributed Event Manager " + id + ", unsubscribe entities info");
    }

    /**
     * Subscribing to position updates. Updates newer than the subscription time are delivered as system events.
     * Can be called only during processing event.
     */
    public void subscribePositionUpdate() {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : position update subscribe");
        }
        // Subscribing is allowed only while an event is being processed.
        if (!processingEvent) {
            Logger.logWarning("position update can be subscribed only during processing event \n"
                    + ExceptionPrinter.printStackTraceToString());
            return;
        }
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER,
                new DemServiceData(DemServiceData.DemAction.positionUpdateLogin), id);
        // Updates stamped at or before the current time are filtered out by the listener.
        positionUpdateSubscribeTime = currentEventTime;

        // The listener queues each newer update as a system event.
        subscribePostionUpdateListener();

        sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                "Distributed Event Manager " + id + ", subscribe position update");
    }

    /**
     * Unsubscribing from position updates.
     */
    public void unsubscribePositionUpdate() {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : position update unsubscribe");
        }

        // The subscribe time goes back to -1 and every position subscription of the data updates
        // manager is dropped.
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.positionUpdateLogout), id);
        positionUpdateSubscribeTime = -1L;

        dataUpdatesManager.unsubscribeAllPositions();

        sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                "Distributed Event Manager " + id + ", unsubscribe position update");
    }

    /**
     * Subscribing to visio position updates. Updates newer than the subscription time are delivered as system events.
     * Can be called only during processing event.
     */
    public void subscribeVisioPositionUpdate() {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : position visio update subscribe");
        }
        // Same rules as subscribePositionUpdate, for the visio variant.
        if (!processingEvent) {
            Logger.logWarning("position visio update can be subscribed only during processing event \n"
                    + ExceptionPrinter.printStackTraceToString());
            return;
        }
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.positionVisioUpdateLogin), id);
        // Visio position updates at or before this time are ignored.
        positionVisioUpdateSubscribeTime = currentEventTime;

        subscribeVisioPostionUpdateListener();
        sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                "Distributed Event Manager " + id + ", subscribe visio position update");
    }

    /**
     * Unsubscribing from visio position updates.
     */
    public void unsubscribeVisioPositionUpdate() {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : position visio update unsubscribe");
        }

        // Resets the visio filter time and drops the visio position subscriptions.
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.positionVisioUpdateLogout), id);
        positionVisioUpdateSubscribeTime = -1L;

        dataUpdatesManager.unsubscribeAllVisioPositions();
        sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                "Distributed Event Manager " + id + ", unsubscribe visio position update");
    }

    /**
     * Subscribing to distance updates. Updates newer than the subscription time are delivered as system events.
     * Can be called only during processing event.
     */
    public void subscribeDistanceUpdate() {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : distance update subscribe");
        }
        // Same rules as subscribePositionUpdate, for distance updates.
        if (!processingEvent) {
            Logger.logWarning("distance update can be subscribed only during processing event \n"
                    + ExceptionPrinter.printStackTraceToString());
            return;
        }
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.distanceUpdateLogin), id);
        // Distance updates at or before this time are ignored.
        distanceUpdateSubscribeTime = currentEventTime;

        subscribeDistanceUpdateListener();
        sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                "Distributed Event Manager " + id + ", subscribe distance update");
    }

    /**
     * Unsubscribing from distance updates.
     */
    public void unsubscribeDistanceUpdate() {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : distance update unsubscribe");
        }

        // Resets the distance filter time and drops the distance subscriptions.
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.distanceUpdateLogout), id);
        distanceUpdateSubscribeTime = -1L;

        dataUpdatesManager.unsubscribeAllDistances();

        sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                "Distributed Event Manager " + id + ", unsubscribe distance update");
    }

    /**
     * Subscribing to visio distance updates. Updates newer than the subscription time are delivered as system events.
     * Can be called only during processing event.
     */
    public void subscribeVisioDistanceUpdate() {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : distance visio update subscribe");
        }
        // Same rules for the visio distance variant.
        if (!processingEvent) {
            Logger.logWarning("distance visio update can be subscribed only during processing event \n"
                    + ExceptionPrinter.printStackTraceToString());
            return;
        }
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.distanceVisioUpdateLogin), id);
        // Visio distance updates at or before this time are ignored.
        distanceVisioUpdateSubscribeTime = currentEventTime;

        subscribeDistanceVisioUpdateListener();
        sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                "Distributed Event Manager " + id + ", subscribe visio distance update");
    }

    /**
     * Unsubscribing from visio distance updates.
     */
    public void unsubscribeVisioDistanceUpdate() {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : distance visio update unsubscribe");
        }

        // Resets the visio distance filter time and drops those subscriptions.
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.distanceVisioUpdateLogout), id);
        distanceVisioUpdateSubscribeTime = -1L;

        dataUpdatesManager.unsubscribeAllVisioDistances();
        sendLog(DistributedEventsLogger.EventLoggerQuantity.systemOnly, DistributedEventsLogger.EventLoggerType.systemAction,
                "Distributed Event Manager " + id + ", unsubscribe visio distance update");
    }

    /**
     * Setting the table converting received event types to other types. Non-negative event types only are converted.
     * The table can be set only before init is completed.
     *
     * @param table the new conversion table
     */
    public void setReceiversEventTypeConversionTable(HashMap<Integer, Integer> table) {
        // Once init has completed the call is refused with a severe log, so the conversion rules
        // stay fixed for the whole run.
        if (!waitingAndProcessingInit) {
            Logger.logSevere("table set after init was completed");
            return;
        }
        // The given map itself is stored, not copied, so later changes the caller makes to it
        // affect conversion.
        receiversEventTypeConversionTable = table;
    }

    /**
     * Adding entries to the table converting received event types to other types.
     * The entries can be added only before init is completed.
     *
     * @param table the conversion entries to add
     */
    public void addReceiversEventTypeConversionTable(HashMap<Integer, Integer> table) {
        // Same init-only rule as setReceiversEventTypeConversionTable.
        if (!waitingAndProcessingInit) {
            Logger.logSevere("table set after init was completed");
            return;
        }
        // The table is created on first use; on a key conflict, putAll lets the new entry replace
        // the old one.
        if (receiversEventTypeConversionTable == null) receiversEventTypeConversionTable = new HashMap<Integer, Integer>();
        receiversEventTypeConversionTable.putAll(table);
    }

    void subscribeSystemListener(SystemEventListener listener) {
        // A listener already in the set is not added again; only a warning is logged.
        if (!systemListeners.add(listener)) {
            Logger.logWarning("listener already subscribed: " + listener.toString());
        }
    }

    /**
     * Removing a listener that is not in the set only logs a warning.
     */
    void unsubscribeSystemListener(SystemEventListener listener) {
        if (!systemListeners.remove(listener)) {
            Logger.logWarning("listener not subscribed: " + listener.toString());
        }
    }

    /**
     * Dispatches the queue head if it is at the current time, or else tries to report the tick as
     * finished.
     */
    private void processNextEvent() {
        // Only events at exactly the current time are dispatched; a later head waits for the
        // manager's next tick.
        if (!events.isEmpty() && events.peek().timeMs == currentEventTime) {
            if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                System.out.println("DEM " + id + " : processNextEvent, processingEvent set to true");
            }
            // The flag is set and the event polled right away, before the runnable runs, so a
            // second call in between cannot dispatch another event.
            processingEvent = true;
            final EventData eventData = events.poll();

            // Negative types count as system events when eventProcessed picks its logger.
            processingSystemEvent = eventData.eventType < 0;

            // The listener is called later on the owner's queue, not inside this call.
            owner.addEvent(new Runnable() {
                public void run() {
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.println("DEM " + id + " :processing event, time: " + eventData.timeMs
                                + ", type: " + eventData.eventType + ", sender: " + eventData.sender
                                + ", group: " + eventData.group + ", localId: " + eventData.localEventId
                                + ", content: " + (eventData.data == null ? "null" : eventData.data.getClass().toString()));
                    }

                    sendLog(DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly, DistributedEventsLogger.EventLoggerType.eventCalled, eventData);

                    // The non-short-circuit &= calls every system listener even after one has
                    // returned false.
                    boolean pass = true;
                    for (SystemEventListener sytemListener : systemListeners) {
                        pass &= sytemListener.eventReceived(eventData.timeMs, eventData.eventType, eventData.sender,
                                eventData.group, eventData.data);
                    }

                    // If any system listener vetoed the event, the listener is skipped and the
                    // event is acknowledged automatically, so the tick still moves on.
                    if (pass) {
                        listener.eventReceived(eventData.timeMs, eventData.eventType, eventData.sender, eventData.group, eventData.data);
                    } else {
                        // event dropped by a system listener, treat it as processed
                        eventProcessed();
                    }
                }
            });
        } else {
            if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                System.out.println("DEM " + id + " : no next event to process, call check");
            }
            // No more events at this time, so the tick may be reported as finished.
            checkForEventProcessed();
        }
    }

    /**
     * Sends the end-of-tick report: the next pending time and the number of events received during
     * the tick.
     */
    private void checkForEventProcessed() {
        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : checkForEventProcessed, size: " + events.size()
                    + ", joining to group: " + joiningToGroup + ", processing event: " + processingEvent);
        }
        // No report while an event is still being handled or a group join is still pending;
        // eventProcessed and groupJoined call this again later.
        if (processingEvent || joiningToGroup > 0) return;

        long nextEvent;
        // An empty queue is reported as Long.MAX_VALUE, meaning no pending event.
        if (events.isEmpty()) {
            nextEvent = Long.MAX_VALUE;
        } else {
            nextEvent = events.peek().timeMs;
            // Events still waiting at the current time mean the tick is not finished.
            if (nextEvent == currentEventTime) {
                // events of the current time are still waiting
                return;
            }
        }

        if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
            System.out.println("DEM " + id + " : all events processed, sent back, number of newly scheduled messages: "
                    + eventsReceivedInProcess + ", nearest time: " + nextEvent);
        }
        // The tick ends here, so events arriving from now on are reported one by one.
        processingEventTick = false;
        // Example: after tick 1000, with two events received and the queue head at 1005, the
        // report carries 1005 and 2.
        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER, new DemServiceData(DemServiceData.DemAction.eventProcessed,
                nextEvent, eventsReceivedInProcess), id);
        // The count starts again from zero for the next tick.
        eventsReceivedInProcess = 0;
    }

    private void addLog(DelServiceData log) {
        // Files the registration under its type and quantity; no duplicate check is made, so a
        // repeated registration receives each log twice.
        logs[log.eventLoggerType.ordinal()][log.eventLoggerQuantity.ordinal()].add(log);
    }

    /**
     * Sends one log entry to every logger registered for this exact type and quantity, for all
     * types, for all quantities, or for both.
     */
    private void sendLog(DistributedEventsLogger.EventLoggerQuantity eventLoggerQuantity, DistributedEventsLogger.EventLoggerType eventLoggerType, Serializable data) {
        // The log object is built at most once, and only if some logger is registered in one of
        // the matching cells.
        DelLogData log = null;
        // Loggers registered for exactly this type and quantity.
        LinkedList<DelServiceData> listUserUser = logs[eventLoggerType.ordinal()][eventLoggerQuantity.ordinal()];
        if (!listUserUser.isEmpty()) {
            if (log == null) log = new DelLogData(id, eventLoggerQuantity, eventLoggerType, data);
            for (DelServiceData serviceData : listUserUser) {
                topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_LOGGER_DATA + serviceData.loggerId, log);
            }
        }
        // Loggers registered for every type with this quantity.
        LinkedList<DelServiceData> listAllUser = logs[DistributedEventsLogger.EventLoggerType.all.ordinal()][eventLoggerQuantity.ordinal()];
        if (!listAllUser.isEmpty()) {
            if (log == null) log = new DelLogData(id, eventLoggerQuantity, eventLoggerType, data);
            for (DelServiceData serviceData : listAllUser) {
                topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_LOGGER_DATA + serviceData.loggerId, log);
            }
        }
        // Loggers registered for this type with every quantity.
        LinkedList<DelServiceData> listUserAll = logs[eventLoggerType.ordinal()][DistributedEventsLogger.EventLoggerQuantity.all.ordinal()];
        if (!listUserAll.isEmpty()) {
            if (log == null) log = new DelLogData(id, eventLoggerQuantity, eventLoggerType, data);
            for (DelServiceData serviceData : listUserAll) {
                topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_LOGGER_DATA + serviceData.loggerId, log);
            }
        }
        // Loggers registered for every type and every quantity; a logger found in several of the
        // four cells gets the entry once per cell.
        LinkedList<DelServiceData> listAllAll = logs[DistributedEventsLogger.EventLoggerType.all.ordinal()][DistributedEventsLogger.EventLoggerQuantity.all.ordinal()];
        if (!listAllAll.isEmpty()) {
            if (log == null) log = new DelLogData(id, eventLoggerQuantity, eventLoggerType, data);
            for (DelServiceData serviceData : listAllAll) {
                topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_LOGGER_DATA + serviceData.loggerId, log);
            }
        }
    }

    /**
     * Registers the entity info listener, whose callbacks run on the owner's queue.
     */
    private void subscribeEntitiesInfoListener() {
        dataUpdatesManager.subscribeEntitiesInfo(new EntitiesInfoFullListener() {
            @Override
            public void addEvent(Runnable e) {
                owner.addEvent(e);
            }

            @Override
            public void entityLogin(final EntityRecord entityRecord, final long simulationTimeMs, EntitiesInfoProvider.EntityInfoType entityInfoType) {
                if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                    System.out.println("DEM " + id + " : received entity login, type: " + entityInfoType
                            + ", entity: " + entityRecord.id + " - " + entityRecord.containerName);
                }
                // Logins are dropped while the simulation is not running.
                if (startSimulationTime < 0) {
                    Logger.logWarning("received entity login when simulation is not running: " + entityRecord.containerName);
                    return;
                }
                // Entities logged in before the subscription come without a time; they log in at the current time.
                long loginTimeMs = (entityInfoType == EntitiesInfoProvider.EntityInfoType.loginOfExisting) ? currentEventTime : simulationTimeMs;

                // entity logged in system event
                EventData event = new EventData(loginTimeMs, -109,
                        "SimulationSystem", null, entityRecord, loginTimeMs, localEventId++);
                // Unlike the position and distance updates, a login event is reported to the
                // manager right away, with the queue head time and a zero count, even during a
                // tick.
                events.add(event);
                topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER,
                        new DemServiceData(DemServiceData.DemAction.eventReceived, events.peek().timeMs, 0), id);
            }

            @Override
            public void entityLogout(final EntityRecord entityRecord, final long simulationTimeMs, EntitiesInfoProvider.EntityInfoType entityInfoType) {
                // The logout handling depends on the info type.
                switch (entityInfoType) {
                    // These logouts are kept until the next reset, which queues them as events.
                    case logoutAfterReset:
                        // delivered as logout events at the next reset
                        loggedOutAfterReset.add(entityRecord);
                        break;
                    case regularInfo:
                        // Regular logouts are dropped while the simulation is not running.
                        if (startSimulationTime < 0) {
                            Logger.logWarning("received entity logout when simulation is not running: " + entityRecord.containerName);
                            return;
                        }

                        // entity logged out system event
                        EventData event = new EventData(simulationTimeMs, -108,
                                "SimulationSystem", null, entityRecord, simulationTimeMs, localEventId++);
                        // Queued at the logout's own simulation time.
                        events.add(event);
                        // Reported to the manager immediately, the same way as logins.
                        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER,
                                new DemServiceData(DemServiceData.DemAction.eventReceived, events.peek().timeMs, 0), id);
                        break;
                    // Logouts of this type are rejected with an exception.
                    case loginOfExisting:
                        throw new RuntimeException("Wrong type - loginOfExisting cannot be used for logout");
                }
            }
        });
    }

    /**
     * Registers the position listener, whose callbacks run on the owner's queue.
     */
    private void subscribePostionUpdateListener() {

        dataUpdatesManager.subscribePositions(new PositionUpdateListener() {
            @Override
            public void addEvent(Runnable e) {
                owner.addEvent(e);
            }

            public void newPositionUpdate(final OverallPositionUpdate posUpdate) {
                // Position updates are dropped while the simulation is not running.
                if (startSimulationTime < 0) {
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.println("DEM " + id + " : received position update, but simulation is not running, skip");
                    }
                    return;
                }
                // skip updates not newer than the subscription time
                if (posUpdate.getTimestamp() <= positionUpdateSubscribeTime) {
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.println("DEM " + id + " : received position update with sooner timestamp, received: "
                                + posUpdate.getTimestamp() + ", subscribe time: " + positionUpdateSubscribeTime);
                    }
                    return;
                }

                // The update's timestamp becomes the event time, and the update object itself is
                // the event data.
                EventData event = new EventData(posUpdate.getTimestamp(), -106, "SimulationSystem",
                        null, posUpdate, posUpdate.getTimestamp());

                if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                    System.out.println("DEM " + id + " : received position update ");
                }

                // Queued only; no eventReceived is sent to the manager for position updates.
                events.add(event);
            }
        });
    }

    /**
     * Same pattern for visio position updates, with -105 events and their own filter time.
     */
    private void subscribeVisioPostionUpdateListener() {
        dataUpdatesManager.subscribeVisioPositions(new PositionUpdateListener() {
            @Override
            public void addEvent(Runnable e) {
                owner.addEvent(e);
            }

            public void newPositionUpdate(final OverallPositionUpdate posUpdate) {
                // Dropped while the simulation is not running.
                if (startSimulationTime < 0) {
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.println("DEM " + id + " : received visio position update, but simulation is not running, skip");
                    }
                    return;
                }
                // skip updates not newer than the subscription time
                if (posUpdate.getTimestamp() <= positionVisioUpdateSubscribeTime) {
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.println("DEM " + id + " : received visio position update with sooner timestamp, received: "
                                + posUpdate.getTimestamp() + ", subscribe time: " + positionVisioUpdateSubscribeTime);
                    }
                    return;
                }

                // The timestamp is the event time; the update object is the event data.
                EventData event = new EventData(posUpdate.getTimestamp(), -105, "SimulationSystem",
                        null, posUpdate, posUpdate.getTimestamp());

                if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                    System.out.println("DEM " + id + " : received visio position update ");
                }

                // Queued without notifying the manager.
                events.add(event);
            }
        });
    }

    /**
     * Same pattern for distance updates, producing -104 events.
     */
    private void subscribeDistanceUpdateListener() {
        dataUpdatesManager.subscribeDistances(new DistanceUpdateListener() {
            @Override
            public void addEvent(Runnable e) {
                owner.addEvent(e);
            }

            public void newDistanceUpdate(final OverallDistanceUpdate distUpdate) {
                // Dropped while the simulation is not running.
                if (startSimulationTime < 0) {
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.println("DEM " + id + " : received distance update, but simulation is not running, skip");
                    }
                    return;
                }
                // skip updates not newer than the subscription time
                if (distUpdate.getTimestamp() <= distanceUpdateSubscribeTime) {
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.println("DEM " + id + " : received distance update with sooner timestamp, received: "
                                + distUpdate.getTimestamp() + ", subscribe time: " + distanceUpdateSubscribeTime);
                    }
                    return;
                }

                // Event time and payload come from the distance update.
                EventData event = new EventData(distUpdate.getTimestamp(), -104, "SimulationSystem",
                        null, distUpdate, distUpdate.getTimestamp());

                if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                    System.out.println("DEM " + id + " : received distance update ");
                }

                // Queued without notifying the manager.
                events.add(event);
            }
        });
    }

    /**
     * Same pattern for visio distance updates, producing -103 events.
     */
    private void subscribeDistanceVisioUpdateListener() {
        dataUpdatesManager.subscribeVisioDistances(new DistanceUpdateListener() {
            @Override
            public void addEvent(Runnable e) {
                owner.addEvent(e);
            }

            public void newDistanceUpdate(final OverallDistanceUpdate distUpdate) {
                // Dropped while the simulation is not running.
                if (startSimulationTime < 0) {
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.println("DEM " + id + " : received visio distance update, but simulation is not running, skip");
                    }
                    return;
                }
                // skip updates not newer than the subscription time
                if (distUpdate.getTimestamp() <= distanceVisioUpdateSubscribeTime) {
                    if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                        System.out.println("DEM " + id + " : received visio distance update with sooner timestamp, received: "
                                + distUpdate.getTimestamp() + ", subscribe time: " + distanceVisioUpdateSubscribeTime);
                    }
                    return;
                }

                // Event time and payload come from the visio distance update.
                EventData event = new EventData(distUpdate.getTimestamp(), -103, "SimulationSystem",
                        null, distUpdate, distUpdate.getTimestamp());

                if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                    System.out.println("DEM " + id + " : received visio distance update ");
                }

                // Queued without notifying the manager.
                events.add(event);
            }
        });
    }

    /**
     * One handler per joined group. It filters, tags, converts and postpones group events, then
     * queues them and counts or reports them like direct events.
     */
    private class GroupTopicsHandler implements TopicsHandler {
        private final String groupId;
        /**
         * The time of the join; events stamped with this same time are ignored.
         */
        private final long creationTime;

        /**
         * Built by joinGroup with the current time as the join time.
         */
        public GroupTopicsHandler(String groupId, long creationTime) {
            this.groupId = groupId;
            this.creationTime = creationTime;
        }

        @Override
        public void addEvent(Runnable e) {
            // Group events are handled on the owner's queue.
            owner.addEvent(e);
        }

        public void handleIncomingTopic(String topic, Object content, String reason) {
            // Content that is not an event is logged as severe and ignored.
            if (!(content instanceof EventData)) {
                Logger.logSevere("received wrong type of topic: " + (content == null ? "null" : content.getClass().toString()));
                return;
            }
            // A clone is taken because group, type and time are changed below, and the received
            // object is not altered.
            final EventData event = ((EventData) content).clone();

            // System event types are not accepted from groups.
            if (event.eventType < -100) {
                Logger.logSevere("received wrong event type of event: " + event.eventType);
                return;
            }
            // events created at the join time are ignored
            if (creationTime == event.creationTimeMs) {
                // Events stamped with the join time are dropped, so events of the tick in which
                // the join happened are not received.
                if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                    System.out.println("DEM " + id + " : received group topic at creation time: " + creationTime
                            + ", group : " + groupId
                            + ", from: " + event.sender + ", localId: " + event.localEventId + ", processing event tick: " + processingEventTick
                            + ", event received in process: " + eventsReceivedInProcess);
                }
                return;
            }

            // group already disjoined
            if (!groups.containsKey(groupId)) {
                if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                    System.out.println("DEM " + id + " : received group event after disjoin"
                            + ", group:" + groupId);
                }
                return;
            }

            // The group tag lets disjoinGroup purge these events from the queue later.
            event.group = groupId;
            // Conversion is applied to the clone directly; there is no second copy here.
            if (receiversEventTypeConversionTable != null && receiversEventTypeConversionTable.containsKey(event.eventType)) {
                event.setReceiverEventType(receiversEventTypeConversionTable.get(event.eventType));
            }
            // Logged after conversion but before postponement, so loggers see the original time.
            sendLog(DistributedEventsLogger.EventLoggerQuantity.nonsystemOnly, DistributedEventsLogger.EventLoggerType.eventReceived, event);

            // Only positive types are postponed here, and the later of postponedAll and the type's
            // own time is used.
            if (event.eventType > 0) {
                // The lookup uses the converted type.
                Long typePostponeTime = postponedEventTypes.get(event.eventType);
                long postponeTime = postponedAll;
                // Example: postponedAll 300 and type time 350 give 350; if the event time is 400,
                // it stays at 400.
                if (typePostponeTime != null && typePostponeTime > postponeTime) {
                    postponeTime = typePostponeTime;
                }
                if (postponeTime > event.timeMs) {
                    event.timeMs = postponeTime;
                }
            }
            // Queued even if its time is already past; the manager learns the head time through
            // the report or the count.
            events.add(event);

            // A later creation time starts a new counting window, discarding the counts of every
            // group.
            if (lastReceivedGroupEventTime < event.creationTimeMs) {
                if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                    System.out.println("DEM " + id + " : clear groupEventsReceived, last: " + lastReceivedGroupEventTime
                            + ", current: " + event.creationTimeMs);
                }
                groupEventsReceived.clear();
                lastReceivedGroupEventTime = event.creationTimeMs;
            }

            // count of received group events, reported on disjoin
            Integer count = groupEventsReceived.get(groupId);
            // First event of this group in the window.
            if (count == null) count = 0;
            // This counter is what disjoinGroup reports for the group.
            groupEventsReceived.put(groupId, count + 1);

            if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                System.out.println("DEM " + id + " : received group topic, group : " + groupId
                        + ", from: " + event.sender + ", localId: " + event.localEventId + ", processing event tick: " + processingEventTick
                        + ", event received in process: " + eventsReceivedInProcess + ", received count: " + (count + 1));
            }

            // During a tick the event is counted for the tick report.
            if (processingEventTick){
                eventsReceivedInProcess++;
            } else {
                if (DEBUG && id.startsWith(DEBUG_PREFIX)) {
                    System.out.println("DEM " + id + " : send group event received");
                }
                // Outside a tick, the manager is told the queue head time at once, with a zero
                // count.
                topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_EVENT_MANAGER,
                        new DemServiceData(DemServiceData.DemAction.eventReceived, events.peek().timeMs, 0), id);
            }
        }
    }
}
