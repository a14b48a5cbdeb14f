package cyvobex.simulation.utils.dataupdates.distanceupdates;

import cyvobex.simulation.entityinfo.EntitiesDistanceInfo;

import java.util.ArrayDeque;

/**
 * Distances of one server received before the time tick they belong to, buffered until it comes. Instances
 * are pooled; {@link #release()} returns the wrapper only, not the distances.
 */
final class DistanceUpdateData
{
    /** Released instances ready for reuse. */
    private static final ArrayDeque<DistanceUpdateData> pool = new ArrayDeque<DistanceUpdateData>();

    EntitiesDistanceInfo edi;
    boolean visioUpdate;
    int serverId;

    private DistanceUpdateData()
    {
    }

    /**
     * Gets an instance from the pool, or a new one if the pool is empty.
     * @param edi the distances
     * @param visioUpdate true if received on the visio topic
     * @param serverId identifier of the server
     * @return the filled instance
     */
    static DistanceUpdateData getInstance(EntitiesDistanceInfo edi, boolean visioUpdate, int serverId)
    {
        DistanceUpdateData dud;
        // The pool is shared by threads. The lock is held only for the poll; the fields are filled
        // outside it.
        synchronized (pool)
        {
            dud = pool.poll();
        }
        if (dud == null)
        {
            dud = new DistanceUpdateData();
        }
        dud.edi = edi;
        dud.visioUpdate = visioUpdate;
        dud.serverId = serverId;
        return dud;
    }

    /**
     * Returns the wrapper to the pool; the distances are not released.
     */
    void release()
    {
        // Drops the reference so a pooled wrapper does not keep the distances reachable. The other
        // fields are overwritten by getInstance.
        edi = null;
        synchronized (pool)
        {
            pool.push(this);
        }
    }
}
