package cyvobex.simulation.utils.coordinateddataexchange.consumer;

/**
 * Listener told when the provider has subscribed the consumer.
 */
public interface SubscribeListener
{
    /**
     * The consumer is subscribed; called once.
     */
    public void subscribtionCompleted();
}
