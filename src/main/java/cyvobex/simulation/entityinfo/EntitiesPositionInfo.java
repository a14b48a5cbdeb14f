package cyvobex.simulation.entityinfo;

import cyvobex.simulation.utils.LinkedHashMapIntegerObject;

import java.io.Serializable;
import java.util.ArrayDeque;

/**
 * Positions of the entities of one server at one simulation time. Instances are pooled: take one by
 * {@link #getInstance()}; its receiver returns it by {@link #release()}.
 */
public final class EntitiesPositionInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Released instances ready for reuse. */
    private static final ArrayDeque<EntitiesPositionInfo> pool = new ArrayDeque<EntitiesPositionInfo>();

    /** Simulation time of the positions. */
    public long simulationTimestamp;
    /** Positions by entity id. */
    public final LinkedHashMapIntegerObject<GeneralEntityPositionData> positions =
        LinkedHashMapIntegerObject.getInstance();

    /**
     * Instances come only through getInstance, so each one can go back to the pool.
     */
    private EntitiesPositionInfo()
    {
    }

    /**
     * Gets an empty instance from the pool, or a new one if the pool is empty.
     * @return empty instance
     */
    public static EntitiesPositionInfo getInstance()
    {
        // ArrayDeque is not thread safe; every access to the pool is under its lock.
        synchronized (pool)
        {
            EntitiesPositionInfo epi = pool.poll();
            if (epi != null)
            {
                return epi;
            }
        }
        return new EntitiesPositionInfo();
    }

    /**
     * Clears the positions and returns the instance to the pool. It must not be used afterwards.
     */
    public void release()
    {
        // Cleared before it goes back, so getInstance hands out an empty instance.
        positions.clear();
        simulationTimestamp = 0;
        synchronized (pool)
        {
            // Pushed to the head, so the last released instance is the first reused.
            pool.push(this);
        }
    }
}
