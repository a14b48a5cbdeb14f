/*
 * Runs the simulation clock and serializes the actions that must happen between ticks.
 * Configuration from the configurator reaches each subscribed component in five coordinated
 * phases. Start, plan, replay, reset and end requests pass through a system clear, then a visio
 * clear, then a start, reset or end step. Exclusive actions (one at a time) and queued actions
 * (first in, first out) start only while no tick is in process, and the clock is paused meanwhile.
 * makeNextSimulationTick requests a step, and updateTime turns the reached time into a tick. The
 * tick's completion calls checkSynchronousActions, which starts a pending action or requests the
 * next step.
 */
package cyvobex.simulation.timemanager;

import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_AGENT_INIT_COMPLETED;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_CHANGE_EVENT_LOG_PROCESSED;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_CONFIGURATION_ASYNC_PREFIX;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_CONFIGURATION_COMPLETED_ASYNC;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_CONFIGURATION_PROCESSED_ASYNC;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_DATA_UPDATES_SUBSCRIPTIONS_PROCESSED;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_EDITING_PAUSE;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_RESENT_SIMULATION_STATUS;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_SIMULATION_ACTION;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_SIMULATION_PAUSE_STATUS_CHANGED;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_SIMULATION_SPEED_CHANGED;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_SIMULATION_TIME_UPDATE;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_SIMULATION_TIME_UPDATE_REQUEST;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_ASYNC;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_SYNC;

import aglobe.container.AgentContainer;
import aglobe.container.agent.Agent;
import aglobe.ontology.AgentInfo;
import aglobe.ontology.Command;
import aglobe.ontology.Message;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;
import aglobe.util.AglobeXMLtools;
import aglobe.util.ExceptionPrinter;
import aglobe.util.Logger;

import cyvobex.simulation.global.ClientServerTopicConstants;
import cyvobex.simulation.global.Constants.RequestedAsynchronousSimulationAction;
import cyvobex.simulation.global.Constants.RequestedExclusiveSynchronousSimulationAction;
import cyvobex.simulation.global.Constants.RequestedQueuedSynchronousSimulationAction;
import cyvobex.simulation.global.Constants.SimulationClearType;
import cyvobex.simulation.global.Constants.SimulationStartAction;
import cyvobex.simulation.global.CoordinatedDataExchangeConstants;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.global.ServerServerTopicConstants.ConfigurationRequest;
import cyvobex.simulation.ontology.Configuration;
import cyvobex.simulation.utils.coordinateddataexchange.provider.CoordinatedDataProvider;
import cyvobex.simulation.utils.coordinateddataexchange.provider.ProcessedCDEListener;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingUtilities;

/**
 * Time manager agent waits for start sending time in millis in regular intervals.
 */
public final class TimeManagerAgent extends Agent {

    /**
     * Guards the console tracing of actions and configuration phases; DEBUG_TIME_TICK below guards
     * the far more frequent per-tick tracing.
     */
    private boolean DEBUG = false;
    private boolean DEBUG_TIME_TICK = false;
    private static final long serialVersionUID = 207046101720510579l;
    /**
     * Default delay in seconds before the scenario is started by the autostart timertask.
     */
    public static final int DEFAULT_AUTOSTART_VALUE = 5;
    /**
     * Current phase of a configuration distribution, shared by every subscriber.
     * distributeConfiguration reads it to pick which provider to dispatch on, and
     * configurationDataProcessed advances it once the awaited answers are in.
     */
    private ConfigurationState configState;
    /**
     * Topics service.
     */
    TopicsService.Shell topicsShell;
    /**
     * Per-agent topic built in init from the address id. The configurator sends the configuration
     * here, and the same string is passed as the reason on subscribe, unsubscribe and
     * configuration-processed topics.
     */
    private String configurationReturnTopic;
    /**
     * Reference to Gui.
     */
    public TimeManagerGUI gui;

    /**
     * Stays null until a configuration arrives on configurationReturnTopic. Speed changes, GUI
     * time display, start time and reset all dereference it, so they must only run after the first
     * configuration is in.
     */
    Configuration configuration;
    private TimeManagerThread updateThread;
    private TimeManagerEvents tmEvents;
    /**
     * Whole simulation seconds last reported by updateTimeInGui. Its -1 start value differs from
     * any non-negative second, so the first tick is always reported.
     */
    private long lastSimulationTimeUpdate1Second = -1;
    /**
     * Pause requested by the user or by an asynchronous action. It is one of three pause sources
     * that isSimulationPaused combines.
     */
    private boolean simulationPaused = false;
    /**
     * True while a synchronous action is being processed, so the clock stays stopped until
     * synchronousActionProcessed lifts it.
     */
    private boolean actionPaused = false;
    /**
     * Senders, identified by topic reason, that asked for an editing pause. The clock stays paused
     * while any remain, and a sender asking twice is counted once.
     */
    private HashSet<String> editingPause = new HashSet<String>();
    /**
     * The start action in progress or in effect; null after reset or end of scenario. After the
     * visio clear, null sends the chain to reset or end of scenario, and non-null sends it to a
     * start dispatch.
     */
    private SimulationStartAction simulationStatus = null;
    /**
     * Set just before the system clear is dispatched and cleared when the visio clear finishes.
     * Both clear listeners treat null as an error and stop the chain.
     */
    private SimulationClearType clearActionType = null;
    /**
     * True from the dispatch of a regular tick on cdpTime until all its consumers report back.
     * While it is set, checkSynchronousActions neither starts an action nor requests the next
     * step.
     */
    private boolean processingTimeTick = false;
    /**
     * Gate for the first wait in updateTime. It is set false when a tick or initial tick is taken,
     * and true only by checkSynchronousActions once nothing is running or pending.
     */
    private boolean allowToProcessNextTimeTick = true;
    /**
     * Whether nextTickTime has already been advanced past the last regular tick. It prevents
     * adding tickTimeStep twice when an event tick comes first.
     */
    private boolean timeTickComputed = false;
    /**
     * Time of the last regular or event tick, used for the GUI and once-per-second reporting.
     */
    long lastSimulationTickTime = -1;
    /**
     * Text form of the last regular tick, returned to time-update requests. Event ticks do not
     * change it, and it reads "0" before any tick.
     */
    private String lastTickTimeInString = "0";
    /**
     * Next regular tick time. A negative value means no initial tick has been made, and
     * makeNextSimulationTick then does nothing.
     */
    private long nextTickTime = -1;
    /**
     * Simulation milliseconds between regular ticks, taken from the configuration and scaled down
     * by updateSimulationSpeed for slow speeds.
     */
    private long tickTimeStep = 0;

    /**
     * When set, the next reached time goes to tmEvents.processInitEvent instead of producing a
     * tick.
     */
    boolean initEventRequested = false;

    /**
     * Time of the next event tick. Long.MAX_VALUE means none, so the regular tick always wins the
     * minimum in makeNextSimulationTick.
     */
    long nextEventTick = Long.MAX_VALUE;
    /**
     * Cleared while an event or init event is being handled. makeNextSimulationTick requests no
     * step until it is true again.
     */
    boolean eventTickComputed = true;

    /**
     * True between requesting a step from the thread and updateTime taking it, so at most one step
     * is outstanding at a time.
     */
    private boolean simulationTickScheduled = false;
    /**
     * Asks makeNextSimulationTick to jump straight to initialTickTimeValue with a forced step,
     * instead of advancing by tickTimeStep. It is set after configuration completes (value 0 or
     * wall-clock time) and after a start (the start time).
     */
    boolean makeInitialTickTime = false;
    long initialTickTimeValue = 0;
    /**
     * Set when a forced step is requested. Until a forced call arrives, checkForcedTickExit makes
     * updateTime discard every non-forced call, so a stale step cannot overtake the jump.
     */
    boolean forcedTickExpected = false;
    /**
     * Critical section protection.
     */
    ReentrantLock timeUpdateLock = new ReentrantLock();
    /**
     * updateTime waits here while paused or while the previous tick is unfinished. Every change to
     * the pause state or the tick gate signals all waiters, so they recheck their loop conditions.
     */
    private Condition timeUpdateBlocker = timeUpdateLock.newCondition();

    /**
     * Carries each regular tick to its consumers. Its listener is where a finished tick re-enters
     * the action scheduling.
     */
    private CoordinatedDataProvider cdpTime;

    /**
     * The start, clear, reset and end providers form one chain: system clear, then visio clear,
     * then either start, or reset or end of scenario. Each step is dispatched from the previous
     * step's listener.
     */
    private CoordinatedDataProvider cdpStart;

    private CoordinatedDataProvider cdpSystemClear;

    private CoordinatedDataProvider cdpVisioClear;

    private CoordinatedDataProvider cdpReset;

    private CoordinatedDataProvider cdpEndOfScenario;

    /**
     * Configuration subscribers keyed by the reason of their subscribe topic. Insertion order is
     * kept, so every phase is dispatched to subscribers in the order they subscribed.
     */
    private LinkedHashMap<String, ConfigurationSubscriber> configSubscribers = new LinkedHashMap<String, ConfigurationSubscriber>();
    /**
     * Subscribers whose answer to the current phase of a configuration load or request is awaited.
     */
    private HashSet<ConfigurationSubscriber> waitForConfigSubscribers = new HashSet<ConfigurationSubscriber>();
    /**
     * The single pending or running exclusive action. It stays set until
     * synchronousActionProcessed, and a second request meanwhile is rejected with a warning.
     */
    private RequestedExclusiveSynchronousSimulationAction reqExclusiveSynchronousAction = null;
    private boolean processingExclusiveSynchronousAction = false;
    private boolean processingQueuedSynchronousSimulationAction = false;
    /**
     * Queued actions and their parameters are two parallel lists. They are always added and polled
     * together, so position n of one belongs to position n of the other.
     */
    private LinkedList<RequestedQueuedSynchronousSimulationAction> reqQueuedSynchronousActions
            = new LinkedList<RequestedQueuedSynchronousSimulationAction>();
    private LinkedList<String> parametersOfReqQueuedSynchronousActions = new LinkedList<String>();
    /**
     * Start time of the current run; -1 means getStartTime computes it afresh. Reset and end of
     * scenario put it back to -1.
     */
    private long startTime = -1;
    /**
     * Copy of the last computed start time, so a replay starts at the same simulation time as the
     * run it replays.
     */
    private long replayTime = -1;
    /**
     * Starting completes only when both the start provider's consumers and the events side have
     * reported; each report sets its flag and calls startSimulationProcessed.
     */
    private boolean startSimulationProcessedByCdc = false;
    boolean startSimulationProcessedByEvents = false;
    /**
     * If specified in container properties, the scenario is started with a timertask after showing GUI.
     */
    boolean autostart = false;
    /**
     * Plan-phase counterpart of autostart. It is only honoured when autostart was not enabled, and
     * it does not turn on autocycle.
     */
    boolean autostartPlan = false;
    /**
     * Delay in seconds for autostart, autostartplan and autocycle. It is multiplied by 1000 when
     * scheduled on the container timer.
     */
    private int autostartValue = DEFAULT_AUTOSTART_VALUE;
    /**
     * If specified in container properties, the scenario loop is played.
     */
    boolean autocycle = false;
    /**
     * Timertask in started when autostart is set.
     */
    private TimerTask autostartTimerTask = null;
    /**
     * Pending plan-phase autostart. Its run acts only while this field still refers to it.
     */
    private TimerTask autostartPlanTimerTask = null;
    /**
     * Set first thing in finish; updateTime checks it after each wait and returns instead of
     * dispatching further ticks.
     */
    private boolean finished = false;
    /**
     * What processEndOfScenario does after a reset or end of scenario, read from the endofscenario
     * container property.
     */
    private EndOfScenario endOfScenario = EndOfScenario.OFF;

    /**
     * OFF does nothing, MSG logs the result, QUIT requests kill-all, and BOTH logs and then kills.
     */
    private enum EndOfScenario {
        OFF,
        MSG,
        QUIT,
        BOTH
    }
    /**
     * Formats UTC display times in English medium date-time style, independent of the host's
     * locale and zone.
     */
    private DateFormat dateFormat;
    /**
     * Raised by a repeating scheduled event and passed as text with the next regular tick, then
     * lowered. A consumer can thus tell which ticks follow at least one period of that event.
     */
    private Boolean visioTick;
    private TimerTask visioTickTask;

    {
        // Instance initializer: it runs before the constructor body, so the formatter and visio
        // fields are ready before init is called.
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        visioTick = Boolean.FALSE;
        visioTickTask = null;
    }

    /**
     * Constructor.
     */
    public TimeManagerAgent() {
    }

    /**
     * Reads container properties, obtains the topics service, builds the GUI and the providers,
     * then subscribes the topic handlers. The configuration subscription is sent near the end,
     * after every handler is in place, followed by the init-completed announcement. A bad
     * endofscenario value or a missing topics service stops the agent before anything is
     * subscribed.
     */
    public void init(AgentInfo ai, int initState) {
        setThreadPersistence(true);
        // Math.min caps the priority at the platform maximum, so it is 6 with the usual maximum of
        // 10.
        Thread.currentThread().setPriority(Math.min(6, Thread.MAX_PRIORITY));

        String val;
        // A positive autostart value turns on both autostart and autocycle. For example,
        // autostart=3 starts the scenario 3 s after configuration completes and again 3 s after
        // each end of scenario. Zero or negative enables neither. Unparsable text falls back to
        // the default delay of 5 without enabling anything.
        if ((val = getContainer().getProperty("autostart")) != null) {
            try {
                autostartValue = Integer.valueOf(val);
                if (autostartValue > 0) {
                    autostart = true;
                    autocycle = true;
                }
            } catch (NumberFormatException ex) {
                logWarning("Wrong format of autostart attribute: " + val);
                autostartValue = DEFAULT_AUTOSTART_VALUE;
            }
        }
        // autostartplan is only read when autostart is off. An autostart of 0 leaves autostart
        // off, so autostartplan is still read then.
        if ((val = getContainer().getProperty("autostartplan")) != null) {
            if (!autostart) {
                try {
                    autostartValue = Integer.valueOf(val);
                    if (autostartValue > 0) {
                        autostartPlan = true;
                    }
                } catch (NumberFormatException ex) {
                    logWarning("Wrong format of autostartplan attribute: " + val);
                    autostartValue = DEFAULT_AUTOSTART_VALUE;
                }
            } else {
                logWarning("You cannot set both autostart and autostartplan values!");
            }
        }

        // Upper-cased before lookup, so "both" and "Both" both select BOTH. Any name outside the
        // enum stops the agent.
        if ((val = getContainer().getProperty("endofscenario")) != null) {
            try {
                endOfScenario = EndOfScenario.valueOf(val.toUpperCase());
            } catch (IllegalArgumentException ex) {
                logSevere("Wrong format of endofscenario attribute: " + val);
                stop();
                return;
            }
        }

        topicsShell = (TopicsService.Shell) getContainer().getServiceManager().getService(this, "topics");
        if (topicsShell == null) {
            logSevere("Agent can run only on the topics enabled conatiner.");
            stop();
            return;
        }
        // invokeAndWait makes gui assigned, or left null on failure, before init continues. Every
        // later GUI use checks it for null, which also covers the nogui property.
        if (getContainer().getProperty("nogui") == null) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            gui = new TimeManagerGUI(TimeManagerAgent.this);
                        } catch (Exception ex) {
                            logWarning("Cannot create GUI due to: " + ex);
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Runs once every consumer has processed a tick. It clears the tick-in-process flag, lets
        // the events side handle the tick, and then lets checkSynchronousActions start a waiting
        // action or request the next step.
        cdpTime = new CoordinatedDataProvider(this, true, CoordinatedDataExchangeConstants.SYNCHRONIZED_TIME, new ProcessedCDEListener() {

            @Override
            public void dataProcessed(boolean successfullProccesed) {
                timeUpdateLock.lock();
                try {
                    if (DEBUG_TIME_TICK) {
                        System.out.println("time mngr, time finished " + System.currentTimeMillis() + ", process event time tick");
                    }
                    processingTimeTick = false;
                    tmEvents.processTimeTick();
                    checkSynchronousActions();
                } finally {
                    timeUpdateLock.unlock();
                }
            }
        });

        // Final step of a start, plan or replay chain. On success only the provider half is marked
        // done. On failure the pending action is dropped first, because
        // applyExclusiveSynchronousAction rejects a new action while one is set, and then a reset
        // is requested in its place.
        cdpStart = new CoordinatedDataProvider(this, CoordinatedDataExchangeConstants.SIMULATION_START, new ProcessedCDEListener() {

            @Override
            public void dataProcessed(boolean successfullProccesed) {
                timeUpdateLock.lock();
                try {
                    if (DEBUG) {
                        System.out.println("time mngr, start finished: " + successfullProccesed);
                    }
                    if (successfullProccesed) {
                        startSimulationProcessedByCdc = true;
                        startSimulationProcessed();
                    } else {
                        Logger.logSevere("Some component returns failure processing state for simulation start request");
                        reqExclusiveSynchronousAction = null;
                        processingExclusiveSynchronousAction = false;
                        applyExclusiveSynchronousAction(RequestedExclusiveSynchronousSimulationAction.rsaReset);
                    }
                } finally {
                    timeUpdateLock.unlock();
                }
            }
        });

        // First step of every clear chain. On success the same clear type goes on to the visio
        // clear; a failure or a missing clear type ends the chain here with a log entry.
        cdpSystemClear = new CoordinatedDataProvider(this, CoordinatedDataExchangeConstants.SIMULATION_SYSTEM_CLEAR, new ProcessedCDEListener() {

            @Override
            public void dataProcessed(boolean successfullProccesed) {
                timeUpdateLock.lock();
                try {
                    if (DEBUG) {
                        System.out.println("time mngr, system clear finished: " + successfullProccesed);
                    }
                    if (!successfullProccesed) {
                        Logger.logSevere("System clear failure");
                        return;
                    }
                    if (clearActionType == null) {
                        Logger.logSevere("Clear action null");
                        return;
                    }
                    if (DEBUG) {
                        System.out.println("time mngr, visio clear dispatched");
                    }
                    cdpVisioClear.dispatchData(clearActionType);
                } finally {
                    timeUpdateLock.unlock();
                }
            }
        });

        // Second step of the clear chain. A non-null simulationStatus means a start, plan or
        // replay, so the start is dispatched. Otherwise the plan phase is switched off and reset
        // or end of scenario follows, chosen by the exclusive action being processed.
        cdpVisioClear = new CoordinatedDataProvider(this, CoordinatedDataExchangeConstants.SIMULATION_VISIO_CLEAR, new ProcessedCDEListener() {

            @Override
            public void dataProcessed(boolean successfullProccesed) {
                timeUpdateLock.lock();
                try {
                    if (DEBUG) {
                        System.out.println("time mngr, visio clear finished: " + successfullProccesed);
                    }
                    if (!successfullProccesed) {
                        Logger.logSevere("Visio clear failure");
                        return;
                    }
                    if (clearActionType == null) {
                        Logger.logSevere("Clear action null");
                        return;
                    }
                    clearActionType = null;
                    if (simulationStatus != null) {
                        if (DEBUG) {
                            System.out.println("time mngr, start dispatch ");
                        }
                        // Both completion flags are cleared before dispatching, so
                        // startSimulationProcessed waits for fresh reports from both sides of this
                        // start.
                        startSimulationProcessedByCdc = false;
                        startSimulationProcessedByEvents = false;
                        // The first getStartTime call fixes startTime (or returns replayTime), so
                        // the provider and the events side receive the same value.
                        cdpStart.dispatchData(simulationStatus, Long.toString(getStartTime()));
                        tmEvents.startSimulation(getStartTime());
                    } else {
                        updateThread.switchSimulationPlanPhase(false);
                        if (reqExclusiveSynchronousAction == RequestedExclusiveSynchronousSimulationAction.rsaEndOfScenario) {
                            if (DEBUG) {
                                System.out.println("time mngr, cdpEndOfScenario dispatch ");
                            }
                            cdpEndOfScenario.dispatchData(null);
                        } else if (reqExclusiveSynchronousAction == RequestedExclusiveSynchronousSimulationAction.rsaReset) {
                            if (DEBUG) {
                                System.out.println("time mngr, cdpReset dispatch ");
                            }
                            cdpReset.dispatchData(null);
                        } else {
                            Logger.logSevere("Missing subsequent action after clear operation");
                        }
                    }
                } finally {
                    timeUpdateLock.unlock();
                }
            }
        });

        // Last step of a reset. It restores the default speed, marks the thread stopped and forces
        // a tick so the thread reacts. It then completes the exclusive action before
        // processEndOfScenario, so a kill-all requested there is not rejected as a second pending
        // action.
        cdpReset = new CoordinatedDataProvider(this, CoordinatedDataExchangeConstants.SIMULATION_RESET, new ProcessedCDEListener() {

            @Override
            public void dataProcessed(boolean successfullProccesed) {
                timeUpdateLock.lock();
                try {
                    if (DEBUG) {
                        System.out.println("time mngr, reset finished: " + successfullProccesed);
                    }
                    if (!successfullProccesed) {
                        Logger.logSevere("Reset failure");
                        return;
                    }
                    updateSimulationSpeed(configuration.getDefaultSimulationSpeed());
                    updateThread.setStarted(false);
                    updateThread.forceTimeTick();
                    synchronousActionProcessed(true);
                    processEndOfScenario(successfullProccesed);
                } finally {
                    timeUpdateLock.unlock();
                }
            }
        });

        // Last step of an end of scenario. It does the same stop work as a reset, enables replay
        // in the GUI, and then, if cycling or plan autostart is on, schedules the next start.
        cdpEndOfScenario = new CoordinatedDataProvider(this, CoordinatedDataExchangeConstants.SIMULATION_END_OF_SCENARIO, new ProcessedCDEListener() {

            @Override
            public void dataProcessed(boolean successfullProccesed) {
                timeUpdateLock.lock();
                try {
                    if (DEBUG) {
                        System.out.println("time mngr, cdpEndOfScenario finished: " + successfullProccesed);
                    }
                    if (!successfullProccesed) {
                        Logger.logSevere("End of scenario failure");
                        return;
                    }
                    updateSimulationSpeed(configuration.getDefaultSimulationSpeed());
                    updateThread.setStarted(false);
                    updateThread.forceTimeTick();
                    synchronousActionProcessed(true);
                    if (gui != null) {
                        gui.enableReplayButtonAfterSimulation();
                    }
                    processEndOfScenario(successfullProccesed);

                    // The timer thread does not start the scenario itself; it hands the call to
                    // addEvent. With autostartValue 5, the start is requested 5000 ms later.
                    if (autocycle && (autostartValue > 0)) {
                        getContainer().TIMER.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                addEvent(new Runnable() {

                                    public void run() {
                                        startScenarioButton();
                                    }
                                });
                            }
                        }, autostartValue * 1000);
                        logInfo("Scenario will be autostarted within " + autostartValue + " second(s).");
                    } else if (autostartPlan && (autostartValue > 0)) {
                        getContainer().TIMER.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                addEvent(new Runnable() {

                                    public void run() {
                                        startPlanPhaseButton();
                                    }
                                });
                            }
                        }, autostartValue * 1000);
                        logInfo("Scenario will be autostarted within " + autostartValue + " second(s).");
                    }
                } finally {
                    timeUpdateLock.unlock();
                }
            }
        });

        // configuration is cleared here; it is set again only by the configuration return handler.
        updateThread = new TimeManagerThread(this);
        configuration = null;
        tmEvents = new TimeManagerEvents(this);
        tmEvents.init();

        // The reason names the subscriber. subscribe creates that subscriber's five phase
        // providers and logs a duplicate instead of replacing it. request queues a configuration
        // delivery to that subscriber alone. unsubscribe disposes the providers and, if an answer
        // from it was awaited, counts it as answered.
        topicsShell.subscribeHandlerAsync(TOPIC_SUBSCRIBE_CONFIGURATION_SYNC, new TopicsHandler() {

            @Override
            public void handleIncomingTopic(String topic, Object content, String reason) {
                timeUpdateLock.lock();
                try {
                    if (DEBUG) {
                        System.out.println("Timgr: received configuration sync subscribe: " + reason + ", " + content);
                    }
                    ConfigurationRequest request = (ConfigurationRequest) content;
                    switch (request) {
                        case subscribe:
                            if (configSubscribers.containsKey(reason)) {
                                if (DEBUG) {
                                    System.out.println("!!!!!Timgr: configuration subscriber is already subscribed: " + reason);
                                }
                                Logger.logSevere("configuration subscriber is already subscribed: " + reason);
                            } else {
                                ConfigurationSubscriber cs = new ConfigurationSubscriber(reason, TimeManagerAgent.this);
                                configSubscribers.put(reason, cs);
                            }
                            break;
                        case request:
                            applyQueuedSynchronousAction(RequestedQueuedSynchronousSimulationAction.rsaRequestConfiguration, reason);
                            break;
                        case unsubscribe:
                            ConfigurationSubscriber cs = configSubscribers.get(reason);
                            if (cs == null) {
                                Logger.logWarning("configuration subscriber was not subscribed: " + reason);
                            } else {
                                cs.dispose();
                                configSubscribers.remove(reason);
                                // A configuration load or request waiting for its answer goes on
                                // without it, as its disposed providers report nothing more.
                                if (waitForConfigSubscribers.contains(cs)) {
                                    configurationDataProcessed(cs);
                                }
                            }
                            break;
                    }
                } finally {
                    timeUpdateLock.unlock();
                }
            }

            public void addEvent(Runnable e) {
                TimeManagerAgent.this.addEvent(e);
            }
        });

        // Appending the address id makes the return topic unique to this agent.
        configurationReturnTopic = TOPIC_CONFIGURATION_ASYNC_PREFIX + getAddress().getAddressId();
        topicsShell.subscribeHandlerAsync(configurationReturnTopic, new TopicsHandler() {

            public void handleIncomingTopic(String topic, Object content, String reason) {
                timeUpdateLock.lock();
                try {
                    // The field is replaced before the load is requested, so it holds the new
                    // configuration whether or not the load action is accepted.
                    configuration = (Configuration) content;
                    if (DEBUG) {
                        System.out.println("received configuration from configurator");
                    }
                    applyExclusiveSynchronousAction(RequestedExclusiveSynchronousSimulationAction.rsaLoadConfiguration);
                } finally {
                    timeUpdateLock.unlock();
                }
            }

            public void addEvent(Runnable e) {
                TimeManagerAgent.this.addEvent(e);
            }
        });

        // Ends a configuration load. It pushes the new limits to the GUI, resets speed, pause and
        // tick step, and arranges a forced initial tick at 0 or at the current wall-clock time
        // when UTC display is on. It then completes the load action and may schedule an autostart.
        topicsShell.subscribeHandlerAsync(TOPIC_CONFIGURATION_COMPLETED_ASYNC, new TopicsHandler() {

            public void handleIncomingTopic(String topic, Object content, String reason) {
                timeUpdateLock.lock();
                try {
                    updateThread.configurationChanged();
                    if (gui != null) {
                        gui.configurationUpdated(configuration.getSlowestPossibleSpeed(),
                                configuration.getFastestPossibleSpeed(),
                                configuration.getDefaultSimulationSpeed(),
                                configuration.isAllowAsMuchAsPossibleSpeed(),
                                configuration.isAllowFastSimulation(),
                                configuration.isAllowReplay(),
                                configuration.isShowUTCTime());
                    }

                    // updateSimulationSpeed returns early when the speed code is already 1 and
                    // then leaves the tick step alone. That is why tickTimeStep is set from the
                    // new configuration right after.
                    updateSimulationSpeed(1);
                    simulationPaused = false;
                    tickTimeStep = configuration.getSimulationTimeStep();
                    // The initial tick is only armed here; it is requested when
                    // synchronousActionProcessed below reaches checkSynchronousActions and
                    // makeNextSimulationTick.
                    makeInitialTickTime = true;
                    if (configuration.isShowUTCTime()) {
                        initialTickTimeValue = System.currentTimeMillis();
                    } else {
                        initialTickTimeValue = 0;
                    }
                    updateThread.forceTimeTick();
                    if (DEBUG) {
                        System.out.println("Timgr: topic configuration completed processed");
                    }
                    synchronousActionProcessed(true);
                    if (autostart && (autostartValue > 0)) {
                        // The task starts the scenario only if the field still refers to it.
                        // checkSynchronousActions cancels and nulls the field when any exclusive
                        // action starts first, so a late run does nothing.
                        autostartTimerTask = new TimerTask() {

                            @Override
                            public void run() {
                                timeUpdateLock.lock();
                                try {
                                    if (autostartTimerTask != null) {
                                        autostartTimerTask = null;
                                        startScenarioButton();
                                    }
                                } finally {
                                    timeUpdateLock.unlock();
                                }
                            }
                        };
                        getContainer().TIMER.schedule(autostartTimerTask, autostartValue * 1000);
                        logInfo("Scenario will be autostarted within " + autostartValue + " second(s).");
                    } else if (autostartPlan && (autostartValue > 0)) {
                        autostartPlanTimerTask = new TimerTask() {

                            @Override
                            public void run() {
                                timeUpdateLock.lock();
                                try {
                                    if (autostartPlanTimerTask != null) {
                                        autostartPlanTimerTask = null;
                                        startPlanPhaseButton();
                                    }
                                } finally {
                                    timeUpdateLock.unlock();
                                }
                            }
                        };
                        getContainer().TIMER.schedule(autostartPlanTimerTask, autostartValue * 1000);
                        logInfo("Scenario plan phase will be autostarted within " + autostartValue + " second(s).");
                    }
                } finally {
                    timeUpdateLock.unlock();
                }
            }

            public void addEvent(Runnable e) {
                TimeManagerAgent.this.addEvent(e);
            }
        });

        // The content's type selects the path. Exclusive and queued actions wait for their turn,
        // while asynchronous actions (speed and pause) take effect at once.
        topicsShell.subscribeHandlerAsync(TOPIC_SIMULATION_ACTION, new TopicsHandler() {

            public void handleIncomingTopic(String topic, Object content, String reason) {
                timeUpdateLock.lock();
                try {
                    if (content instanceof RequestedExclusiveSynchronousSimulationAction) {
                        if (DEBUG) {
                            System.out.println("time mngr, received SIMULATION_ACTION, exclusive: " + content);
                        }
                        applyExclusiveSynchronousAction((RequestedExclusiveSynchronousSimulationAction) content);
                    } else if (content instanceof RequestedQueuedSynchronousSimulationAction) {
                        if (DEBUG) {
                            System.out.println("time mngr, received SIMULATION_ACTION, queued: " + content + ", reason: " + reason);
                        }
                        applyQueuedSynchronousAction((RequestedQueuedSynchronousSimulationAction) content, reason);
                    } else if (content instanceof RequestedAsynchronousSimulationAction) {
                        if (DEBUG) {
                            System.out.println("time mngr, received SIMULATION_ACTION, async: " + content);
                        }
                        handleAsynchronousActions((RequestedAsynchronousSimulationAction) content);
                    } else {
                        Logger.logWarning("Unknown action type: " + content.getClass().getName());
                    }
                } finally {
                    timeUpdateLock.unlock();
                }
            }

            public void addEvent(Runnable e) {
                TimeManagerAgent.this.addEvent(e);
            }
        });

        // Re-sends the current speed code, as text, and the pause flag, so a late listener learns
        // the state without waiting for a change.
        topicsShell.subscribeHandlerAsync(TOPIC_RESENT_SIMULATION_STATUS, new TopicsHandler() {

            public void handleIncomingTopic(String topic, Object content, String reason) {
                timeUpdateLock.lock();
                try {
                    String speedString = Integer.toString(updateThread.getSpeedCode());
                    topicsShell.sendTopic(TOPIC_SIMULATION_SPEED_CHANGED, speedString);
                    topicsShell.sendTopic(TOPIC_SIMULATION_PAUSE_STATUS_CHANGED, simulationPaused);
                } finally {
                    timeUpdateLock.unlock();
                }
            }

            public void addEvent(Runnable e) {
                TimeManagerAgent.this.addEvent(e);
            }
        });

        // The content is "true" or "false" as text. Adding or removing the reason may change the
        // combined pause, so the thread, the GUI and any waiting updateTime are all updated. A
        // content that is not a String fails the cast, and that exception is dropped.
        topicsShell.subscribeHandlerAsync(TOPIC_EDITING_PAUSE, new TopicsHandler() {

            public void handleIncomingTopic(String topic, Object content, String reason) {
                timeUpdateLock.lock();
                try {
                    boolean pause = Boolean.valueOf((String) content);
                    if (pause) {
                        editingPause.add(reason);
                    } else {
                        editingPause.remove(reason);
                    }
                    updateSimulationThreadPauseStatus();
                    updateGuiStatus();
                    timeUpdateBlocker.signalAll();
                } catch (Exception e) {
                } finally {
                    timeUpdateLock.unlock();
                }
            }

            public void addEvent(Runnable e) {
                TimeManagerAgent.this.addEvent(e);
            }
        });

        // Completion of a queued rsaDataUpdates action, whose parameter topic was sent when the
        // action started.
        topicsShell.subscribeHandlerAsync(TOPIC_DATA_UPDATES_SUBSCRIPTIONS_PROCESSED, new TopicsHandler() {

            public void handleIncomingTopic(String topic, Object content, String reason) {
                timeUpdateLock.lock();
                try {
                    if (DEBUG) {
                        System.out.println("Timgr: req action processed");
                    }
                    synchronousActionProcessed(false);
                } finally {
                    timeUpdateLock.unlock();
                }
            }

            public void addEvent(Runnable e) {
                TimeManagerAgent.this.addEvent(e);
            }
        });

        // Completion of a queued rsaDelChangeLog action, whose parameter topic was sent when the
        // action started.
        topicsShell.subscribeHandlerAsync(TOPIC_CHANGE_EVENT_LOG_PROCESSED, new TopicsHandler() {

            public void handleIncomingTopic(String topic, Object content, String reason) {
                timeUpdateLock.lock();
                try {
                    if (DEBUG) {
                        System.out.println("Timgr: change log processed");
                    }
                    synchronousActionProcessed(false);
                } finally {
                    timeUpdateLock.unlock();
                }
            }

            public void addEvent(Runnable e) {
                TimeManagerAgent.this.addEvent(e);
            }
        });

        // Answers a time request with the last regular tick time as text, or "0" before the first
        // tick.
        topicsShell.subscribeHandlerSync(TOPIC_SIMULATION_TIME_UPDATE_REQUEST, new TopicsHandler() {

            public void handleIncomingTopic(String topic, Object content, String reason) {
                timeUpdateLock.lock();
                try {
                    topicsShell.sendTopic(TOPIC_SIMULATION_TIME_UPDATE, lastTickTimeInString);
                } finally {
                    timeUpdateLock.unlock();
                }
            }

            public void addEvent(Runnable e) {
                TimeManagerAgent.this.addEvent(e);
            }
        });

        // Registers this agent with the configurator; the configuration will come back on
        // configurationReturnTopic.
        topicsShell.sendTopic(TOPIC_SUBSCRIBE_CONFIGURATION_ASYNC, Boolean.TRUE, configurationReturnTopic);
        // The event repeats with the period given by the two 50 arguments, raising visioTick each
        // time.
        visioTickTask = scheduleEvent(new Runnable() {

            @Override
            public void run() {
                // finish nulls the field after cancelling, so a run already queued at that moment
                // does nothing.
                if (visioTickTask == null) {
                    return;
                }
                visioTick = Boolean.TRUE;
            }
        }, 50, 50);

        topicsShell.sendTopic(TOPIC_AGENT_INIT_COMPLETED, getName());
        if (DEBUG) {
            System.out.println("Timgr: init completed");
        }
    }

    /**
     * finished is set first so that updateTime returns at its next check. The configurator is told
     * to stop sending before the topics shell is disposed, because the unsubscribe topic needs the
     * shell.
     */
    protected void finish() {
        finished = true;
        tmEvents.finish();

        if (visioTickTask != null) {
            visioTickTask.cancel();
            visioTickTask = null;
        }

        updateThread.dispose();
        if (topicsShell != null) {
            topicsShell.sendTopic(TOPIC_SUBSCRIBE_CONFIGURATION_ASYNC, Boolean.FALSE, configurationReturnTopic);
            topicsShell.dispose();
            topicsShell = null;
        }

        cdpTime.dispose();

        cdpStart.dispose();
        cdpStart = null;

        cdpSystemClear.dispose();
        cdpSystemClear = null;

        cdpVisioClear.dispose();
        cdpVisioClear = null;

        cdpReset.dispose();
        cdpReset = null;

        cdpEndOfScenario.dispose();
        cdpEndOfScenario = null;

        for (ConfigurationSubscriber cs : configSubscribers.values()) {
            cs.dispose();
        }

        if (gui != null) {
            gui.dispose();
            gui = null;
        }
    }

    /**
     * The agent works only through topics, so any direct message is logged and released.
     */
    public void handleIncomingMessage(Message m) {
        logSevere("Unexpected incoming message: " + m);
        m.release();
    }

    /**
     * Called once each completion flag is set, and acts only when both are. A plan phase runs at
     * the maximum speed code, and other starts run at the default. Either way the clock jumps with
     * a forced tick to the start time: with start time 1000, the next makeNextSimulationTick
     * requests makeSimulationStep(1000, true). Completing the exclusive action last is what
     * triggers that request.
     */
    void startSimulationProcessed() {
        if (DEBUG) {
            System.out.println("time mngr, startSimulationProcessed, by cdc: " + startSimulationProcessedByCdc
                    + ", by events: " + startSimulationProcessedByEvents);
        }
        if (startSimulationProcessedByCdc && startSimulationProcessedByEvents) {
            if (simulationStatus == SimulationStartAction.ssaStartPlanPhase) {
                updateThread.switchSimulationPlanPhase(true);
                updateSimulationSpeed(Integer.MAX_VALUE);
            } else {
                updateSimulationSpeed(configuration.getDefaultSimulationSpeed());
            }
            updateThread.setStarted(true);
            makeInitialTickTime = true;
            initialTickTimeValue = getStartTime();
            updateThread.forceTimeTick();
            synchronousActionProcessed(true);
        }
    }

    /**
     * BOTH falls through from the MSG case into QUIT after logging, so it logs and then kills. MSG
     * returns before the fall-through, and OFF returns at once.
     */
    private void processEndOfScenario(boolean successfullProccesed) {
        switch (endOfScenario) {
            case OFF:
                return;
            case MSG:
            case BOTH:
                logInfo("End of scenario, with successfull result: " + successfullProccesed);
                if (endOfScenario == EndOfScenario.MSG) {
                    return;
                }
            case QUIT:
                killAll();
                return;
            default:
                Logger.logSevere("Unexpected End of scenario value: " + endOfScenario);
        }
    }

    /**
     * Speed codes: n ≥ 1 runs n times faster, -n runs at 1/n, and Integer.MAX_VALUE runs as fast
     * as possible. Stepping skips -1 and 0: up from -2 goes to 1, and down from 1 goes to -2. With
     * fastest 4, speeding up from 4 reaches MAX_VALUE only when as-fast-as-possible is allowed;
     * slowing down from MAX_VALUE returns to 4.
     */
    private void handleAsynchronousActions(RequestedAsynchronousSimulationAction action) {
        switch (action) {
            case raaSpeedUp: {
                int speedCode = updateThread.getSpeedCode();
                if (speedCode == Integer.MAX_VALUE) {
                    break;
                }
                // With speedCode below the fastest, the increment stays within the limit; only the
                // as-fast-as-possible permission lets it pass the limit and become MAX_VALUE.
                if (configuration.isAllowAsMuchAsPossibleSpeed() || speedCode < configuration.getFastestPossibleSpeed()) {
                    if (speedCode == -2) {
                        speedCode = 1;
                    } else {
                        speedCode++;
                    }
                    if (speedCode > configuration.getFastestPossibleSpeed()) {
                        speedCode = Integer.MAX_VALUE;
                    }
                    updateSimulationSpeed(speedCode);
                }
                break;
            }
            case raaSlowDown: {
                int speedCode = updateThread.getSpeedCode();
                // Slowing stops at the slowest code. With slowest -4, a code of -4 stays while -3
                // becomes -4.
                if (speedCode > configuration.getSlowestPossibleSpeed()) {
                    if (speedCode == Integer.MAX_VALUE) {
                        speedCode = configuration.getFastestPossibleSpeed();
                    } else if (speedCode == 1) {
                        speedCode = -2;
                    } else {
                        speedCode--;
                    }
                    // A code above the fastest allowed is never sent as a number; it collapses to
                    // MAX_VALUE.
                    if (speedCode > configuration.getFastestPossibleSpeed()) {
                        speedCode = Integer.MAX_VALUE;
                    }
                    updateSimulationSpeed(speedCode);
                }
                break;
            }
            case raaPause:
                controlSimulationPause(true);
                break;
            case raaUnpause:
                controlSimulationPause(false);
                break;
            default:
                Logger.logSevere("Unhandled action type: " + action.toString());
        }
    }

    /**
     * Editing pause is shown as a single flag: set while any sender holds one.
     */
    private void updateGuiStatus() {
        if (gui != null) {
            gui.setSimulationStatus(simulationStatus, simulationPaused, !editingPause.isEmpty(),
                    reqExclusiveSynchronousAction, updateThread.getSpeedCode());
        }
    }

    /**
     * Ends the running exclusive (true) or queued (false) action and lifts the action pause. It
     * then hands over to checkSynchronousActions, which starts the next pending action or resumes
     * ticking. A call with nothing running is logged but still clears the state.
     */
    void synchronousActionProcessed(boolean exclusiveProcessed) {
        if (exclusiveProcessed) {
            if (!processingExclusiveSynchronousAction) {
                Logger.logSevere(ExceptionPrinter.printStackTraceToString("there is no processing exclusive action"));
            }
            reqExclusiveSynchronousAction = null;
            processingExclusiveSynchronousAction = false;
        } else {
            if (!processingQueuedSynchronousSimulationAction) {
                if (DEBUG) {
                    System.out.println("time mngr, there is no processing queued action");
                }
                Logger.logSevere("there is no processing queued action");
            }
            if (DEBUG) {
                System.out.println("time mngr, processed queued action");
            }
            processingQueuedSynchronousSimulationAction = false;
        }
        if (DEBUG) {
            System.out.println("TIMGR: --ACTION pause set to false");
        }
        actionPaused = false;
        updateSimulationThreadPauseStatus();
        updateGuiStatus();
        checkSynchronousActions();
    }

    /**
     * Chooses the next step while nothing is running. If no tick or action is in process and none
     * is pending, the next simulation step is requested. If something is pending, the clock is
     * paused and the exclusive action goes first, else the oldest queued action. While a tick or
     * action is in process nothing happens, because its completion calls this method again.
     */
    private void checkSynchronousActions() {

        if (DEBUG_TIME_TICK) {
            System.out.println("timgr: checkSynchronousActions, processingTimeTick "
                    + processingTimeTick + ", processingQueuedSynchronousSimulationAction "
                    + processingQueuedSynchronousSimulationAction + ", processingExclusiveSynchronousAction "
                    + processingExclusiveSynchronousAction + ", reqExclusiveSynchronousAction "
                    + (reqExclusiveSynchronousAction == null ? "null" : "not null") + ", reqQueuedSynchronousActions " + reqQueuedSynchronousActions.size()
                    + ", system time: " + System.currentTimeMillis());
        }

        if (!processingTimeTick
                && !processingQueuedSynchronousSimulationAction
                && !processingExclusiveSynchronousAction
                && reqExclusiveSynchronousAction == null
                && reqQueuedSynchronousActions.isEmpty()) {
            // Callers already hold the lock; the reentrant lock lets this nested lock succeed and
            // keeps the signal legal.
            timeUpdateLock.lock();
            try {
                // Reopens the gate of updateTime's first wait and wakes it, so a step requested by
                // makeNextSimulationTick can be taken.
                allowToProcessNextTimeTick = true;
                makeNextSimulationTick();
                timeUpdateBlocker.signalAll();
            } finally {
                timeUpdateLock.unlock();
            }
            return;
        }

        if (!processingTimeTick
                && !processingQueuedSynchronousSimulationAction
                && !processingExclusiveSynchronousAction
                && (reqExclusiveSynchronousAction != null
                || !reqQueuedSynchronousActions.isEmpty())) {
            if (DEBUG) {
                System.out.println("TIMGR: +++ACTION pause set to true");
            }
            // The pause is raised before the action is dispatched, so the time thread cannot
            // advance while the action's consumers work.
            actionPaused = true;
            updateSimulationThreadPauseStatus();
            if (reqExclusiveSynchronousAction != null) {
                processingExclusiveSynchronousAction = true;
                // Starting any exclusive action cancels a pending plain autostart, so a manual
                // action is not followed by an unexpected start.
                if (autostartTimerTask != null) {
                    autostartTimerTask.cancel();
                    autostartTimerTask = null;
                }

                switch (reqExclusiveSynchronousAction) {
                    case rsaLoadConfiguration: {
                        // A load drops editing and user pauses. It also removes queued
                        // configuration requests, since every subscriber is about to receive the
                        // whole configuration anyway; both iterators move in step to keep the
                        // parallel lists aligned.
                        editingPause.clear();
                        simulationPaused = false;
                        if (DEBUG) {
                            System.out.println("time mngr, process configuration update");
                        }

                        Iterator<RequestedQueuedSynchronousSimulationAction> actionIter = reqQueuedSynchronousActions.iterator();
                        Iterator<String> paramIter = parametersOfReqQueuedSynchronousActions.iterator();
                        RequestedQueuedSynchronousSimulationAction action;
                        while (actionIter.hasNext()) {
                            action = actionIter.next();
                            paramIter.next();
                            if (action == RequestedQueuedSynchronousSimulationAction.rsaRequestConfiguration) {
                                actionIter.remove();
                                paramIter.remove();
                            }
                        }

                        // Every current subscriber must answer the preDeregister phase before
                        // configurationDataProcessed moves them all to the next one.
                        configState = ConfigurationState.preDeregister;
                        waitForConfigSubscribers.addAll(configSubscribers.values());
                        for (ConfigurationSubscriber cs : configSubscribers.values()) {
                            cs.distributeConfiguration();
                        }
                        // With no subscriber yet no phase reports back, so the configuration is processed at once.
                        if (configSubscribers.isEmpty()) {
                            topicsShell.sendTopic(TOPIC_CONFIGURATION_PROCESSED_ASYNC, null, configurationReturnTopic);
                        }
                        timeUpdateLock.lock();
                        try {
                            timeUpdateBlocker.signalAll();
                        } finally {
                            timeUpdateLock.unlock();
                        }
                        break;
                    }
                    // Start, plan and replay only record what to start and which clear type to
                    // use; the chain begins with the system clear, and the start itself is
                    // dispatched from the visio clear listener.
                    case rsaStartScenario:
                        if (DEBUG) {
                            System.out.println("time mngr, system clear dispatch");
                        }
                        simulationStatus = SimulationStartAction.ssaStartScenario;
                        clearActionType = SimulationClearType.sctStartScenario;
                        cdpSystemClear.dispatchData(SimulationClearType.sctStartScenario);
                        break;
                    case rsaStartPlanPhase:
                        if (DEBUG) {
                            System.out.println("time mngr, system clear dispatch");
                        }
                        simulationStatus = SimulationStartAction.ssaStartPlanPhase;
                        clearActionType = SimulationClearType.sctStartPlanPhase;
                        cdpSystemClear.dispatchData(SimulationClearType.sctStartPlanPhase);
                        break;
                    case rsaReplay:
                        if (DEBUG) {
                            System.out.println("time mngr, system clear dispatch");
                        }
                        simulationStatus = SimulationStartAction.ssaReplay;
                        clearActionType = SimulationClearType.sctReplay;
                        cdpSystemClear.dispatchData(SimulationClearType.sctReplay);
                        break;
                    // Reset forgets the start time and every pause. simulationStatus null makes
                    // the visio clear listener continue to the reset step instead of a start.
                    case rsaReset:
                        startTime = -1;
                        editingPause.clear();
                        simulationPaused = false;
                        simulationStatus = null;
                        if (DEBUG) {
                            System.out.println("time mngr, reset - system clear dispatch");
                        }
                        clearActionType = SimulationClearType.sctReset;
                        cdpSystemClear.dispatchData(SimulationClearType.sctReset);
                        break;
                    // Kill-all sends its topic and is not completed in this method.
                    case rsaKillAll:
                        if (DEBUG) {
                            System.out.println("time mngr, send topic kill_all");
                        }
                        topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_KILL_ALL, null);
                        break;
                    // Unlike reset, end of scenario keeps the user and editing pauses; it still
                    // forgets the start time so the next start recomputes it.
                    case rsaEndOfScenario:
                        startTime = -1;
                        simulationStatus = null;
                        if (DEBUG) {
                            System.out.println("time mngr, end of scenario - system clear dispatch");
                        }
                        clearActionType = SimulationClearType.sctEndOfScenario;
                        cdpSystemClear.dispatchData(SimulationClearType.sctEndOfScenario);
                        break;
                    default: {
                        Logger.logSevere("Unhandled action type: " + reqExclusiveSynchronousAction.toString());
                        break;
                    }
                }
            } else {
                // The action and its parameter are polled together, oldest first; the parameter
                // may be null.
                RequestedQueuedSynchronousSimulationAction action = reqQueuedSynchronousActions.poll();
                processingQueuedSynchronousSimulationAction = true;
                String parameter = parametersOfReqQueuedSynchronousActions.poll();
                if (DEBUG) {
                    System.out.println("time mngr, processing queued action: " + action + ", param: " + parameter);
                }
                switch (action) {
                    // The parameter is a topic name. The action completes when
                    // TOPIC_DATA_UPDATES_SUBSCRIPTIONS_PROCESSED arrives.
                    case rsaDataUpdates:
                        topicsShell.sendTopic(parameter, null);
                        break;

                    // A subscriber that has gone, or a configuration not yet received, completes
                    // the action at once. Otherwise the five phases run for this subscriber alone,
                    // starting from preDeregister.
                    case rsaRequestConfiguration: {
                        ConfigurationSubscriber cs = configSubscribers.get(parameter);
                        if (cs == null) {
                            if (DEBUG) {
                                System.out.println("Timgr: req configuration sync action processed - subscriber null");
                            }
                            synchronousActionProcessed(false);
                        } else {
                            if (configuration == null) {
                                if (DEBUG) {
                                    System.out.println("Timgr: req configuration sync action processed - configuration null");
                                }
                                synchronousActionProcessed(false);
                            } else {
                                configState = ConfigurationState.preDeregister;
                                waitForConfigSubscribers.add(cs);
                                cs.distributeConfiguration();
                            }
                        }
                        break;
                    }
                    case rsaDemLogout:
                        tmEvents.queuedActionRsaDemLogout(parameter);
                        break;
                    case rsaDemPrepareEventBasedOnTimeTick:
                        tmEvents.queuedActionRsaDemPrepareEventBasedOnTimeTick();
                        break;
                    case rsaDemProcessEvent:
                        tmEvents.queuedActionRsaDemProcessEvent();
                        break;
                    // The parameter is a topic name. The action completes when
                    // TOPIC_CHANGE_EVENT_LOG_PROCESSED arrives.
                    case rsaDelChangeLog:
                        topicsShell.sendTopic(parameter, null);
                        break;
                    default:
                        Logger.logSevere("Unhandled action type: " + action.toString());
                }
            }
        }
    }

    /**
     * Handles one reached simulation time, flagged forced or not. The first phase discards a stale
     * call and waits until ticking is allowed and unpaused. The lock is then released while the
     * previous tick's consumers finish, so the cdpTime listener, which takes the lock, is not held
     * up. The second phase waits out any pause and turns the time into an init event, an
     * initial-tick hand-over, a regular tick or an event tick.
     */
    void updateTime(final long currentSimulationTime, final boolean forcedTick) {

        if (DEBUG_TIME_TICK) {
            System.out.println("Timgr, update time called: " + currentSimulationTime
                    + ", forced: " + forcedTick + ", forced expected: " + forcedTickExpected);
        }
        timeUpdateLock.lock();
        try {
            if (finished) {
                return;
            }
            if (checkForcedTickExit(forcedTick)) {
                return;
            }
            // Looping rather than waiting once makes each wake-up recheck both the gate and the
            // pause.
            while (!allowToProcessNextTimeTick || isSimulationPaused()) {
                if (DEBUG_TIME_TICK) {
                    System.out.println("Timgr, updateTime, simulation paused in first while, allow to process time tick: "
                            + allowToProcessNextTimeTick + ", paused: " + isSimulationPaused());
                }
                timeUpdateBlocker.await();
            }
        } catch (InterruptedException e) {
            // an interrupted wait still continues with the tick processing
        } finally {
            timeUpdateLock.unlock();
        }

        cdpTime.blockUntilAllConsumersProcessedIt();

        timeUpdateLock.lock();
        try {
            // finish may have run while the lock was released.
            if (finished) {
                return;
            }
            while (true) {
                if (isSimulationPaused()) {
                    if (DEBUG_TIME_TICK) {
                        System.out.println("Timgr, updateTime, simulation paused in second while");
                    }
                    timeUpdateBlocker.await();
                    if (DEBUG_TIME_TICK) {
                        System.out.println("Timgr, updateTime, wait finished in second while");
                    }
                } else {
                    // Checked again because a new forced step may have been requested while this
                    // call waited.
                    if (checkForcedTickExit(forcedTick)) {
                        return;
                    }
                    // The outstanding step is being taken, so makeNextSimulationTick may schedule
                    // the next one.
                    simulationTickScheduled = false;

                    // An init event takes precedence over every tick. Clearing eventTickComputed
                    // stops new steps until the events side has handled it.
                    if (initEventRequested) {
                        if (DEBUG_TIME_TICK) {
                            System.out.println("Timgr, initEventRequested");
                        }
                        eventTickComputed = false;
                        addEvent(new Runnable() {

                            @Override
                            public void run() {
                                timeUpdateLock.lock();
                                try {
                                    if (DEBUG_TIME_TICK) {
                                        System.out.println("Timgr, call initEvent process");
                                    }
                                    tmEvents.processInitEvent(currentSimulationTime);
                                } finally {
                                    timeUpdateLock.unlock();
                                }
                            }
                        });
                        break;
                    }

                    // No tick is dispatched for this time. The gate is closed and a
                    // checkSynchronousActions run is queued; that run calls
                    // makeNextSimulationTick, which uses makeInitialTickTime to request the forced
                    // jump to initialTickTimeValue.
                    if (makeInitialTickTime) {
                        if (DEBUG_TIME_TICK) {
                            System.out.println("Timgr, updateTime, simtime: "
                                    + currentSimulationTime + ", make initial true");
                        }
                        allowToProcessNextTimeTick = false;
                        timeTickComputed = false;
                        addEvent(new Runnable() {

                            @Override
                            public void run() {
                                timeUpdateLock.lock();
                                try {
                                    checkSynchronousActions();
                                } finally {
                                    timeUpdateLock.unlock();
                                }
                            }
                        });
                        break;
                    }

                    // A regular tick is checked before an event tick, so when both fall on the
                    // same time the regular tick is taken. It is announced as text, dispatched
                    // with the current visioTick flag, and the gate stays closed until its
                    // consumers report back.
                    if (currentSimulationTime == nextTickTime) {
                        processingTimeTick = true;
                        allowToProcessNextTimeTick = false;
                        timeTickComputed = false;
                        lastSimulationTickTime = currentSimulationTime;
                        lastTickTimeInString = Long.toString(currentSimulationTime);
                        if (DEBUG_TIME_TICK) {
                            System.out.println("\n  Timgr time tick: " + lastTickTimeInString + ", real system time: "
                                    + System.currentTimeMillis() + ", action pause: " + actionPaused);
                        }
                        topicsShell.sendTopic(TOPIC_SIMULATION_TIME_UPDATE, lastTickTimeInString);
                        cdpTime.dispatchData(lastSimulationTickTime, visioTick.toString());
                        visioTick = Boolean.FALSE;
                        updateTimeInGui();
                        break;
                    }

                    // An event tick dispatches nothing on cdpTime. It queues rsaDemProcessEvent
                    // and schedules another action check.
                    if (currentSimulationTime == nextEventTick) {
                        if (DEBUG_TIME_TICK) {
                            System.out.println();
                        }
                        if (DEBUG_TIME_TICK) {
                            System.out.println("  Event time tick: " + currentSimulationTime + ", real system time: "
                                    + System.currentTimeMillis() + ", action pause: " + actionPaused);
                        }
                        eventTickComputed = false;
                        lastSimulationTickTime = currentSimulationTime;
                        updateTimeInGui();
                        applyQueuedSynchronousAction(RequestedQueuedSynchronousSimulationAction.rsaDemProcessEvent, null);
                        addEvent(new Runnable() {

                            public void run() {
                                timeUpdateLock.lock();
                                try {
                                    checkSynchronousActions();
                                } finally {
                                    timeUpdateLock.unlock();
                                }
                            }
                        });
                        break;
                    }

                    if (DEBUG_TIME_TICK) {
                        System.out.println("timgr, Wrong simulation tick, time: " + currentSimulationTime
                                + ", next time tick: " + nextTickTime + ", next event tick: " + nextEventTick);
                    }
                    // Reached when the time matches neither the next regular nor the next event
                    // tick; the call is logged and dropped.
                    logSevere("Wrong simulation tick, time: " + currentSimulationTime
                            + ", next time tick: " + nextTickTime + ", next event tick: " + nextEventTick);
                    break;
                }
            }
        } catch (InterruptedException e) {
            return;
        } finally {
            timeUpdateLock.unlock();
        }
    }

    /**
     * Returns true when the call must be discarded. While a forced step is expected, every
     * non-forced call is dropped; the first forced call clears the expectation and proceeds. With
     * nothing expected, every call proceeds.
     */
    private boolean checkForcedTickExit(boolean forcedTick) {
        if (DEBUG_TIME_TICK) {
            System.out.println("Timgr, checkForcedTickExit, forced: " + forcedTick + ", forced expected: " + forcedTickExpected);
        }
        if (forcedTickExpected) {
            if (!forcedTick) {
                if (DEBUG_TIME_TICK) {
                    System.out.println("Timgr, expected forced tick, but not received");
                }
                return true;
            } else {
                if (DEBUG_TIME_TICK) {
                    System.out.println("Timgr, expected forced tick and received");
                }
                forcedTickExpected = false;
            }
        }
        return false;
    }

    /**
     * Requests the next step from the thread. Before the first initial tick, nothing is requested.
     * An initial tick becomes a forced jump. Otherwise nextTickTime is advanced at most once per
     * regular tick, and the step goes to the earlier of the regular and event ticks. For example,
     * with nextTickTime 1000, step 200 and nextEventTick 1150, it advances to 1200 and requests
     * 1150. After that event, it requests 1200 without adding the step again.
     */
    void makeNextSimulationTick() {
        if (DEBUG_TIME_TICK) {
            System.out.println("timgr, makeNextTickTimeStep, time tick computed: " + timeTickComputed + ", time step: " + tickTimeStep + ", nextticktime: " + nextTickTime + ", make initial: " + makeInitialTickTime + ", eventtick computed: " + eventTickComputed + ", simulation tick scheduled: " + simulationTickScheduled);
        }

        if (!makeInitialTickTime && nextTickTime < 0) {
            if (DEBUG_TIME_TICK) {
                System.out.println("timgr, makeNextTickTimeStep, not initialized yet");
            }
            return;
        }

        if (makeInitialTickTime) {
            makeInitialTickTime = false;
            timeTickComputed = true;
            nextTickTime = initialTickTimeValue;
            simulationTickScheduled = true;
            if (DEBUG_TIME_TICK) {
                System.out.println("timgr, makeNextTickTimeStep, make initial simulation step: " + initialTickTimeValue + ", time tick: " + nextTickTime + ", event tick: " + nextEventTick);
            }
            forcedTickExpected = true;
            updateThread.makeSimulationStep(initialTickTimeValue, true);
            return;
        }

        if (!timeTickComputed) {
            timeTickComputed = true;
            nextTickTime += tickTimeStep;
        }
        // Both tick times must be settled and no step may be outstanding; otherwise a later call,
        // after the missing part is settled, makes the request.
        if (timeTickComputed && eventTickComputed && !simulationTickScheduled) {
            simulationTickScheduled = true;
            long nextSimulationTick = (nextTickTime < nextEventTick) ? nextTickTime : nextEventTick;
            if (DEBUG_TIME_TICK) {
                System.out.println("timgr, makeNextTickTimeStep, make simulation step: " + nextSimulationTick + ", time tick: " + nextTickTime + ", event tick: " + nextEventTick);
            }
            updateThread.makeSimulationStep(nextSimulationTick, false);
        }
    }

    /**
     * Only acts on a change of code. MAX_VALUE gets the factor -1 as its marker, and a negative
     * code -n gets 1/n. Below factor 1, unless the configuration fixes the step, the tick step
     * shrinks with the factor: step 1000 at code -4 gives factor 0.25 and step 250. Factors of 1
     * and above, and MAX_VALUE, keep the full step.
     */
    void updateSimulationSpeed(int speedCode) {
        timeUpdateLock.lock();
        try {
            if (speedCode != updateThread.getSpeedCode()) {
                double speedFactor;
                if (speedCode == Integer.MAX_VALUE) {
                    speedFactor = -1; // max possible
                } else if (speedCode < 0) {
                    speedFactor = -1 / (double) speedCode; // below 1
                } else {
                    speedFactor = speedCode; // above or equal 1
                }
                if (speedFactor >= 1 || speedFactor == -1 || configuration.isUseFixedTimeStep()) {
                    tickTimeStep = configuration.getSimulationTimeStep();
                } else {
                    tickTimeStep = (long) ((double) configuration.getSimulationTimeStep() * speedFactor);
                }
                updateThread.setSpeedCode(speedCode, speedFactor);
                updateGuiStatus();
                String speedString = Integer.toString(updateThread.getSpeedCode());
                topicsShell.sendTopic(TOPIC_SIMULATION_SPEED_CHANGED, speedString);
            }
        } finally {
            timeUpdateLock.unlock();
        }
    }

    /**
     * Reports the time once per whole simulation second. Ticks at 1200 and 1800 both fall in
     * second 1, so only the first is reported, and 2100 reports second 2. The displayed value
     * drops the milliseconds, as a UTC date or as plain seconds.
     */
    private void updateTimeInGui() {
        long curSeconds = lastSimulationTickTime / 1000;
        if (lastSimulationTimeUpdate1Second != curSeconds) {
            lastSimulationTimeUpdate1Second = curSeconds;
            topicsShell.sendTopic(ClientServerTopicConstants.TOPIC_SIMULATION_TIME_UPDATE_1_SECOND, Long.toString(lastSimulationTickTime));
            if (gui != null) {
                if (configuration.isShowUTCTime()) {
                    Date date = new Date(curSeconds * 1000);
                    gui.setCurrentTimeText(dateFormat.format(date));
                } else {
                    gui.setCurrentTimeText(Long.toString(curSeconds));
                }
            }
        }
    }

    /**
     * A replay returns replayTime. Otherwise a cached startTime is returned, or a new one is
     * computed from the configuration. That value is cached until reset or end of scenario, and
     * copied to replayTime so a later replay repeats it.
     */
    private long getStartTime() {
        if (simulationStatus == SimulationStartAction.ssaReplay) {
            return replayTime;
        }
        if (startTime >= 0) {
            return startTime;
        }
        // -1 means start at the current system time
        if (configuration.getStartTimeMs() == -1L) {
            startTime = System.currentTimeMillis();
        } else {
            startTime = configuration.getStartTimeMs();
        }
        replayTime = startTime;
        return startTime;
    }

    /**
     * The clock is paused by any of three sources: the user, a running synchronous action, or at
     * least one editing pause.
     */
    private boolean isSimulationPaused() {
        return simulationPaused || actionPaused || !editingPause.isEmpty();
    }

    private void updateSimulationThreadPauseStatus() {
        updateThread.setPaused(isSimulationPaused());
    }

    /**
     * After updating the flag, thread, GUI and listeners, it wakes updateTime so that an unpause
     * takes effect at once.
     */
    void controlSimulationPause(boolean pause) {
        timeUpdateLock.lock();
        try {
            simulationPaused = pause;
            updateSimulationThreadPauseStatus();
            updateGuiStatus();
            topicsShell.sendTopic(TOPIC_SIMULATION_PAUSE_STATUS_CHANGED, simulationPaused);
            timeUpdateBlocker.signalAll();
        } finally {
            timeUpdateLock.unlock();
        }
    }

    /**
     * Method handles the pause gui action.
     */
    void pauseButtonPressed() {
        // Toggles only the user pause; action and editing pauses are unaffected.
        controlSimulationPause(!simulationPaused);
    }

    /**
     * Method handles the show ac gui action.
     */
    void showAC() {
        //command to show AC
        topicsShell.sendTopic(AgentContainer.CommandService.TOPIC_COMMAND_IMPLEMENTOR_PREFIX + getAddress().getContainerName(), getShowContainerGUICommand());
    }

    /**
     * A container command named "GUI" with the parameter Visible set to true.
     */
    private Command getShowContainerGUICommand() {
        Command command = new Command();
        command.setName("GUI");
        command.getAglobeParam().add(AglobeXMLtools.makeAglobeParam("Visible", Boolean.toString(true)));

        return command;
    }

    /**
     * There is one slot for an exclusive action, held until synchronousActionProcessed. A request
     * while it is taken is refused with a warning. An accepted request starts at once if the clock
     * is idle, or else when the current tick or action completes.
     */
    private void applyExclusiveSynchronousAction(RequestedExclusiveSynchronousSimulationAction requestedAction) {
        timeUpdateLock.lock();
        try {
            if (reqExclusiveSynchronousAction == null) {
                if (DEBUG) {
                    System.out.println("Timgr: applyExclusiveSynchronousAction: new action: " + requestedAction);
                }
                reqExclusiveSynchronousAction = requestedAction;
                updateGuiStatus();
                checkSynchronousActions();
            } else {
                Logger.logWarning("Cannot perform " + requestedAction.toString()
                        + " action, other action pending: " + reqExclusiveSynchronousAction);
            }
        } finally {
            timeUpdateLock.unlock();
        }
    }

    /**
     * Appended with its parameter, possibly null, behind earlier requests. It starts at once only
     * if nothing is in process and no exclusive action is waiting.
     */
    void applyQueuedSynchronousAction(RequestedQueuedSynchronousSimulationAction requestedAction, String parameter) {
        timeUpdateLock.lock();
        try {
            reqQueuedSynchronousActions.add(requestedAction);
            parametersOfReqQueuedSynchronousActions.add(parameter);
            checkSynchronousActions();
        } finally {
            timeUpdateLock.unlock();
        }
    }

    void killAll() {
        if (DEBUG) {
            System.out.println();
        }
        if (DEBUG) {
            System.out.println("Timgr: KILL ALL");
        }
        // Goes through the exclusive slot, so it is refused while another exclusive action is
        // pending.
        applyExclusiveSynchronousAction(RequestedExclusiveSynchronousSimulationAction.rsaKillAll);
    }

    public void startScenarioButton() {
        if (DEBUG) {
            System.out.println();
        }
        if (DEBUG) {
            System.out.println("Timgr: START SCENARIO");
        }
        // The GUI and autostart paths share this; it is refused while another exclusive action is
        // pending.
        applyExclusiveSynchronousAction(RequestedExclusiveSynchronousSimulationAction.rsaStartScenario);
    }

    public void resetScenarioButton() {
        if (DEBUG) {
            System.out.println();
        }
        if (DEBUG) {
            System.out.println("Timgr: RESET");
        }
        applyExclusiveSynchronousAction(RequestedExclusiveSynchronousSimulationAction.rsaReset);
    }

    public void startReplayButton() {
        if (DEBUG) {
            System.out.println();
        }
        if (DEBUG) {
            System.out.println("Timgr: REPLAY");
        }
        applyExclusiveSynchronousAction(RequestedExclusiveSynchronousSimulationAction.rsaReplay);
    }

    public void startPlanPhaseButton() {
        if (DEBUG) {
            System.out.println();
        }
        if (DEBUG) {
            System.out.println("Timgr: START PLANNING");
        }
        applyExclusiveSynchronousAction(RequestedExclusiveSynchronousSimulationAction.rsaStartPlanPhase);
    }

    /**
     * Handles the auto start action.
     *
     * @param state state of 'auto start' checkbox
     */
    public void autoStartChanged(boolean state) {
        // Only read when a configuration completes, so it affects the next load, not an autostart
        // already scheduled.
        autostart = state;
    }

    /**
     * Handles the auto cycle action.
     *
     * @param state state of the 'auto cycle' checkbox
     */
    public void autoCycleChanged(boolean state) {
        // Read when an end of scenario completes, to decide whether to schedule the next start.
        autocycle = state;
    }

    /**
     * Two modes, chosen by whether an exclusive action is in progress. During a configuration
     * load, every subscriber must answer each phase before all of them advance together; after the
     * last phase, or once no subscriber is left, the configurator is told through
     * TOPIC_CONFIGURATION_PROCESSED_ASYNC. For a queued request only the one subscriber advances,
     * and after the last phase, or once the subscriber has unsubscribed, the queued action
     * completes.
     */
    private void configurationDataProcessed(ConfigurationSubscriber subscriber) {
        if (processingExclusiveSynchronousAction) {
            // Answers count once: the subscriber leaves the waiting set, and the phase advances
            // only when the set is empty.
            if (!waitForConfigSubscribers.remove(subscriber)) {
                Logger.logSevere("subscriber not in waiting list: " + subscriber.id);
            }
            if (waitForConfigSubscribers.isEmpty()) {
                configState = configState.getNextState();
                if (configState == ConfigurationState.finished || configSubscribers.isEmpty()) {
                    if (DEBUG) {
                        System.out.println("Timgr: configuration processed");
                    }
                    topicsShell.sendTopic(TOPIC_CONFIGURATION_PROCESSED_ASYNC, null, configurationReturnTopic);
                } else {
                    // Each new phase is sent to the subscribers registered at that moment, all of
                    // whom are awaited again.
                    waitForConfigSubscribers.addAll(configSubscribers.values());
                    for (ConfigurationSubscriber cs : configSubscribers.values()) {
                        cs.distributeConfiguration();
                    }
                }
            }
        } else {
            // In a queued request, configState is driven by this one subscriber alone.
            configState = configState.getNextState();
            // The queued request also ends early when the subscriber has unsubscribed, as it can
            // no longer answer.
            if (configState == ConfigurationState.finished || !configSubscribers.containsValue(subscriber)) {
                if (DEBUG) {
                    System.out.println("Timgr: configurationDataProcessed sync action processed");
                }
                waitForConfigSubscribers.remove(subscriber);
                synchronousActionProcessed(false);
            } else {
                subscriber.distributeConfiguration();
            }
        }
    }

    /**
     * The declaration order is the phase order that distributeConfiguration and
     * configurationDataProcessed follow, so reordering the constants changes the protocol. The
     * name field is only used in log and trace output.
     */
    private enum ConfigurationState {

        preDeregister("preDeregister"),
        deregister("deregister"),
        processConfig("processConfig"),
        register("register"),
        postRegister("postRegister"),
        finished("finished");
        private final String name;

        /**
         * Steps by ordinal and wraps with the modulo: postRegister (4) goes to finished (5), and
         * finished goes back to preDeregister (0).
         */
        public ConfigurationState getNextState() {
            int nextIdx = (ordinal() + 1) % ConfigurationState.values().length;
            return ConfigurationState.values()[nextIdx];
        }

        ConfigurationState(String name) {
            this.name = name;
        }
    }

    /**
     * One subscriber's five phase providers, named by a phase prefix plus the subscriber id and
     * sharing one listener, so every phase answer from this subscriber comes back through the same
     * path.
     */
    private class ConfigurationSubscriber {

        private final String id;
        private ConfigProcessedCDEListener listener;
        private CoordinatedDataProvider cdpConfigPreDeregister;
        private CoordinatedDataProvider cdpConfigDeregister;
        private CoordinatedDataProvider cdpConfigProcess;
        private CoordinatedDataProvider cdpConfigRegister;
        private CoordinatedDataProvider cdpConfigPostRegister;

        public ConfigurationSubscriber(String id, TimeManagerAgent owner) {
            this.id = id;
            listener = new ConfigProcessedCDEListener(this);
            cdpConfigPreDeregister = new CoordinatedDataProvider(owner, CoordinatedDataExchangeConstants.SYNCHRONIZED_CONFIGURATION_UPDATE_PRE_DEREGISTER_PREFIX
                    + id, listener);
            cdpConfigDeregister = new CoordinatedDataProvider(owner, CoordinatedDataExchangeConstants.SYNCHRONIZED_CONFIGURATION_UPDATE_DEREGISTER_PREFIX
                    + id, listener);
            cdpConfigProcess = new CoordinatedDataProvider(owner, CoordinatedDataExchangeConstants.SYNCHRONIZED_CONFIGURATION_UPDATE_PROCESS_PREFIX
                    + id, listener);
            cdpConfigRegister = new CoordinatedDataProvider(owner, CoordinatedDataExchangeConstants.SYNCHRONIZED_CONFIGURATION_UPDATE_REGISTER_PREFIX
                    + id, listener);
            cdpConfigPostRegister = new CoordinatedDataProvider(owner, CoordinatedDataExchangeConstants.SYNCHRONIZED_CONFIGURATION_UPDATE_POST_REGISTER_PREFIX
                    + id, listener);
        }

        /**
         * Only the first phase carries the configuration; later phases send null as a signal to
         * move on. A finished state has no provider and is logged.
         */
        public void distributeConfiguration() {
            switch (configState) {
                case preDeregister:
                    if (DEBUG) {
                        System.out.println("time mngr, dispatch conf update - pre deregister, id: " + id);
                    }
                    cdpConfigPreDeregister.dispatchData(configuration);
                    break;
                case deregister:
                    if (DEBUG) {
                        System.out.println("time mngr, dispatch conf update - deregister, id: " + id);
                    }
                    cdpConfigDeregister.dispatchData(null);
                    break;
                case processConfig:
                    if (DEBUG) {
                        System.out.println("time mngr, dispatch conf update - process, id: " + id);
                    }
                    cdpConfigProcess.dispatchData(null);
                    break;
                case register:
                    if (DEBUG) {
                        System.out.println("time mngr, dispatch conf update - register, id: " + id);
                    }
                    cdpConfigRegister.dispatchData(null);
                    break;
                case postRegister:
                    if (DEBUG) {
                        System.out.println("time mngr, dispatch conf update - post register, id: " + id);
                    }
                    cdpConfigPostRegister.dispatchData(null);
                    break;
                default:
                    Logger.logSevere("config state in a wrong state: " + configState.name);
            }
        }

        /**
         * Disposes all five providers; the subscriber must not be distributed to afterwards.
         */
        public void dispose() {
            cdpConfigPreDeregister.dispose();
            cdpConfigPreDeregister = null;
            cdpConfigDeregister.dispose();
            cdpConfigDeregister = null;
            cdpConfigProcess.dispose();
            cdpConfigProcess = null;
            cdpConfigRegister.dispose();
            cdpConfigRegister = null;
            cdpConfigPostRegister.dispose();
            cdpConfigPostRegister = null;
        }
    }

    /**
     * Routes a phase answer from one subscriber's providers back to configurationDataProcessed
     * under the shared lock. Any report, successful or not, counts as that subscriber's answer for
     * the phase.
     */
    private class ConfigProcessedCDEListener implements ProcessedCDEListener {

        private final ConfigurationSubscriber owner;

        public ConfigProcessedCDEListener(ConfigurationSubscriber owner) {
            this.owner = owner;
        }

        @Override
        public void dataProcessed(boolean successfullProccesed) {
            timeUpdateLock.lock();
            try {
                if (DEBUG) {
                    System.out.println("time mngr, conf update finished phase: " + configState.name + ", id: " + owner.id);
                }
                // A subscriber that has left was let go when it unsubscribed.
                if (configSubscribers.containsValue(owner)) {
                    configurationDataProcessed(owner);
                }
            } finally {
                timeUpdateLock.unlock();
            }
        }
    }
}
