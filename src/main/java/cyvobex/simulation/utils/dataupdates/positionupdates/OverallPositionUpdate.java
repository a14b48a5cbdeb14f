package cyvobex.simulation.utils.dataupdates.positionupdates;

import cyvobex.simulation.entityinfo.EntitiesPositionInfo;
import cyvobex.simulation.entityinfo.GeneralEntityPositionData;
import cyvobex.simulation.utils.LinkedHashMapIntegerObject;

import java.util.ArrayDeque;

/**
 * Positions of all the entities of all the servers at one simulation time, merged from the servers'
 * {@link EntitiesPositionInfo}s. Instances are pooled and reference counted: {@link #getInstance()} gives one
 * holder to the caller, {@link #registerHolder()} adds one, {@link #release()} drops one, and the last release
 * returns the instance to the pool. Thread-safe.
 */
public final class OverallPositionUpdate
{
    /** Released instances ready for reuse. */
    private static final ArrayDeque<OverallPositionUpdate> pool = new ArrayDeque<OverallPositionUpdate>();

    /**
     * Positions of all the servers share this one map, keyed by the keys taken from each server's
     * map.
     */
    private final LinkedHashMapIntegerObject<GeneralEntityPositionData> positions =
        LinkedHashMapIntegerObject.getInstance();
    private long timestamp;
    private int holders;

    private OverallPositionUpdate()
    {
    }

    /**
     * Gets an empty instance from the pool, or a new one if the pool is empty. The caller holds it once.
     * @return empty instance
     */
    public static OverallPositionUpdate getInstance()
    {
        OverallPositionUpdate opu;
        // The pool lock covers only the poll. The holder count is set under the instance's own
        // lock, so the two locks are never held together.
        synchronized (pool)
        {
            opu = pool.poll();
        }
        if (opu == null)
        {
            opu = new OverallPositionUpdate();
        }
        synchronized (opu)
        {
            // Set to exactly one for a new or a reused instance. A reused one was pushed only
            // after its count had fallen to zero.
            opu.holders = 1;
        }
        return opu;
    }

    /**
     * Adds a holder; each holder calls {@link #release()} once.
     */
    public synchronized void registerHolder()
    {
        holders++;
    }

    /**
     * Drops a holder. The last one clears the positions and returns the instance to the pool.
     */
    public void release()
    {
        synchronized (this)
        {
            holders--;
            // Other holders may still read the positions, so nothing is cleared yet.
            if (holders > 0)
            {
                return;
            }
            // Cleared under the instance lock before the push, so getInstance always hands out an
            // empty map with timestamp 0.
            positions.clear();
            timestamp = 0;
        }
        // Pushed after the instance lock is left, so the instance lock and the pool lock are never
        // nested.
        synchronized (pool)
        {
            pool.push(this);
        }
    }

    /**
     * @param timestamp simulation time of the positions
     */
    public synchronized void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * @return simulation time of the positions
     */
    public synchronized long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Adds the positions of one server. They are copied, so the caller may release the info afterwards.
     * @param serverId identifier of the server
     * @param epi positions of the server's entities
     */
    public synchronized void addPositions(int serverId, EntitiesPositionInfo epi)
    {
        LinkedHashMapIntegerObject.LinkedHashMapIntegerObjectIterator<GeneralEntityPositionData> iter =
            epi.positions.iterator();
        GeneralEntityPositionData gepd;
        // The copy stops at the first null from next().
        while ((gepd = iter.next()) != null)
        {
            positions.putUniqueKey(iter.getKey(), gepd);
        }
    }

    /**
     * @return number of the entities
     */
    public synchronized int size()
    {
        return positions.size();
    }

    /**
     * @return iterator over the positions of all the entities; dispose it after use
     */
    public synchronized OverallPositionUpdateIterator iterator()
    {
        // Each call returns its own pooled wrapper, which the caller must dispose.
        return OverallPositionUpdateIterator.getInstance(positions.iterator());
    }

    /**
     * Iterator over the positions; {@link #next()} gives null at the end. Iterators are pooled,
     * {@link #dispose()} returns one to the pool.
     */
    public static final class OverallPositionUpdateIterator
    {
        /** Disposed iterators ready for reuse. */
        private static final ArrayDeque<OverallPositionUpdateIterator> iteratorPool =
            new ArrayDeque<OverallPositionUpdateIterator>();

        private LinkedHashMapIntegerObject.LinkedHashMapIntegerObjectIterator<GeneralEntityPositionData> iter;

        private OverallPositionUpdateIterator()
        {
        }

        private static OverallPositionUpdateIterator getInstance(
            LinkedHashMapIntegerObject.LinkedHashMapIntegerObjectIterator<GeneralEntityPositionData> iter)
        {
            OverallPositionUpdateIterator i;
            synchronized (iteratorPool)
            {
                i = iteratorPool.poll();
            }
            if (i == null)
            {
                i = new OverallPositionUpdateIterator();
            }
            // Set outside the pool lock. The wrapper is in no pool at this point, so only this
            // caller sees it.
            i.iter = iter;
            return i;
        }

        /**
         * @return the next position, or null at the end
         */
        public GeneralEntityPositionData next()
        {
            return iter.next();
        }

        /**
         * Returns the iterator to the pool. It must not be used afterwards.
         */
        public void dispose()
        {
            // Drops the map's iterator so a pooled wrapper keeps nothing reachable.
            iter = null;
            synchronized (iteratorPool)
            {
                iteratorPool.push(this);
            }
        }
    }
}
