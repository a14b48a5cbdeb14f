package cyvobex.simulation.entityinfo;

import cyvobex.simulation.utils.LinkedHashMapIntegerObject;

import java.io.Serializable;
import java.util.ArrayDeque;

/**
 * Distances among the entities computed by one server at one simulation time, with the positions of all the
 * entities involved (those of neighbouring servers too). Instances are pooled: take one by
 * {@link #getInstance()}; its receiver returns it by {@link #release()}.
 */
public final class EntitiesDistanceInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Released instances ready for reuse. */
    private static final ArrayDeque<EntitiesDistanceInfo> pool = new ArrayDeque<EntitiesDistanceInfo>();

    /** Simulation time of the distances. */
    public long simulationTimestamp;
    /** True if the distances are squared. */
    public boolean isSquareDistance;
    /** Positions of all the entities involved, by entity id. */
    public final LinkedHashMapIntegerObject<GeneralEntityPositionData> respectiveEntities =
        LinkedHashMapIntegerObject.getInstance();
    /** Distances from each entity of the server to the others, by entity id. */
    public final LinkedHashMapIntegerObject<GeneralEntityDistancesRecord> distance =
        LinkedHashMapIntegerObject.getInstance();

    /**
     * Instances come only through getInstance, so each one can go back to the pool.
     */
    private EntitiesDistanceInfo()
    {
    }

    /**
     * Gets an empty instance from the pool, or a new one if the pool is empty.
     * @return empty instance
     */
    public static EntitiesDistanceInfo getInstance()
    {
        // ArrayDeque is not thread safe; every access to the pool is under its lock.
        synchronized (pool)
        {
            // Push and poll both work at the head, so the last released instance is the first
            // reused.
            EntitiesDistanceInfo edi = pool.poll();
            if (edi != null)
            {
                return edi;
            }
        }
        // Built outside the lock, since a new instance touches no shared state.
        return new EntitiesDistanceInfo();
    }

    /**
     * Clears the distances and positions and returns the instance to the pool. It must not be used afterwards.
     */
    public void release()
    {
        // Cleared here, so getInstance always hands out an empty instance.
        respectiveEntities.clear();
        distance.clear();
        simulationTimestamp = 0;
        isSquareDistance = false;
        synchronized (pool)
        {
            // Pushed only after clearing, so no other thread can take a half cleared instance.
            pool.push(this);
        }
    }
}
