package cyvobex.simulation.utils.coordinateddataexchange.provider;

/**
 * Listener used to notify a provider about the consumers subscribing and unsubscribing.
 */
public interface CdcSubscribeListener
{
    /**
     * A consumer was subscribed.
     * @param consumerId identifier of the consumer
     */
    public void cdcSubscribe(String consumerId);

    /**
     * A consumer was unsubscribed.
     * @param consumerId identifier of the consumer
     */
    public void cdcUnsubscribe(String consumerId);
}
