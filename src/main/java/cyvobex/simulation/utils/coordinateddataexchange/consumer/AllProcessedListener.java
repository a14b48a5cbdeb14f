package cyvobex.simulation.utils.coordinateddataexchange.consumer;

/**
 * Listener told when all the consumers have processed a data this consumer took part in.
 */
public interface AllProcessedListener
{
    /**
     * All the consumers have processed the data.
     * @param successfullProcessed true if every consumer processed it successfully
     */
    public void allProcessed(boolean successfullProcessed);
}
