package cyvobex.simulation.timemanager;

import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_DEM_DATA_PREFIX;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_DEM_SYSTEM_PREFIX;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_EVENT_MANAGER;

import aglobe.service.topics.TopicsHandler;
import aglobe.util.Logger;

import cyvobex.simulation.global.Constants.RequestedQueuedSynchronousSimulationAction;
import cyvobex.simulation.global.CoordinatedDataExchangeConstants;
import cyvobex.simulation.timemanager.events.DemServiceData;
import cyvobex.simulation.timemanager.events.DemServiceData.DemAction;
import cyvobex.simulation.timemanager.events.EventData;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.AtomicDataListener;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.CoordinatedDataConsumer;
import cyvobex.simulation.utils.coordinateddataexchange.consumer.SubscribeListener;
import cyvobex.simulation.utils.coordinatedmultidataexchange.consumer.AtomicMultiDataListener;
import cyvobex.simulation.utils.coordinatedmultidataexchange.consumer.CoordinatedMultiDataConsumer;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Event manager of all the distributed events managers (DEM). It logs them in, hands out the init, start, reset
 * and end of scenario events and the time tick events, and runs the event ticks: at an event tick only the DEMs
 * whose next event is due are asked to process their events, and the next event tick is the earliest next event
 * they report back.
 * <p/>
 * Everything runs on the queue of the time manager agent under its timeUpdateLock. The agent's next event tick is
 * changed only where no simulation step is scheduled: at the end of a time tick, an init, a start or an event tick.
 */
final class TimeManagerEvents {

    private static final String SYSTEM_SENDER = "SimulationSystem";

    private final TimeManagerAgent owner;
    private TopicsHandler eventManagerHandler;
    private CoordinatedDataConsumer cdcTime;
    private CoordinatedDataConsumer cdcReset;
    private CoordinatedDataConsumer cdcEndOfScenario;
    private CoordinatedMultiDataConsumer cmdcLoggers;

    /**
     * Iteration follows login order, so messages go to the DEMs in that order.
     */
    private final LinkedHashMap<String, DemRecord> dems = new LinkedHashMap<String, DemRecord>();
    /**
     * Registrations of the events loggers, sent to every DEM that logs in.
     */
    private final LinkedList<Object> loggers = new LinkedList<Object>();
    /**
     * The DEMs whose start reply has not arrived yet.
     */
    private final HashSet<DemRecord> waitingForStart = new HashSet<DemRecord>();
    /**
     * The DEMs whose eventProcessed reply for the current event tick has not arrived yet.
     */
    private final HashSet<DemRecord> waitingForEventTick = new HashSet<DemRecord>();
    private boolean initInProgress = false;
    private boolean startInProgress = false;
    private boolean eventTickInProgress = false;
    /**
     * Start time of the running simulation, -1 while no simulation runs.
     */
    private long startTime = -1L;
    private boolean visioTick = false;

    /**
     * A DEM goes from logged to init to running; a logout moves it to loggingOut from any state.
     */
    private enum DemState {
        logged, init, running, loggingOut
    }

    /**
     * The state of one DEM as known to the event manager.
     */
    private static class DemRecord {
        private final String id;
        private DemState state = DemState.logged;
        /**
         * Time of the earliest event of the DEM, Long.MAX_VALUE if it has none.
         */
        private long nextEventTime = Long.MAX_VALUE;
        /**
         * The login actions of its subscriptions.
         */
        private final EnumSet<DemAction> subscriptions = EnumSet.noneOf(DemAction.class);

        private DemRecord(String id) {
            this.id = id;
        }
    }

    TimeManagerEvents(TimeManagerAgent owner) {
        this.owner = owner;
    }

    void init() {
        eventManagerHandler = new TopicsHandler() {

            public void handleIncomingTopic(String topic, Object content, String reason) {
                // All the state of this class is read and changed under timeUpdateLock.
                owner.timeUpdateLock.lock();
                try {
                    processServiceData(reason, (DemServiceData) content);
                } finally {
                    owner.timeUpdateLock.unlock();
                }
            }

            public void addEvent(Runnable e) {
                owner.addEvent(e);
            }
        };
        owner.topicsShell.subscribeHandlerAsync(TOPIC_EVENT_MANAGER, eventManagerHandler);

        SubscribeListener subscribed = new SubscribeListener() {

            public void subscribtionCompleted() {
            }
        };
        // the visio flag of the time ticks selects the DEMs waiting for visio updates
        cdcTime = new CoordinatedDataConsumer(owner, CoordinatedDataExchangeConstants.SYNCHRONIZED_TIME, new AtomicDataListener() {

            public void incomingDataProcessedAtomically(Object data, String text) {
                // Set again by each synchronized time tick; text that is not "true" (ignoring
                // case) gives false.
                visioTick = Boolean.parseBoolean(text);
            }
        }, subscribed);
        cdcReset = new CoordinatedDataConsumer(owner, CoordinatedDataExchangeConstants.SIMULATION_RESET, new AtomicDataListener() {

            public void incomingDataProcessedAtomically(Object data, String text) {
                clearSimulation(DemAction.resetSimulation);
            }
        }, subscribed);
        cdcEndOfScenario = new CoordinatedDataConsumer(owner, CoordinatedDataExchangeConstants.SIMULATION_END_OF_SCENARIO, new AtomicDataListener() {

            public void incomingDataProcessedAtomically(Object data, String text) {
                clearSimulation(DemAction.endOfScenario);
            }
        }, subscribed);
        cmdcLoggers = new CoordinatedMultiDataConsumer(owner, CoordinatedDataExchangeConstants.EVENTS_LOGGER_CHANGES, new AtomicMultiDataListener() {

            public void incomingDataProcessedAtomically(Object object) {
                owner.timeUpdateLock.lock();
                try {
                    loggers.add(object);
                } finally {
                    owner.timeUpdateLock.unlock();
                }
            }
        });
    }

    void finish() {
        owner.topicsShell.unsubscribeHandler(TOPIC_EVENT_MANAGER, eventManagerHandler);
        cdcTime.dispose();
        cdcReset.dispose();
        cdcEndOfScenario.dispose();
        cmdcLoggers.dispose();
    }

    private void processServiceData(String id, DemServiceData data) {
        DemRecord dem = dems.get(id);
        // Only a login is accepted from an id that has no record.
        if (dem == null && data.action != DemAction.login) {
            Logger.logWarning("Unknown distributed events manager: " + id + ", action: " + data.action);
            return;
        }
        switch (data.action) {
            case login:
                // A DEM that is logging out may log in again. Its new record replaces the old one,
                // and the queued logout then finds the new state and keeps it.
                if (dem != null && dem.state != DemState.loggingOut) {
                    Logger.logWarning("Distributed events manager already logged: " + id);
                    return;
                }
                dem = new DemRecord(id);
                dems.put(id, dem);
                // The logger registrations go out before the logged reply.
                for (Object logger : loggers) {
                    owner.topicsShell.sendTopic(TOPIC_DEM_SYSTEM_PREFIX + id, logger);
                }
                owner.topicsShell.sendTopic(TOPIC_DEM_SYSTEM_PREFIX + id, new DemServiceData(DemAction.logged, startTime, 0));
                // Asks for an init event so the new DEM gets initialised.
                owner.initEventRequested = true;
                break;
            case initCompleted:
                // An initCompleted from a DEM that is not in init is ignored.
                if (dem.state == DemState.init) {
                    dem.state = DemState.running;
                    checkInitProcessed();
                }
                break;
            case startSimulationProcessed:
                // remove is true only for an awaited DEM, so a repeated or late reply changes
                // nothing.
                if (waitingForStart.remove(dem)) {
                    // This guarantees every started DEM an event tick at the start time at the
                    // latest.
                    dem.nextEventTime = Math.min(dem.nextEventTime, startTime);
                    checkStartProcessed();
                }
                break;
            case eventReceived:
                // A received event can only bring the next event earlier.
                dem.nextEventTime = Math.min(dem.nextEventTime, data.nextEventTime);
                break;
            case eventProcessed:
                // After processing, the DEM reports its new earliest event, so the value is
                // replaced rather than lowered.
                dem.nextEventTime = data.nextEventTime;
                if (waitingForEventTick.remove(dem)) {
                    checkEventTickProcessed();
                }
                break;
            case joinGroup:
                owner.topicsShell.sendTopic(TOPIC_DEM_SYSTEM_PREFIX + id, new DemServiceData(DemAction.groupJoined));
                break;
            case disjoinGroup:
                break;
            case logout:
                dem.state = DemState.loggingOut;
                if (waitingForStart.remove(dem)) {
                    checkStartProcessed();
                }
                if (waitingForEventTick.remove(dem)) {
                    checkEventTickProcessed();
                }
                // The DEM is no longer in the init state, so an init waiting only for it ends
                // here.
                checkInitProcessed();
                owner.applyQueuedSynchronousAction(RequestedQueuedSynchronousSimulationAction.rsaDemLogout, id);
                break;
            case timeTickLogin:
            case entitiesInfoLogin:
            case positionUpdateLogin:
            case positionVisioUpdateLogin:
            case distanceUpdateLogin:
            case distanceVisioUpdateLogin:
                dem.subscriptions.add(data.action);
                break;
            case timeTickLogout:
            case entitiesInfoLogout:
            case positionUpdateLogout:
            case positionVisioUpdateLogout:
            case distanceUpdateLogout:
            case distanceVisioUpdateLogout:
                // This maps an xxxLogout action to its xxxLogin constant by name, so every such
                // pair must keep matching names. A missing Login constant makes valueOf throw
                // IllegalArgumentException.
                dem.subscriptions.remove(DemAction.valueOf(data.action.name().replace("Logout", "Login")));
                break;
            default:
                Logger.logWarning("Unexpected action of distributed events manager " + id + ": " + data.action);
        }
    }

    /**
     * Sends the init event to the DEMs logged in since the last init.
     */
    void processInitEvent(long currentSimulationTime) {
        initInProgress = true;
        for (DemRecord dem : dems.values()) {
            if (dem.state == DemState.logged) {
                dem.state = DemState.init;
                owner.topicsShell.sendTopic(TOPIC_DEM_DATA_PREFIX + dem.id,
                        new EventData(currentSimulationTime, -120, SYSTEM_SENDER, null, null, currentSimulationTime));
            }
        }
        // With no DEM in init, the init ends at once.
        checkInitProcessed();
    }

    /**
     * The init ends when no DEM processes its init event; a DEM logged in meanwhile asks for the next one.
     */
    private void checkInitProcessed() {
        if (!initInProgress) {
            return;
        }
        for (DemRecord dem : dems.values()) {
            if (dem.state == DemState.init) {
                return;
            }
        }
        initInProgress = false;
        owner.initEventRequested = false;
        for (DemRecord dem : dems.values()) {
            // DEMs that logged in while the init ran are still logged and ask for another init.
            owner.initEventRequested |= (dem.state == DemState.logged);
        }
        owner.nextEventTick = getNextEventTime();
        owner.eventTickComputed = true;
        owner.makeNextSimulationTick();
    }

    /**
     * Tells every DEM about the start; the start is processed when all of them have queued the start event.
     */
    void startSimulation(long startTimeMs) {
        startTime = startTimeMs;
        waitingForStart.clear();
        for (DemRecord dem : dems.values()) {
            if (dem.state != DemState.loggingOut) {
                waitingForStart.add(dem);
                owner.topicsShell.sendTopic(TOPIC_DEM_SYSTEM_PREFIX + dem.id, new DemServiceData(DemAction.startSimulation, startTimeMs, 0));
            }
        }
        startInProgress = true;
        // With no DEM to wait for, the start is processed at once.
        checkStartProcessed();
    }

    private void checkStartProcessed() {
        if (!startInProgress || !waitingForStart.isEmpty()) {
            return;
        }
        startInProgress = false;
        owner.nextEventTick = getNextEventTime();
        // During an init, checkInitProcessed sets this flag when the init ends.
        if (!initInProgress) {
            owner.eventTickComputed = true;
        }
        owner.startSimulationProcessedByEvents = true;
        owner.startSimulationProcessed();
    }

    /**
     * Called when all the consumers processed a time tick. The time tick events are prepared by a queued action.
     */
    void processTimeTick() {
        // reports of received events that came after the last event tick are taken in here
        owner.nextEventTick = getNextEventTime();
        // Time tick events are sent only while a simulation runs.
        if (startTime < 0) {
            return;
        }
        for (DemRecord dem : dems.values()) {
            if (dem.state == DemState.running && isTimeTickBased(dem)) {
                // One queued action serves every time tick based DEM, so a single match is enough.
                owner.applyQueuedSynchronousAction(RequestedQueuedSynchronousSimulationAction.rsaDemPrepareEventBasedOnTimeTick, null);
                return;
            }
        }
    }

    /**
     * True if the DEM has an event at every (visio) time tick: a time tick event or a data update.
     */
    private boolean isTimeTickBased(DemRecord dem) {
        EnumSet<DemAction> s = dem.subscriptions;
        return s.contains(DemAction.timeTickLogin) || s.contains(DemAction.positionUpdateLogin)
                || s.contains(DemAction.distanceUpdateLogin) || (visioTick && (s.contains(DemAction.positionVisioUpdateLogin)
                || s.contains(DemAction.distanceVisioUpdateLogin)));
    }

    /**
     * Sends the time tick events and schedules an event tick at the time tick for the DEMs with time tick events
     * or data updates; the DEMs do not report these events.
     */
    void queuedActionRsaDemPrepareEventBasedOnTimeTick() {
        long time = owner.lastSimulationTickTime;
        for (DemRecord dem : dems.values()) {
            if (dem.state == DemState.running && isTimeTickBased(dem)) {
                if (dem.subscriptions.contains(DemAction.timeTickLogin)) {
                    owner.topicsShell.sendTopic(TOPIC_DEM_DATA_PREFIX + dem.id, new EventData(time, -110, SYSTEM_SENDER, null, null, time));
                }
                // This makes the event tick at this time include the DEM through the nextEventTime
                // <= time test.
                dem.nextEventTime = Math.min(dem.nextEventTime, time);
            }
        }
        owner.nextEventTick = getNextEventTime();
        owner.synchronousActionProcessed(false);
    }

    /**
     * Asks the DEMs whose next event is at the event tick to process their events. A DEM whose next event is
     * already past (an entity info queued at the time of an earlier tick) is asked for the time of that event.
     */
    void queuedActionRsaDemProcessEvent() {
        long time = owner.lastSimulationTickTime;
        waitingForEventTick.clear();
        for (DemRecord dem : dems.values()) {
            // Past events are included too; the DEM is sent the time of its own next event, not
            // the tick time.
            if (dem.state == DemState.running && dem.nextEventTime <= time) {
                waitingForEventTick.add(dem);
                owner.topicsShell.sendTopic(TOPIC_DEM_DATA_PREFIX + dem.id, Long.valueOf(dem.nextEventTime));
            }
        }
        eventTickInProgress = true;
        // An event tick with no due DEM completes at once.
        checkEventTickProcessed();
    }

    private void checkEventTickProcessed() {
        if (!eventTickInProgress || !waitingForEventTick.isEmpty()) {
            return;
        }
        eventTickInProgress = false;
        owner.nextEventTick = getNextEventTime();
        owner.eventTickComputed = true;
        owner.synchronousActionProcessed(false);
    }

    void queuedActionRsaDemLogout(String id) {
        // a DEM logged in again under the same id is kept
        if (dems.get(id).state == DemState.loggingOut) {
            dems.remove(id);
        }
        owner.synchronousActionProcessed(false);
    }

    /**
     * Sends the reset or end of scenario to the DEMs. They process it at once and report no further event. A
     * pending event tick then finds no DEM to process it.
     */
    private void clearSimulation(DemAction action) {
        owner.timeUpdateLock.lock();
        try {
            // A start time of -1 stops the time tick events and is what newly logged DEMs are
            // told.
            startTime = -1L;
            for (DemRecord dem : dems.values()) {
                if (dem.state == DemState.running) {
                    // These DEMs drop out of the next event time until they report new events.
                    dem.nextEventTime = Long.MAX_VALUE;
                    owner.topicsShell.sendTopic(TOPIC_DEM_SYSTEM_PREFIX + dem.id, new DemServiceData(action));
                }
            }
        } finally {
            owner.timeUpdateLock.unlock();
        }
    }

    /**
     * The time of the next event tick: the earliest next event, but not before the last tick.
     */
    private long getNextEventTime() {
        long next = Long.MAX_VALUE;
        for (DemRecord dem : dems.values()) {
            if (dem.state == DemState.running && dem.nextEventTime < next) {
                next = dem.nextEventTime;
            }
        }
        // Running DEMs with no events leave Long.MAX_VALUE. A next event already in the past is
        // raised to the last tick; for example, a next event at 90 with the last tick at 100 gives
        // 100.
        return Math.max(next, owner.lastSimulationTickTime);
    }
}
