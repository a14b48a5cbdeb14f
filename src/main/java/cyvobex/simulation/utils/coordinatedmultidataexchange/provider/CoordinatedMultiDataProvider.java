package cyvobex.simulation.utils.coordinatedmultidataexchange.provider;

import aglobe.container.ElementaryEntity;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;

import cyvobex.simulation.global.ServerServerTopicConstants;
import cyvobex.simulation.utils.coordinateddataexchange.provider.CdcSubscribeListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;

/**
 * Dispatches the data and organises the data delivery and task processing via subscription service.<br>
 * <br>
 * Processed by a container entity that must also handle the incoming events from the owner container's event queue.
 * The events (data subscription and data processed) are forwarded to the provider for processing.
 * 
 * @see ElementaryEntity
 * @see ProcessedCMDEListener
 */
public final class CoordinatedMultiDataProvider
{
    /**
     * Counter for data identifiers. Its decimal string is sent as the reason of the data topic:
     * the first dispatch sends "0", the next "1". After Integer.MAX_VALUE dispatches it wraps to
     * negative values.
     */
    private int dataId = 0;

    /** Open topics shell for the subscription topics. */
    private TopicsService.Shell topicsShell;

    /**
     * Ends with "_", so each consumer gets its own acknowledgement topic: this prefix plus the
     * consumer id.
     */
    private final String SUBSCRIPTION_PROCESSED_PREFIX;
    private final String DATA;
    private final ProcessedCMDEListener processedListener;
    private final CdcSubscribeListener subscribeListener;

    /**
     * True from the first dispatch until the listener is notified. While it is true, new
     * subscriptions are postponed.
     */
    private boolean dataDispatched = false;
    private boolean dataProcessedRequested = false;

    private LinkedHashSet<String> dataConsumers = new LinkedHashSet<String>();
    /**
     * Maps each consumer id to the data ids it has not yet reported as processed. An entry is
     * removed once its set is empty, so an empty map means nothing is outstanding.
     */
    private HashMap<String, HashSet<String>> waitingForConsumers = new HashMap<String, HashSet<String>>();
    private LinkedList<String> postponedSubscription = new LinkedList<String>();

    /**
     * Creates new provider with specified owner container entity, channel identifier and data provider listener.
     * @param ownerEntity entity that will process the events
     * @param channelId identifier of this provider
     * @param processedListener listener that will receive notifications on completed data processing by consumers
     */
    public CoordinatedMultiDataProvider(ElementaryEntity ownerEntity, String channelId,
        ProcessedCMDEListener processedListener)
    {
        this(ownerEntity, channelId, processedListener, null);
    }

    /**
     * Creates new provider with specified owner container entity, channel identifier, data provider listener and
     * subscribe listener.
     * @param ownerEntity entity that will process the events
     * @param channelId identifier of this provider
     * @param processedListener listener that will receive notifications on completed data processing by consumers
     * @param subscribeListener listener that will receive notifications on subscribing and unsubscribing of the
     *        consumers
     */
    public CoordinatedMultiDataProvider(ElementaryEntity ownerEntity, String channelId,
        ProcessedCMDEListener processedListener, CdcSubscribeListener subscribeListener)
    {
        /* building the topic strings */
        final String SUBSCRIPTION_REQUEST =
            ServerServerTopicConstants.TOPIC_COORDINATED_MULTI_DATA_EXCHANGE_SUBSCRIPTION_REQUEST_PREFIX + channelId;
        this.SUBSCRIPTION_PROCESSED_PREFIX =
            ServerServerTopicConstants.TOPIC_COORDINATED_MULTI_DATA_EXCHANGE_SUBSCRIPTION_PROCESSED_PREFIX + channelId
                + "_";
        final String DATA_PROCESSED =
            ServerServerTopicConstants.TOPIC_COORDINATED_MULTI_DATA_EXCHANGE_DATA_PROCESSED_PREFIX + channelId;
        this.DATA = ServerServerTopicConstants.TOPIC_COORDINATED_MULTI_DATA_EXCHANGE_DATA_PREFIX + channelId;

        this.processedListener = processedListener;

        topicsShell = (TopicsService.Shell)ownerEntity.getContainer().getServiceManager().getService(ownerEntity,
            "topics");

        // data processed topic we don't need to differentiate by content
        this.subscribeListener = subscribeListener;
        // Both handlers pass their runnables to the owner entity's event queue, so topic handling
        // runs as events of that entity.
        topicsShell.subscribeHandlerAsync(DATA_PROCESSED, new TopicsHandler()
        {
            @Override
            public void addEvent(Runnable e)
            {
                ownerEntity.addEvent(e);
            }

            public void handleIncomingTopic(String topic, Object content, String reason)
            {
                // Here content carries the consumer id and reason carries the data id.
                // Subscription requests use them the other way round.
                String consumerId = (String)content;
                String dataId = reason;

                dataProcessed(consumerId, dataId);
            }
        });
        // subscription requests have to be differentiated by content
        topicsShell.subscribeHandlerSync(SUBSCRIPTION_REQUEST, new TopicsHandler()
        {
            @Override
            public void addEvent(Runnable e)
            {
                ownerEntity.addEvent(e);
            }

            public void handleIncomingTopic(String topic, Object content, String reason)
            {
                String consumerId = reason;
                processSubscriptionRequest(consumerId, content);
            }
        });
    }

    /**
     * Store data processed notification send by a consumer.
     * @param consumerId identifier of the consumer
     * @param dataId identifier of the data item processed
     */
    private final void dataProcessed(String consumerId, String dataId)
    {
        // A report from an unknown consumer or for an unknown data id changes nothing, but it
        // still triggers the completion check.
        HashSet<String> waitingFor = waitingForConsumers.get(consumerId);
        if (waitingFor != null)
        {
            waitingFor.remove(dataId);
            if (waitingFor.size() == 0)
            {
                waitingForConsumers.remove(consumerId);
            }
        }
        checkAllProcessed();
    }

    /**
     * Check if all the consumers waiting on the data processing are done. Post any pending subscriptions.<br>
     * If everything is processed, fires the up-call to the listener.
     */
    private final void checkAllProcessed()
    {
        if (!dataDispatched)
            return;
        if (waitingForConsumers.size() == 0)
        {
            /* check any pending subscription requests */
            if (postponedSubscription.size() > 0)
            {
                // Postponed subscriptions are flushed as soon as nothing is outstanding, even
                // before data processed has been requested.
                for (String waiting : postponedSubscription)
                {
                    subscribe(waiting);
                }
                postponedSubscription.clear();
            }
            /* all consumers finished, send data processed notification to the listener */
            if (!dataProcessedRequested)
                return;

            // Both flags are reset before the up-call, so the listener may dispatch again and
            // request the next notification without the "Already requested" exception.
            dataDispatched = false;
            dataProcessedRequested = false;
            processedListener.dataProcessed();
        }
    }

    /**
     * Process the incoming subscription/unsubscription request from the data consumer.
     * @param consumerId identifier of the consumer to process the subscription request
     * @param content content of the subscription request
     */
    private final void processSubscriptionRequest(String consumerId, Object content)
    {
        // Null content means unsubscribe. Any other content subscribes, and its value is not
        // otherwise used.
        if (content == null)
        {
            // unsubscription, don't care about old data and don't care if data is being dispatched or not
            postponedSubscription.remove(consumerId);
            waitingForConsumers.remove(consumerId);
            dataConsumers.remove(consumerId);
            // Dropping this consumer's outstanding ids may complete the round, so the listener can
            // fire from here.
            checkAllProcessed();
            if (subscribeListener != null)
                subscribeListener.cdcUnsubscribe(consumerId);

            return;
        }

        if (dataDispatched)
        {
            /* postpone the subscription request, to be processed after all dispatched data are processed */
            postponedSubscription.add(consumerId);
        }
        else
        {
            // A consumer joins only when nothing dispatched is outstanding, never in the middle of
            // a round.
            subscribe(consumerId);
        }
    }

    /**
     * Process a single subscription request by placing the subscriber to the streaming data list, calling the defined
     * subscription listener (if any) and responding to the consumer via subscription-processed notification.
     * @param consumerId identifier of the consumer to subscribe 
     */
    private final void subscribe(String consumerId)
    {
        // The set ignores a repeated subscription, but the listener and the acknowledgement still
        // run again.
        dataConsumers.add(consumerId);
        if (subscribeListener != null)
            subscribeListener.cdcSubscribe(consumerId);
        // send subscription acknowledgement (subscription processed), must be sure that provider is initialised
        if (topicsShell != null)
            topicsShell.sendTopic(SUBSCRIPTION_PROCESSED_PREFIX + consumerId, null);
    }

    /**
     * Dispatch the single data content to the consumers. First prepares the data processing data structures, then send
     * the topic with content and unique data identifier, as generated by this call.
     * @param object content of the data
     */
    public final void dispatchData(Object object)
    {
        // Waiting sets are filled before the topic is sent, so every processed report finds its
        // entry. For example, two dispatches with consumer A subscribed leave A waiting for
        // {"0","1"}.
        dataDispatched = true;
        /* create the data identifier */
        String dataId = Integer.toString(this.dataId++);
        // With no consumers nothing is recorded, and the closing check finds the round already
        // complete.
        for (String consumer : dataConsumers)
        {
            HashSet<String> waitingSet = waitingForConsumers.get(consumer);
            if (waitingSet == null)
            {
                waitingSet = new HashSet<String>();
                waitingForConsumers.put(consumer, waitingSet);
            }

            waitingSet.add(dataId);
        }
        /* send data topic */
        if (topicsShell != null)
            topicsShell.sendTopic(DATA, object, dataId);
        // check if there are no consumers
        checkAllProcessed();
    }

    /**
     * Fires the request to be notified about the data processed by all consumers.
     */
    public final void requestDataProcessed()
    {
        // Allowed once per round and only after a dispatch. If everything is already processed,
        // the listener fires within this call.
        if (dataProcessedRequested)
            throw new RuntimeException("Already requested data processed");
        if (!dataDispatched)
            throw new RuntimeException("No data dispatched");
        dataProcessedRequested = true;

        checkAllProcessed();
    }

    /**
     * Dispose the provider, namely close the topic shell.
     */
    public final void dispose()
    {
        // Repeated calls do nothing. Afterwards dispatches still update the bookkeeping but send
        // no topics.
        if (topicsShell != null)
        {
            topicsShell.dispose();
            topicsShell = null;
        }
    }
}
