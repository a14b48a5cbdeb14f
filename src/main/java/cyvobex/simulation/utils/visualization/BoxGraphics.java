package cyvobex.simulation.utils.visualization;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Filled rectangle in the XY plane with the corner at 'x', 'y'. Width and
 * height are signed, e.g. a negative height extends the box downward. The
 * color may be translucent.
 * 
 */
public class BoxGraphics extends Graphics {

    public double x;
    public double y;
    public double width;
    public double height;
    public Color color;

    /**
     * Leaves every field unset; readExternal fills them in afterwards.
     */
    public BoxGraphics() {
        // do nothing
    }

    /**
     * Constructor
     * 
     * @param x
     *            x of the corner
     * @param y
     *            y of the corner
     * @param width
     *            signed width
     * @param height
     *            signed height
     * @param color
     *            fill color
     */
    public BoxGraphics(double x, double y, double width, double height, Color color) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.color = color;
    }

    /**
     * The order must match readExternal: x, y, width, height, then color.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(width);
        out.writeDouble(height);
        // A null color is written as null and read back as null.
        out.writeObject(color);
    }

    @Override
    public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
        x = in.readDouble();
        y = in.readDouble();
        width = in.readDouble();
        height = in.readDouble();
        // The cast throws ClassCastException if the stream holds anything but a Color or null.
        color = (Color) in.readObject();
    }

    @Override
    public GraphicsType getGraphicsType() {
        return GraphicsType.BOX_GRAPHICS;
    }
}
