package cyvobex.simulation.utils.dataupdates.positionupdates;

import cyvobex.simulation.utils.dataupdates.DataUpdatesListener;

/**
 * Listener of the overall position updates. The method is called in a runnable given to
 * {@link #addEvent(Runnable)}; the listener owns one holder of the update and must release it.
 */
public interface PositionUpdateListener extends DataUpdatesListener
{
    /**
     * New positions of all the entities.
     * @param posUpdate the positions; release it when done
     */
    public void newPositionUpdate(OverallPositionUpdate posUpdate);
}
