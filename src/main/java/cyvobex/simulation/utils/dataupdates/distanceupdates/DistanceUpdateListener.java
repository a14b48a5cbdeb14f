package cyvobex.simulation.utils.dataupdates.distanceupdates;

import cyvobex.simulation.utils.dataupdates.DataUpdatesListener;

/**
 * Listener of the overall distance updates. The method is called in a runnable given to
 * {@link #addEvent(Runnable)}; the listener owns one holder of the update and must release it.
 */
public interface DistanceUpdateListener extends DataUpdatesListener
{
    /**
     * New distances among the entities.
     * @param distUpdate the distances; release it when done
     */
    public void newDistanceUpdate(OverallDistanceUpdate distUpdate);
}
