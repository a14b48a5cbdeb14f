package cyvobex.simulation.ontology;

import java.io.Serializable;

/**
 * One entity seen by a sensor: its name, type and the position of its sensor target.
 */
public class SensoryDataRecord implements Serializable
{

    /**
     * Java-serialized; a public field renamed under the same serialVersionUID is left at its
     * default when older data are read.
     */
    private final static long serialVersionUID = 15L;

    /** Name (container name) of the entity seen. */
    public String targetContainerName;
    /** Entity type name of the entity seen. */
    public String targetEntityType;
    /** Position of the sensor target of the entity seen. */
    public double targetX;
    public double targetY;
    public double targetZ;

}
