package cyvobex.simulation.utils.coordinateddataexchange.consumer;

/**
 * Listener of the coordinated data whose processing is complete when the method returns. A runtime exception
 * thrown by it reports the processing as failed.
 */
public interface AtomicDataListener
{
    /**
     * Processes the incoming data.
     * @param data the data
     * @param text text dispatched with the data, null if none
     */
    public void incomingDataProcessedAtomically(Object data, String text);
}
