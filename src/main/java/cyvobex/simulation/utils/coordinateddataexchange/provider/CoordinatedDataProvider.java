package cyvobex.simulation.utils.coordinateddataexchange.provider;

import aglobe.container.ElementaryEntity;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;

import cyvobex.simulation.global.ServerServerTopicConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Dispatches single data to the subscribed consumers and notifies its listener, once per dispatch, when all
 * the consumers subscribed at the dispatch have processed the data; with no consumer at once. The
 * consumers are told the result too.<br>
 * <br>
 * The subscription and processed notifications are handled in the owner entity's event queue, the
 * notification of the listener too. The data may be dispatched from any thread.
 *
 * @see ProcessedCDEListener
 */
public final class CoordinatedDataProvider
{
    /** Counter for data identifiers; the first dispatch is "0". */
    private int dataId = 0;

    /** Open topics shell, null after dispose. */
    private TopicsService.Shell topicsShell;

    private final ElementaryEntity ownerEntity;
    private final boolean blocking;
    /** Followed by the consumer id, the acknowledgement topic of each consumer. */
    private final String SUBSCRIPTION_PROCESSED_PREFIX;
    private final String DATA;
    private final String ALL_PROCESSED;
    private final ProcessedCDEListener processedListener;

    /**
     * Ids of the consumers acknowledged as subscribed. Each dispatch copies this set, so a later
     * change never alters a round already started.
     */
    private final LinkedHashSet<String> dataConsumers = new LinkedHashSet<String>();
    /** Consumers not yet done for each outstanding data id, in dispatch order. */
    private final LinkedHashMap<String, Round> waitingForConsumers = new LinkedHashMap<String, Round>();
    /** Subscriptions received while some data was outstanding. */
    private final LinkedList<String> postponedSubscription = new LinkedList<String>();

    /**
     * Guards all the mutable state. Handlers run in the owner's queue and dispatches may come from
     * any thread.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled when no round is outstanding or on dispose; awaited only by
     * blockUntilAllConsumersProcessedIt.
     */
    private final Condition allProcessed = lock.newCondition();

    /**
     * Creates new provider with specified owner container entity, channel identifier and data processed listener.
     * @param ownerEntity entity that will process the events
     * @param channelId identifier of this provider
     * @param processedListener listener that will receive notifications on completed data processing by consumers
     */
    public CoordinatedDataProvider(ElementaryEntity ownerEntity, String channelId,
        ProcessedCDEListener processedListener)
    {
        this(ownerEntity, false, channelId, processedListener);
    }

    /**
     * Creates new provider with specified owner container entity, blocking support, channel identifier and data
     * processed listener.
     * @param ownerEntity entity that will process the events
     * @param blocking true if {@link #blockUntilAllConsumersProcessedIt()} is to wait for the consumers
     * @param channelId identifier of this provider
     * @param processedListener listener that will receive notifications on completed data processing by consumers
     */
    public CoordinatedDataProvider(final ElementaryEntity ownerEntity, boolean blocking, String channelId,
        ProcessedCDEListener processedListener)
    {
        // The consumer id travels as the reason. Non-null content subscribes, null content
        // unsubscribes.
        final String SUBSCRIPTION_REQUEST =
            ServerServerTopicConstants.TOPIC_COORDINATED_DATA_EXCHANGE_SUBSCRIPTION_REQUEST_PREFIX + channelId;
        this.SUBSCRIPTION_PROCESSED_PREFIX =
            ServerServerTopicConstants.TOPIC_COORDINATED_DATA_EXCHANGE_SUBSCRIPTION_PROCESSED_PREFIX + channelId
                + "_";
        final String DATA_PROCESSED =
            ServerServerTopicConstants.TOPIC_COORDINATED_DATA_EXCHANGE_DATA_PROCESSED_PREFIX + channelId;
        this.DATA = ServerServerTopicConstants.TOPIC_COORDINATED_DATA_EXCHANGE_DATA_PREFIX + channelId;
        this.ALL_PROCESSED = ServerServerTopicConstants.TOPIC_COORDINATED_DATA_EXCHANGE_ALL_PROCESSED_PREFIX
            + channelId;

        this.ownerEntity = ownerEntity;
        this.blocking = blocking;
        this.processedListener = processedListener;

        topicsShell = (TopicsService.Shell)ownerEntity.getContainer().getServiceManager().getService(ownerEntity,
            "topics");

        // Both handlers queue their work through addEvent, so acknowledgements and subscriptions
        // run in the owner entity's thread.
        topicsShell.subscribeHandlerSync(DATA_PROCESSED, new TopicsHandler()
        {
            @Override
            public void addEvent(Runnable e)
            {
                ownerEntity.addEvent(e);
            }

            @Override
            public void handleIncomingTopic(String topic, Object content, String reason)
            {
                // content is {consumer id, Boolean success}, reason the data id
                Object[] processed = (Object[])content;
                dataProcessed((String)processed[0], (Boolean)processed[1], reason);
            }
        });
        topicsShell.subscribeHandlerSync(SUBSCRIPTION_REQUEST, new TopicsHandler()
        {
            @Override
            public void addEvent(Runnable e)
            {
                ownerEntity.addEvent(e);
            }

            @Override
            public void handleIncomingTopic(String topic, Object content, String reason)
            {
                processSubscriptionRequest(reason, content);
            }
        });
    }

    /**
     * Stores the data processed notification sent by a consumer. Unknown consumers and data ids are ignored.
     * @param consumerId identifier of the consumer
     * @param successfullProcessed result of the consumer
     * @param dataId identifier of the data processed
     */
    private void dataProcessed(String consumerId, boolean successfullProcessed, String dataId)
    {
        lock.lock();
        try
        {
            Round round = waitingForConsumers.get(dataId);
            // A consumer not in the round, or one already counted, is ignored. A duplicate
            // acknowledgement therefore never completes a round twice.
            if (round == null || !round.consumers.remove(consumerId))
            {
                return;
            }
            // One failed consumer makes the whole round unsuccessful.
            round.successfullProcessed &= successfullProcessed;
            if (round.consumers.isEmpty())
            {
                // The round is removed first, so roundCompleted sees whether any other data is
                // still outstanding.
                waitingForConsumers.remove(dataId);
                roundCompleted(dataId, round.successfullProcessed);
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Tells the listener and the consumers that all consumers processed the data. Once nothing is outstanding,
     * subscribes the postponed consumers and wakes the blocked threads. Called under the lock.
     * @param dataId identifier of the data
     * @param successfullProcessed true if every consumer succeeded
     */
    private void roundCompleted(String dataId, final boolean successfullProcessed)
    {
        // Postponed consumers are acknowledged only when no data is outstanding, never in the
        // middle of a round they are not part of.
        if (waitingForConsumers.isEmpty())
        {
            for (String waiting : postponedSubscription)
            {
                subscribe(waiting);
            }
            postponedSubscription.clear();
            allProcessed.signalAll();
        }
        // the state is complete before the up-call, so the listener may dispatch again; it is queued before the
        // consumers are told, so what they send the owner in answer comes after it
        ownerEntity.addEvent(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs later in the owner's queue, outside the lock.
                processedListener.dataProcessed(successfullProcessed);
            }
        });
        // The shell is null after dispose, so nothing is sent then.
        if (topicsShell != null)
        {
            topicsShell.sendTopic(ALL_PROCESSED, successfullProcessed, dataId);
        }
    }

    /**
     * Processes the subscription (non-null content) or unsubscription (null content) request of a consumer.
     * @param consumerId identifier of the consumer
     * @param content content of the request
     */
    private void processSubscriptionRequest(String consumerId, Object content)
    {
        lock.lock();
        try
        {
            if (content == null)
            {
                // the consumer's outstanding data count as processed
                postponedSubscription.remove(consumerId);
                dataConsumers.remove(consumerId);
                // The keys are copied because dataProcessed may remove entries during the loop.
                // The reentrant lock lets it run under the lock already held.
                for (String dataId : new ArrayList<String>(waitingForConsumers.keySet()))
                {
                    // A leaving consumer counts as a success, so its rounds can still complete.
                    dataProcessed(consumerId, true, dataId);
                }
                return;
            }
            if (waitingForConsumers.isEmpty())
            {
                subscribe(consumerId);
            }
            else
            {
                // joins after the outstanding data are processed
                postponedSubscription.add(consumerId);
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Places the consumer among the subscribed ones and acknowledges it. Called under the lock.
     * @param consumerId identifier of the consumer
     */
    private void subscribe(String consumerId)
    {
        dataConsumers.add(consumerId);
        if (topicsShell != null)
        {
            topicsShell.sendTopic(SUBSCRIPTION_PROCESSED_PREFIX + consumerId, null);
        }
    }

    /**
     * Dispatches the data to the consumers.
     * @param data content of the data
     */
    public void dispatchData(Object data)
    {
        dispatchData(data, null);
    }

    /**
     * Dispatches the data with a text to the consumers. The listener is notified when every consumer subscribed
     * now has processed it.
     * @param data content of the data
     * @param text text given to the consumers with the data
     */
    public void dispatchData(Object data, String text)
    {
        lock.lock();
        try
        {
            // Ids are decimal strings "0", "1", "2"… After Integer.MAX_VALUE dispatches the
            // counter wraps to "-2147483648".
            String id = Integer.toString(dataId++);
            Round round = new Round(dataConsumers);
            // An empty round is never stored, so it cannot keep blockUntilAllConsumersProcessedIt
            // waiting.
            if (!round.consumers.isEmpty())
            {
                waitingForConsumers.put(id, round);
            }
            if (topicsShell != null)
            {
                // The data goes out before any completion of its round, so consumers see the data
                // before its ALL_PROCESSED.
                topicsShell.sendTopic(DATA, new Object[] {id, data}, text);
            }
            if (round.consumers.isEmpty())
            {
                // With no consumers the round completes at once, and the listener is still told
                // through the owner's queue.
                roundCompleted(id, true);
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Blocks the calling thread until no dispatched data waits for a consumer, or the provider is disposed. Returns
     * at once if the provider was not created as blocking. It must not be called by the owner entity's thread.
     */
    public void blockUntilAllConsumersProcessedIt()
    {
        if (!blocking)
        {
            return;
        }
        lock.lock();
        try
        {
            // The loop re-checks after each wake, covering spurious wakeups. It also stops when
            // dispose has nulled the shell.
            while (!waitingForConsumers.isEmpty() && topicsShell != null)
            {
                // Releases the lock while waiting. Completion arrives through the owner's queue,
                // so the owner's thread waiting here would never be woken.
                allProcessed.await();
            }
        }
        catch (InterruptedException e)
        {
            // Keeps the interrupt flag and returns without waiting any longer.
            Thread.currentThread().interrupt();
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Disposes the provider: closes the topics shell and wakes the blocked threads.
     */
    public void dispose()
    {
        lock.lock();
        try
        {
            if (topicsShell != null)
            {
                topicsShell.dispose();
                topicsShell = null;
            }
            // Waiters see the null shell and return.
            allProcessed.signalAll();
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Consumers still processing one dispatched data, and their result so far.
     */
    private static final class Round
    {
        private final HashSet<String> consumers;
        /**
         * Cleared by the first failed consumer and never set again.
         */
        private boolean successfullProcessed = true;

        private Round(LinkedHashSet<String> consumers)
        {
            this.consumers = new HashSet<String>(consumers);
        }
    }
}
