package cyvobex.simulation.ontology;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a sensor sees at one simulation time: a record per entity in its range.
 */
public class SensoryData implements Serializable
{

    /**
     * The record list starts empty, never null, so data with no entity in range carry an empty
     * list.
     */
    private final static long serialVersionUID = 15L;

    /** Simulation time of the data (ms). */
    public long simulationTimestamp;
    /** The entities seen. */
    public List<SensoryDataRecord> sensoryDataRecords = new ArrayList<SensoryDataRecord>();

}
