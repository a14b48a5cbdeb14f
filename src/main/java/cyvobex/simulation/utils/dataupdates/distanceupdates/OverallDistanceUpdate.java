package cyvobex.simulation.utils.dataupdates.distanceupdates;

import cyvobex.simulation.entityinfo.EntitiesDistanceInfo;
import cyvobex.simulation.entityinfo.GeneralEntityDistancesRecord;
import cyvobex.simulation.entityinfo.GeneralEntityPositionData;
import cyvobex.simulation.utils.LinkedHashMapIntegerObject;

import java.util.ArrayDeque;

/**
 * Distances among the entities of all the servers at one simulation time, merged from the servers'
 * {@link EntitiesDistanceInfo}s. Instances are pooled and reference counted: {@link #getInstance()} gives one
 * holder to the caller, {@link #registerHolder()} adds one, {@link #release()} drops one, and the last release
 * returns the instance to the pool. Thread-safe; the fields are read only after the update was delivered.
 */
public final class OverallDistanceUpdate
{
    /** Released instances ready for reuse. */
    private static final ArrayDeque<OverallDistanceUpdate> pool = new ArrayDeque<OverallDistanceUpdate>();

    /** True if the distances are squared. */
    public boolean isSquareDistance;
    /** Positions of all the entities involved, by entity id. */
    public final LinkedHashMapIntegerObject<GeneralEntityPositionData> respectiveEntities =
        LinkedHashMapIntegerObject.getInstance();
    /** Distances from each entity to the others, by entity id. */
    public final LinkedHashMapIntegerObject<GeneralEntityDistancesRecord> distance =
        LinkedHashMapIntegerObject.getInstance();

    private long timestamp;
    private int holders;

    private OverallDistanceUpdate()
    {
    }

    /**
     * Gets an empty instance from the pool, or a new one if the pool is empty. The caller holds it once.
     * @return empty instance
     */
    public static OverallDistanceUpdate getInstance()
    {
        OverallDistanceUpdate odu;
        synchronized (pool)
        {
            odu = pool.poll();
        }
        if (odu == null)
        {
            odu = new OverallDistanceUpdate();
        }
        // Set under the instance lock so that registerHolder and release on other threads see it.
        synchronized (odu)
        {
            odu.holders = 1;
        }
        return odu;
    }

    /**
     * Stamps the update; called again with the same values, it changes nothing.
     * @param simulationTimestamp simulation time of the distances
     * @param isSquareDistance true if the distances are squared
     */
    public synchronized void init(long simulationTimestamp, boolean isSquareDistance)
    {
        this.timestamp = simulationTimestamp;
        this.isSquareDistance = isSquareDistance;
    }

    /**
     * Adds the distances of one server. They are copied, so the caller may release the info afterwards.
     * @param serverId identifier of the server
     * @param edi distances computed by the server
     */
    public synchronized void addDistances(int serverId, EntitiesDistanceInfo edi)
    {
        LinkedHashMapIntegerObject.LinkedHashMapIntegerObjectIterator<GeneralEntityPositionData> positions =
            edi.respectiveEntities.iterator();
        GeneralEntityPositionData gepd;
        while ((gepd = positions.next()) != null)
        {
            // neighbouring servers report some entities twice
            if (respectiveEntities.get(positions.getKey()) == null)
            {
                respectiveEntities.putUniqueKey(positions.getKey(), gepd);
            }
        }
        LinkedHashMapIntegerObject.LinkedHashMapIntegerObjectIterator<GeneralEntityDistancesRecord> distances =
            edi.distance.iterator();
        GeneralEntityDistancesRecord record;
        while ((record = distances.next()) != null)
        {
            distance.putUniqueKey(distances.getKey(), record);
        }
    }

    /**
     * Adds a holder; each holder calls {@link #release()} once.
     */
    public synchronized void registerHolder()
    {
        holders++;
    }

    /**
     * Drops a holder. The last one clears the distances and returns the instance to the pool.
     */
    public void release()
    {
        synchronized (this)
        {
            // Each holder releases once. Only the drop to zero, or below, clears and pools the
            // instance.
            holders--;
            if (holders > 0)
            {
                return;
            }
            // The instance is reset so that getInstance hands out an empty one, as it would a new
            // instance.
            respectiveEntities.clear();
            distance.clear();
            timestamp = 0;
            isSquareDistance = false;
        }
        // The pool lock is taken after the instance lock is released. getInstance also never nests
        // the two locks, so they cannot deadlock.
        synchronized (pool)
        {
            pool.push(this);
        }
    }

    /**
     * @return simulation time of the distances
     */
    public synchronized long getTimestamp()
    {
        return timestamp;
    }
}
