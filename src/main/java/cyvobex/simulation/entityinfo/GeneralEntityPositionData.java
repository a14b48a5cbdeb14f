package cyvobex.simulation.entityinfo;

import java.io.Serializable;

/**
 * Position of an entity in a world of any kind. It gives the point that the sensors see.
 */
public abstract class GeneralEntityPositionData implements Serializable
{
    /**
     * Positions travel inside the serializable position and distance infos, so the fixed UID keeps
     * the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @return x coordinate of the point seen by the sensors
     */
    public abstract double getSenzorTargetX();

    /**
     * @return y coordinate of the point seen by the sensors
     */
    public abstract double getSenzorTargetY();

    /**
     * @return z coordinate of the point seen by the sensors
     */
    public abstract double getSenzorTargetZ();
}
