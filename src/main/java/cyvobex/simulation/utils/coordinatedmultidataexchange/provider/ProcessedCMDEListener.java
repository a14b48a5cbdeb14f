package cyvobex.simulation.utils.coordinatedmultidataexchange.provider;

/**
 * Listener used to notify about the data processed by the coordinated multi data exchange data consumers.
 */
public interface ProcessedCMDEListener
{
    /**
     * Called when data processing is done by all consumers.
     */
    public void dataProcessed();
}
