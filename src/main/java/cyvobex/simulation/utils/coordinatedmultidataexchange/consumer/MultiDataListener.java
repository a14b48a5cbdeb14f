package cyvobex.simulation.utils.coordinatedmultidataexchange.consumer;

/**
 * Listener of the coordinated multi data processed asynchronously: each data is processed when
 * {@link CoordinatedMultiDataConsumer#dataProcessed(String)} is called with its identifier.
 */
public interface MultiDataListener
{
    /**
     * Receives the incoming data.
     * @param data the data
     * @param dataId identifier of the data
     */
    public void incomingData(Object data, String dataId);
}
