package cyvobex.simulation.utils.dataupdates.positionupdates;

import cyvobex.simulation.entityinfo.EntitiesPositionInfo;

import java.util.ArrayDeque;

/**
 * Positions of one server received before the time tick they belong to, buffered until it comes. Instances
 * are pooled; {@link #release()} returns the wrapper only, not the positions.
 */
final class PositionUpdateData
{
    /** Released instances ready for reuse. */
    private static final ArrayDeque<PositionUpdateData> pool = new ArrayDeque<PositionUpdateData>();

    EntitiesPositionInfo epi;
    boolean visioUpdate;
    int serverId;

    private PositionUpdateData()
    {
    }

    /**
     * Gets an instance from the pool, or a new one if the pool is empty.
     * @param epi the positions
     * @param visioUpdate true if received on the visio topic
     * @param serverId identifier of the server
     * @return the filled instance
     */
    static PositionUpdateData getInstance(EntitiesPositionInfo epi, boolean visioUpdate, int serverId)
    {
        PositionUpdateData pud;
        synchronized (pool)
        {
            pud = pool.poll();
        }
        if (pud == null)
        {
            pud = new PositionUpdateData();
        }
        // All three fields are overwritten, so nothing from an earlier use carries over into a
        // reused instance.
        pud.epi = epi;
        pud.visioUpdate = visioUpdate;
        pud.serverId = serverId;
        return pud;
    }

    /**
     * Returns the wrapper to the pool; the positions are not released.
     */
    void release()
    {
        // Only the reference is dropped. Releasing the EntitiesPositionInfo stays with the caller.
        // visioUpdate and serverId keep their old values until the next getInstance.
        epi = null;
        synchronized (pool)
        {
            pool.push(this);
        }
    }
}
