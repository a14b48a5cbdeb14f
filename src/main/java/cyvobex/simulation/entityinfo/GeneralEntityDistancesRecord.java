package cyvobex.simulation.entityinfo;

import java.io.Serializable;

/**
 * Distances from one entity to the other entities, in ascending order. The first {@link #count} items of
 * {@link #distances} and {@link #entityIDs} are valid; the distances are squared if the owning
 * {@link EntitiesDistanceInfo} says so.
 */
public class GeneralEntityDistancesRecord implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Number of valid items. */
    public int count;
    /** Distances, ascending. */
    public double[] distances;
    /** Identifiers of the entities, parallel to the distances. */
    public int[] entityIDs;

    /**
     * Creates the record.
     * @param count number of valid items
     * @param distances distances, ascending
     * @param entityIDs identifiers of the entities, parallel to the distances
     */
    public GeneralEntityDistancesRecord(int count, double[] distances, int[] entityIDs)
    {
        // The arrays are kept, not copied; they may be longer than count, and items past count are
        // ignored.
        this.count = count;
        this.distances = distances;
        this.entityIDs = entityIDs;
    }
}
