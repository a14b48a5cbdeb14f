package cyvobex.simulation.ontology;

/**
 * A sensor seeing every entity within a radius.
 */
public class SensorSpherical extends SensorBase
{

    private final static long serialVersionUID = 15L;

    /** Radius of the sensor (m). */
    public double radiusM;

    /**
     * Gets the radius of the sensor (m).
     * 
     */
    @Override
    public double getMaxRangeM() {
        // The radius is the whole range, as the sensor sees equally in every direction.
        return radiusM;
    }

}
