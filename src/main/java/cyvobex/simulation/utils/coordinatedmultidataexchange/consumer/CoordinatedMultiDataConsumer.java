package cyvobex.simulation.utils.coordinatedmultidataexchange.consumer;

import aglobe.container.ElementaryEntity;
import aglobe.container.EventReceiver;
import aglobe.container.transport.Address;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;
import aglobe.service.topics.TopicsSubscriptionNotifier;
import aglobe.util.Logger;

import cyvobex.simulation.global.ServerServerTopicConstants;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives the data of a coordinated multi data provider and reports each one processed. It subscribes
 * whenever the provider's channel appears, so it may be created before its provider.<br>
 * <br>
 * The listeners are called in the owner's event queue. A consumer with a subscribe listener is given the data
 * dispatched after the provider subscribed it. One without, whose owner cannot tell when that is, is given every
 * data dispatched after its construction, so none is lost while its owner is busy (a distributed events manager
 * is created in an init blocked until its login, before its subscription request leaves the owner's queue).
 *
 * @see cyvobex.simulation.utils.coordinatedmultidataexchange.provider.CoordinatedMultiDataProvider
 */
public final class CoordinatedMultiDataConsumer
{
    /** Counter making the consumer identifiers unique. */
    private static final AtomicLong nextConsumerId = new AtomicLong();

    private final String consumerId;
    private final String channelId;
    private final String SUBSCRIPTION_REQUEST;
    private final String SUBSCRIPTION_PROCESSED;
    private final String DATA;
    private final String DATA_PROCESSED;

    private final AtomicMultiDataListener atomicDataListener;
    private final MultiDataListener dataListener;
    private final MultiSubscribeListener subscribeListener;

    /** Open topics shell, null after dispose. */
    private TopicsService.Shell topicsShell;
    /** True if the shell was opened for this consumer, so it is disposed with it. */
    private final boolean ownShell;
    private final TopicsHandler subscriptionProcessedHandler;
    private final TopicsHandler dataHandler;
    private final TopicsSubscriptionNotifier providerNotifier;

    private boolean subscribed = false;

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Creates new consumer processing the data atomically.
     * @param owner receiver of the events
     * @param channelId identifier of the provider
     * @param dataListener listener processing the data
     */
    public CoordinatedMultiDataConsumer(EventReceiver owner, String channelId, AtomicMultiDataListener dataListener)
    {
        this(owner, channelId, dataListener, null, null);
    }

    /**
     * Creates new consumer processing the data asynchronously; each data is reported processed by
     * {@link #dataProcessed(String)}.
     * @param owner receiver of the events
     * @param channelId identifier of the provider
     * @param dataListener listener receiving the data
     * @param subscribeListener listener told when subscribed
     */
    public CoordinatedMultiDataConsumer(EventReceiver owner, String channelId, MultiDataListener dataListener,
        MultiSubscribeListener subscribeListener)
    {
        this(owner, channelId, null, dataListener, subscribeListener);
    }

    private CoordinatedMultiDataConsumer(final EventReceiver owner, String channelId,
        AtomicMultiDataListener atomicDataListener, MultiDataListener dataListener,
        MultiSubscribeListener subscribeListener)
    {
        // Platform address id, "_" and a per-JVM counter, e.g. "<address>_0" then "<address>_1",
        // so consumers on different platforms do not clash.
        this.consumerId = Address.getLocalPlatformAddress().getAddressId() + "_" + nextConsumerId.getAndIncrement();
        this.channelId = channelId;
        this.SUBSCRIPTION_REQUEST =
            ServerServerTopicConstants.TOPIC_COORDINATED_MULTI_DATA_EXCHANGE_SUBSCRIPTION_REQUEST_PREFIX + channelId;
        // The provider acknowledges on its prefix plus channel, "_" and this consumer's id.
        this.SUBSCRIPTION_PROCESSED =
            ServerServerTopicConstants.TOPIC_COORDINATED_MULTI_DATA_EXCHANGE_SUBSCRIPTION_PROCESSED_PREFIX + channelId
                + "_" + consumerId;
        this.DATA = ServerServerTopicConstants.TOPIC_COORDINATED_MULTI_DATA_EXCHANGE_DATA_PREFIX + channelId;
        this.DATA_PROCESSED =
            ServerServerTopicConstants.TOPIC_COORDINATED_MULTI_DATA_EXCHANGE_DATA_PROCESSED_PREFIX + channelId;
        this.atomicDataListener = atomicDataListener;
        this.dataListener = dataListener;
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
            // The platform shell is shared, so dispose removes only this consumer's handlers
            // instead of closing it.
            topicsShell = TopicsService.getPlatformTopicsShell();
        }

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
                // reason is the data id
                incomingData(content, reason);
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
                        // Non-null content means subscribe, and the consumer id goes as the
                        // reason. Doing this under the lock keeps the request from being sent
                        // after dispose.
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

        // Handlers are subscribed before the notifier is registered, so the acknowledgement and
        // data answering a request always find a handler.
        topicsShell.subscribeHandlerSync(SUBSCRIPTION_PROCESSED, subscriptionProcessedHandler);
        topicsShell.subscribeHandlerSync(DATA, dataHandler);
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
            // A request is resent whenever a provider appears, so further acknowledgements arrive.
            // Only the first sets subscribed, and nothing is done after dispose.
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
        // The listener is called outside the lock.
        if (subscribeListener != null)
        {
            subscribeListener.subscribtionCompleted();
        }
    }

    /**
     * Delivers the data to the listener. An atomic listener's data is reported processed when it returns, even if
     * it throws.
     * @param data the data
     * @param dataId identifier of the data
     */
    private void incomingData(Object data, String dataId)
    {
        lock.lock();
        try
        {
            // With a subscribe listener, data before the acknowledgement is dropped. Without one,
            // all data is taken.
            if ((!subscribed && subscribeListener != null) || topicsShell == null)
            {
                return;
            }
        }
        finally
        {
            lock.unlock();
        }
        if (dataListener != null)
        {
            // The asynchronous listener must call dataProcessed itself.
            dataListener.incomingData(data, dataId);
            return;
        }
        try
        {
            atomicDataListener.incomingDataProcessedAtomically(data);
        }
        catch (RuntimeException e)
        {
            // Logged and still reported processed, so the provider does not wait for this
            // consumer. An Error is not caught and skips the report.
            Logger.logSevere("Processing of data on channel " + channelId + " failed: " + e);
        }
        dataProcessed(dataId);
    }

    /**
     * Reports the data processed to the provider. May be called from any thread, also inside the listener; after
     * dispose it does nothing.
     * @param dataId identifier of the data
     */
    public void dataProcessed(String dataId)
    {
        lock.lock();
        try
        {
            if (topicsShell != null)
            {
                // The content is the consumer id and the reason is the data id.
                topicsShell.sendTopic(DATA_PROCESSED, consumerId, dataId);
            }
        }
        finally
        {
            lock.unlock();
        }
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
            // Null content asks the provider to unsubscribe this consumer.
            topicsShell.sendTopic(SUBSCRIPTION_REQUEST, null, consumerId);
            // Deregistered so a provider appearing later gets no new request.
            topicsShell.deregisterNotifier(SUBSCRIPTION_REQUEST, providerNotifier);
            if (ownShell)
            {
                topicsShell.dispose();
            }
            else
            {
                topicsShell.unsubscribeHandler(SUBSCRIPTION_PROCESSED, subscriptionProcessedHandler);
                topicsShell.unsubscribeHandler(DATA, dataHandler);
            }
            // A null shell marks the consumer disposed, so later calls do nothing.
            topicsShell = null;
        }
        finally
        {
            lock.unlock();
        }
    }
}
