package cyvobex.simulation.utils.coordinateddataexchange.consumer;

/**
 * Listener of the coordinated data processed asynchronously: the processing is complete when
 * {@link CoordinatedDataConsumer#dataProcessedSucessfully()} is called.
 */
public interface DataListener
{
    /**
     * Receives the incoming data.
     * @param data the data
     * @param text text dispatched with the data, null if none
     */
    public void incomingData(Object data, String text);
}
