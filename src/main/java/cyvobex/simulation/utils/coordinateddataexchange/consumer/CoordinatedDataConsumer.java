package cyvobex.simulation.utils.coordinateddataexchange.consumer;

import aglobe.container.ElementaryEntity;
import aglobe.container.EventReceiver;
import aglobe.container.transport.Address;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;
import aglobe.service.topics.TopicsSubscriptionNotifier;
import aglobe.util.Logger;

import cyvobex.simulation.global.ServerServerTopicConstants;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives the data of a coordinated data provider and reports each one processed. It subscribes whenever the
 * provider's channel appears, so it may be created before its provider.<br>
 * <br>
 * The listeners are called in the owner's event queue. Data dispatched before the provider subscribed this
 * consumer are not delivered.
 *
 * @see cyvobex.simulation.utils.coordinateddataexchange.provider.CoordinatedDataProvider
 */
public final class CoordinatedDataConsumer
{
    /** Counter making the consumer identifiers unique. */
    private static final AtomicLong nextConsumerId = new AtomicLong();

    private final String consumerId;
    private final String channelId;
    private final String SUBSCRIPTION_REQUEST;
    private final String SUBSCRIPTION_PROCESSED;
    private final String DATA;
    private final String DATA_PROCESSED;
    private final String ALL_PROCESSED;

    private final AtomicDataListener atomicDataListener;
    private final DataListener dataListener;
    private final AllProcessedListener allProcessedListener;
    private final SubscribeListener subscribeListener;

    /** Open topics shell, null after dispose. */
    private TopicsService.Shell topicsShell;
    /** True if the shell was opened for this consumer, so it is disposed with it. */
    private final boolean ownShell;
    private final TopicsHandler subscriptionProcessedHandler;
    private final TopicsHandler dataHandler;
    private final TopicsHandler allProcessedHandler;
    private final TopicsSubscriptionNotifier providerNotifier;

    private boolean subscribed = false;
    /** Data ids delivered to the data listener and not yet reported processed, oldest first. */
    private final LinkedList<String> dataToProcess = new LinkedList<String>();
    /** Data ids reported processed whose all processed notification is awaited. */
    private final HashSet<String> dataProcessed = new HashSet<String>();

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Creates new consumer processing the data atomically.
     * @param owner receiver of the events
     * @param channelId identifier of the provider
     * @param dataListener listener processing the data
     * @param subscribeListener listener told when subscribed
     */
    public CoordinatedDataConsumer(EventReceiver owner, String channelId, AtomicDataListener dataListener,
        SubscribeListener subscribeListener)
    {
        this(owner, channelId, dataListener, null, null, subscribeListener);
    }

    /**
     * Creates new consumer processing the data asynchronously; each data is reported processed by
     * {@link #dataProcessedSucessfully()}.
     * @param owner receiver of the events
     * @param channelId identifier of the provider
     * @param dataListener listener receiving the data
     * @param subscribeListener listener told when subscribed
     */
    public CoordinatedDataConsumer(EventReceiver owner, String channelId, DataListener dataListener,
        SubscribeListener subscribeListener)
    {
        this(owner, channelId, null, dataListener, null, subscribeListener);
    }

    /**
     * Creates new consumer processing the data atomically and told when all consumers processed them.
     * @param owner receiver of the events
     * @param channelId identifier of the provider
     * @param dataListener listener processing the data
     * @param allProcessedListener listener told when all consumers processed the data
     * @param subscribeListener listener told when subscribed
     */
    public CoordinatedDataConsumer(EventReceiver owner, String channelId, AtomicDataListener dataListener,
        AllProcessedListener allProcessedListener, SubscribeListener subscribeListener)
    {
        this(owner, channelId, dataListener, null, allProcessedListener, subscribeListener);
    }

    /**
     * Creates new consumer only told when all consumers processed the data.
     * @param owner receiver of the events
     * @param channelId identifier of the provider
     * @param allProcessedListener listener told when all consumers processed the data
     * @param subscribeListener listener told when subscribed
     */
    public CoordinatedDataConsumer(EventReceiver owner, String channelId, AllProcessedListener allProcessedListener,
        SubscribeListener subscribeListener)
    {
        this(owner, channelId, null, null, allProcessedListener, subscribeListener);
    }

    private CoordinatedDataConsumer(final EventReceiver owner, String channelId,
        AtomicDataListener atomicDataListener, DataListener dataListener,
        AllProcessedListener allProcessedListener, SubscribeListener subscribeListener)
    {
        // Platform address id plus a per-platform counter. For example, platform "p1" gives
        // "p1_0", then "p1_1".
        this.consumerId = Address.getLocalPlatformAddress().getAddressId() + "_" + nextConsumerId.getAndIncrement();
        this.channelId = channelId;
        this.SUBSCRIPTION_REQUEST =
            ServerServerTopicConstants.TOPIC_COORDINATED_DATA_EXCHANGE_SUBSCRIPTION_REQUEST_PREFIX + channelId;
        // Only this topic carries the consumer id, so each consumer receives just its own
        // acknowledgement. The other topics are shared by all consumers of the channel.
        this.SUBSCRIPTION_PROCESSED =
            ServerServerTopicConstants.TOPIC_COORDINATED_DATA_EXCHANGE_SUBSCRIPTION_PROCESSED_PREFIX + channelId
                + "_" + consumerId;
        this.DATA = ServerServerTopicConstants.TOPIC_COORDINATED_DATA_EXCHANGE_DATA_PREFIX + channelId;
        this.DATA_PROCESSED =
            ServerServerTopicConstants.TOPIC_COORDINATED_DATA_EXCHANGE_DATA_PROCESSED_PREFIX + channelId;
        this.ALL_PROCESSED = ServerServerTopicConstants.TOPIC_COORDINATED_DATA_EXCHANGE_ALL_PROCESSED_PREFIX
            + channelId;
        this.atomicDataListener = atomicDataListener;
        this.dataListener = dataListener;
        this.allProcessedListener = allProcessedListener;
        this.subscribeListener = subscribeListener;

        // an entity has its own shell, other receivers share the platform one
        ownShell = owner instanceof ElementaryEntity;
        if (ownShell)
        {
            ElementaryEntity entity = (ElementaryEntity)owner;
            topicsShell = (TopicsService.Shell)entity.getContainer().getServiceManager().getService(entity, "topics");
        }
        else
        {
            topicsShell = TopicsService.getPlatformTopicsShell();
        }

        // Each handler's addEvent hands the callback to the owner, which is why the listeners run
        // in the owner's event queue.
        subscriptionProcessedHandler = new TopicsHandler()
        {
            @Override
            public void addEvent(Runnable e)
            {
                owner.addEvent(e);
            }

            @Override
            public void handleIncomingTopic(String topic, Object content, String reason)
            {
                subscriptionProcessed();
            }
        };
        dataHandler = new TopicsHandler()
        {
            @Override
            public void addEvent(Runnable e)
            {
                owner.addEvent(e);
            }

            @Override
            public void handleIncomingTopic(String topic, Object content, String reason)
            {
                // content is {data id, data}, reason the text
                Object[] data = (Object[])content;
                incomingData((String)data[0], data[1], reason);
            }
        };
        allProcessedHandler = allProcessedListener == null ? null : new TopicsHandler()
        {
            @Override
            public void addEvent(Runnable e)
            {
                owner.addEvent(e);
            }

            @Override
            public void handleIncomingTopic(String topic, Object content, String reason)
            {
                // The reason carries the data id and the content carries the overall result. A
                // null content would fail on unboxing.
                allProcessed(reason, (Boolean)content);
            }
        };
        providerNotifier = new TopicsSubscriptionNotifier()
        {
            @Override
            public void addEvent(Runnable e)
            {
                owner.addEvent(e);
            }

            @Override
            public void hasSubscriber(String topic)
            {
                // a new provider: (re)send the subscription request
                lock.lock();
                try
                {
                    if (topicsShell != null)
                    {
                        // TRUE asks to be subscribed. The consumer id as reason identifies which
                        // consumer is asking.
                        topicsShell.sendTopic(SUBSCRIPTION_REQUEST, Boolean.TRUE, consumerId);
                    }
                }
                finally
                {
                    lock.unlock();
                }
            }

            @Override
            public void noSubscriber(String topic)
            {
            }
        };

        // The handlers are subscribed before the notifier is registered, so an acknowledgement or
        // data that follows a request finds them in place.
        topicsShell.subscribeHandlerSync(SUBSCRIPTION_PROCESSED, subscriptionProcessedHandler);
        topicsShell.subscribeHandlerSync(DATA, dataHandler);
        if (allProcessedHandler != null)
        {
            topicsShell.subscribeHandlerSync(ALL_PROCESSED, allProcessedHandler);
        }
        topicsShell.registerNotifier(SUBSCRIPTION_REQUEST, providerNotifier);
    }

    /**
     * The provider subscribed this consumer; the subscribe listener is told the first time only.
     */
    private void subscriptionProcessed()
    {
        lock.lock();
        try
        {
            // A repeated acknowledgement, for example after a request resent to a new provider, is
            // ignored, as is any acknowledgement after dispose.
            if (subscribed || topicsShell == null)
            {
                return;
            }
            subscribed = true;
        }
        finally
        {
            lock.unlock();
        }
        // Called outside the lock so a slow listener does not block other threads using the
        // consumer.
        subscribeListener.subscribtionCompleted();
    }

    /**
     * Delivers the data to the listener. An atomic listener's data is reported processed when it returns, failed
     * if it throws; with no data listener the data is reported processed at once.
     * @param dataId identifier of the data
     * @param data the data
     * @param text text dispatched with the data
     */
    private void incomingData(String dataId, Object data, String text)
    {
        lock.lock();
        try
        {
            // Data arriving before the acknowledgement, or after dispose, is dropped and never
            // reported processed.
            if (!subscribed || topicsShell == null)
            {
                return;
            }
            if (dataListener != null)
            {
                // The id is queued before the listener runs, so dataProcessedSucessfully called
                // inside the listener finds it.
                dataToProcess.add(dataId);
            }
        }
        finally
        {
            lock.unlock();
        }
        if (dataListener != null)
        {
            // Reported later by dataProcessedSucessfully. If the listener throws, the exception
            // propagates and the id stays queued.
            dataListener.incomingData(data, text);
            return;
        }
        // With neither data listener, only the all processed listener, the data counts as
        // processed successfully at once.
        boolean successfullProcessed = true;
        if (atomicDataListener != null)
        {
            try
            {
                atomicDataListener.incomingDataProcessedAtomically(data, text);
            }
            catch (RuntimeException e)
            {
                Logger.logSevere("Processing of data on channel " + channelId + " failed: " + e);
                successfullProcessed = false;
            }
        }
        reportProcessed(dataId, successfullProcessed);
    }

    /**
     * Reports the data processed to the provider.
     * @param dataId identifier of the data
     * @param successfullProcessed result of the processing
     */
    private void reportProcessed(String dataId, boolean successfullProcessed)
    {
        lock.lock();
        try
        {
            if (topicsShell == null)
            {
                return;
            }
            if (allProcessedListener != null)
            {
                // Recorded under the same lock as the send, so an all processed notification for
                // this id is recognized when it comes back.
                dataProcessed.add(dataId);
            }
            // Content is {consumer id, result}; the data id travels as the reason.
            topicsShell.sendTopic(DATA_PROCESSED, new Object[] {consumerId, successfullProcessed}, dataId);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * All consumers processed the data; the listener is told if this consumer took part.
     * @param dataId identifier of the data
     * @param successfullProcessed true if every consumer succeeded
     */
    private void allProcessed(String dataId, boolean successfullProcessed)
    {
        lock.lock();
        try
        {
            // Ignores data this consumer did not report. Removing the id ensures the listener is
            // told at most once per data.
            if (!dataProcessed.remove(dataId))
            {
                return;
            }
        }
        finally
        {
            lock.unlock();
        }
        allProcessedListener.allProcessed(successfullProcessed);
    }

    /**
     * Reports the oldest data delivered to the data listener as successfully processed. May be called from any
     * thread, also inside the listener.
     */
    public void dataProcessedSucessfully()
    {
        String dataId;
        lock.lock();
        try
        {
            if (topicsShell == null)
            {
                return;
            }
            // Reports are matched to data by order, not by identity: each call acknowledges the
            // oldest unreported data.
            dataId = dataToProcess.poll();
        }
        finally
        {
            lock.unlock();
        }
        if (dataId == null)
        {
            Logger.logWarning("No data to be reported processed on channel " + channelId);
            return;
        }
        reportProcessed(dataId, true);
    }

    /**
     * Unsubscribes from the provider, which no longer waits for this consumer, and closes the topics. Repeated
     * calls do nothing.
     */
    public void dispose()
    {
        lock.lock();
        try
        {
            if (topicsShell == null)
            {
                return;
            }
            // A null content asks the provider to drop this consumer. It is sent before the shell
            // is closed.
            topicsShell.sendTopic(SUBSCRIPTION_REQUEST, null, consumerId);
            topicsShell.deregisterNotifier(SUBSCRIPTION_REQUEST, providerNotifier);
            if (ownShell)
            {
                // Disposing the consumer's own shell drops its subscriptions. The shared platform
                // shell must stay open, so only this consumer's handlers are removed from it.
                topicsShell.dispose();
            }
            else
            {
                topicsShell.unsubscribeHandler(SUBSCRIPTION_PROCESSED, subscriptionProcessedHandler);
                topicsShell.unsubscribeHandler(DATA, dataHandler);
                if (allProcessedHandler != null)
                {
                    topicsShell.unsubscribeHandler(ALL_PROCESSED, allProcessedHandler);
                }
            }
            // Null marks the consumer as disposed; every entry point checks for it.
            topicsShell = null;
            dataToProcess.clear();
        }
        finally
        {
            lock.unlock();
        }
    }
}
