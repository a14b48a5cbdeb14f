package cyvobex.simulation.utils.coordinateddataexchange.provider;

/**
 * Listener used to notify about the data processed by the coordinated data exchange data consumers.
 */
public interface ProcessedCDEListener
{
    /**
     * Called once per dispatched data, when all its consumers have processed it.
     * @param successfullProccesed true if every consumer processed the data successfully
     */
    public void dataProcessed(boolean successfullProccesed);
}
