package cyvobex.simulation.utils.coordinatedmultidataexchange.consumer;

/**
 * Listener of the coordinated multi data whose processing is complete when the method returns.
 */
public interface AtomicMultiDataListener
{
    /**
     * Processes the incoming data.
     * @param data the data
     */
    public void incomingDataProcessedAtomically(Object data);
}
