package cyvobex.simulation.entityinfo.cartesian;

import cyvobex.simulation.entityinfo.GeneralEntityPositionData;

/**
 * Position of an entity in a cartesian world; the sensors see the position itself.
 */
public class CartesianEntityPositionData extends GeneralEntityPositionData
{
    private static final long serialVersionUID = 1L;

    /**
     * Public and mutable; the sensor target follows any change to these fields.
     */
    public double x;
    public double y;
    public double z;

    /**
     * Creates the position.
     * @param x x coordinate
     * @param y y coordinate
     * @param z z coordinate
     */
    public CartesianEntityPositionData(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The point seen by the sensors is the position itself, with no offset.
     */
    @Override
    public double getSenzorTargetX()
    {
        return x;
    }

    @Override
    public double getSenzorTargetY()
    {
        return y;
    }

    @Override
    public double getSenzorTargetZ()
    {
        return z;
    }
}
