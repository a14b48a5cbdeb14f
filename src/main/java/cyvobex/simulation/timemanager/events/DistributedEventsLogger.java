package cyvobex.simulation.timemanager.events;

import aglobe.container.ElementaryEntity;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;
import aglobe.service.topics.TopicsSubscriptionNotifier;
import aglobe.util.Logger;

import cyvobex.simulation.global.Constants.RequestedQueuedSynchronousSimulationAction;
import cyvobex.simulation.global.CoordinatedDataExchangeConstants;
import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.utils.coordinatedmultidataexchange.provider.CoordinatedMultiDataProvider;
import cyvobex.simulation.utils.coordinatedmultidataexchange.provider.ProcessedCMDEListener;

import java.util.LinkedList;

/**
 * Distributed events logger. It registers its log types and quantities with every distributed events manager and
 * writes every log record it receives to the log.
 * <p/>
 * The registrations are dispatched between two simulation ticks, as the queued synchronous action rsaDelChangeLog
 * of the time manager. Its methods are expected to be called in addEvent() of the owner entity.
 */
public class DistributedEventsLogger {

    /**
     * Types of the log records; all stands for every type.
     */
    public static enum EventLoggerType {
        all, systemAction, eventReceived, eventProcessed, eventSent, eventCalled, postpone, joinGroup, disjoinGroup
    }

    /**
     * Quantities of the log records: records of system events, of the other events, or all.
     */
    public static enum EventLoggerQuantity {
        all, systemOnly, nonsystemOnly
    }

    private final String loggerId;
    private final ElementaryEntity owner;
    private final String changeTopic;
    private final TopicsService.Shell topicsShell;
    private CoordinatedMultiDataProvider loggerChanges;
    /**
     * Registrations waiting for the next change of the log.
     */
    private final LinkedList<DelServiceData> changes = new LinkedList<DelServiceData>();
    /**
     * Only one request is sent per batch; addLog calls before the dispatch only add to the batch.
     */
    private boolean changeRequested = false;

    /**
     * Creates the logger.
     *
     * @param loggerId unique id of the logger
     * @param owner    entity processing the events of the logger
     */
    public DistributedEventsLogger(String loggerId, final ElementaryEntity owner) {
        this.loggerId = loggerId;
        this.owner = owner;
        // Each logger has its own change topic, so the signal of the time manager reaches only
        // this logger.
        changeTopic = ServerServerTopicConstants.TOPIC_EVENT_LOGGER_CHANGE_PREFIX + loggerId;
        topicsShell = owner.getTopicsShell();

        topicsShell.subscribeHandlerSync(ServerServerTopicConstants.TOPIC_EVENT_LOGGER_DATA + loggerId, new TopicsHandler() {
            @Override
            public void addEvent(Runnable e) {
                // Every handler runs in the event queue of the owner, so changes and
                // changeRequested are used from one thread.
                owner.addEvent(e);
            }

            @Override
            public void handleIncomingTopic(String topic, Object content, String reason) {
                Logger.logInfo("DEL " + DistributedEventsLogger.this.loggerId + ": " + content);
            }
        });

        // the time manager sends null on the change topic when the registrations can be dispatched
        topicsShell.subscribeHandlerSync(changeTopic, new TopicsHandler() {
            @Override
            public void addEvent(Runnable e) {
                owner.addEvent(e);
            }

            @Override
            public void handleIncomingTopic(String topic, Object content, String reason) {
                // Cleared before dispatching, so a later addLog sends a new request.
                changeRequested = false;
                for (DelServiceData change : changes) {
                    loggerChanges.dispatchData(change);
                }
                changes.clear();
                // When all receivers have processed the data, dataProcessed reports the end of the
                // change to the time manager.
                loggerChanges.requestDataProcessed();
            }
        });

        // Created after the subscriptions; the change handler uses it only when the signal of the
        // time manager arrives.
        loggerChanges = new CoordinatedMultiDataProvider(owner, CoordinatedDataExchangeConstants.EVENTS_LOGGER_CHANGES,
                new ProcessedCMDEListener() {
            public void dataProcessed() {
                topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_CHANGE_EVENT_LOG_PROCESSED, null);
            }
        });
    }

    /**
     * Registers the logger for the log records of the given type and quantity with every distributed events
     * manager. A registration cannot be removed.
     */
    public void addLog(EventLoggerType eventLoggerType, EventLoggerQuantity eventLoggerQuantity) {
        changes.add(new DelServiceData(loggerId, eventLoggerType, eventLoggerQuantity));
        // A request is already waiting; the registration goes out with that batch.
        if (changeRequested) {
            return;
        }
        changeRequested = true;
        // the request is sent as soon as the time manager subscribes the action topic
        topicsShell.registerNotifier(ServerServerTopicConstants.TOPIC_SIMULATION_ACTION, new TopicsSubscriptionNotifier() {
            @Override
            public void addEvent(Runnable e) {
                owner.addEvent(e);
            }

            @Override
            public void noSubscriber(String topic) {
            }

            @Override
            public void hasSubscriber(String topic) {
                // Deregistered first, so the request is sent only once for this batch.
                topicsShell.deregisterNotifier(ServerServerTopicConstants.TOPIC_SIMULATION_ACTION, this);
                // The change topic goes with the action; the signal to dispatch arrives on that
                // topic.
                topicsShell.sendTopic(ServerServerTopicConstants.TOPIC_SIMULATION_ACTION,
                        RequestedQueuedSynchronousSimulationAction.rsaDelChangeLog, changeTopic);
            }
        });
    }
}
