package cyvobex.simulation.ontology;

import java.io.Serializable;

/**
 * A sensor of an entity, registered at the DES hosting the entity. The DES sends the SensoryData of the sensor to
 * its return topic at most once per period of simulation time.
 */
public abstract class SensorBase implements Serializable
{

    private final static long serialVersionUID = 15L;

    /** Name (container name) of the entity owning the sensor. */
    public String entityName;
    /** Id of the entity owning the sensor, set by the DES. */
    public int entityID;
    /** Topic the SensoryData are sent to; also the key of the sensor. */
    public String sensorReturnTopic;
    /** Minimal simulation time between two SensoryData (ms). */
    public long period;
    /** Whether the last SensoryData sent was empty. */
    public boolean emptySetSent;

    /**
     * The first data are due at once.
     */
    private long lastSentTimestamp = Long.MIN_VALUE;

    /**
     * Gets the range of the sensor (m).
     * 
     */
    public abstract double getMaxRangeM();

    /**
     * Gets the simulation time of the last SensoryData sent.
     * 
     */
    public long getLastSentTimestamp() {
        // Long.MIN_VALUE until the first send, as the initial value of the field.
        return lastSentTimestamp;
    }

    /**
     * Sets the simulation time of the last SensoryData sent.
     * 
     */
    public void setLastSentTimestamp(long value) {
        // Set to the simulation time of each send; the next data are due only once period ms have
        // passed since then.
        this.lastSentTimestamp = value;
    }

    /**
     * Gets whether the last SensoryData sent was empty.
     * 
     */
    public boolean getEmptySetSent() {
        // Reads the public emptySetSent field, so both give the same value.
        return emptySetSent;
    }

}
