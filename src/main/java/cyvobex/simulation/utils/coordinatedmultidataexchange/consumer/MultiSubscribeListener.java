package cyvobex.simulation.utils.coordinatedmultidataexchange.consumer;

/**
 * Listener told when the multi data provider has subscribed the consumer.
 */
public interface MultiSubscribeListener
{
    /**
     * The consumer is subscribed; called once.
     */
    public void subscribtionCompleted();
}
