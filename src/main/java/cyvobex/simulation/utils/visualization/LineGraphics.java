package cyvobex.simulation.utils.visualization;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Line segment or polyline given by the parallel arrays of the point
 * coordinates x, y, z, drawn in 'color' with 'width' in pixels. Width 0 is
 * the default thin line.
 * 
 */
public class LineGraphics extends Graphics {

    /**
     * Color used when no color is given
     */
    private static final Color DEFAULT_COLOR = Color.WHITE;

    /**
     * These are parallel arrays: point i is (x[i], y[i], z[i]). writeExternal takes the count from
     * x, so y and z need at least as many entries.
     */
    public double[] x;
    public double[] y;
    public double[] z;
    public int width;
    public Color color;

    /**
     * Leaves every field unset; readExternal fills them in afterwards.
     */
    public LineGraphics() {
        // do nothing
    }

    /**
     * Constructor - line segment of the default width
     */
    public LineGraphics(double x1, double y1, double z1, double x2, double y2, double z2, Color color) {
        // For example, (0,0,0)-(1,1,0) becomes x {0,1}, y {0,1}, z {0,0} with width 0.
        this(x1, y1, z1, x2, y2, z2, 0, color);
    }

    /**
     * Constructor - line segment
     * 
     * @param width
     *            width of the line in pixels, 0 for the default thin line
     * @param color
     *            color of the line, null for the default color
     */
    public LineGraphics(double x1, double y1, double z1, double x2, double y2, double z2, int width, Color color) {
        this(new double[] {x1, x2}, new double[] {y1, y2}, new double[] {z1, z2}, width, color);
    }

    /**
     * Constructor - polyline of the default width
     */
    public LineGraphics(double[] x, double[] y, double[] z, Color color) {
        this(x, y, z, 0, color);
    }

    /**
     * Constructor - polyline
     * 
     * @param x
     *            x coordinates of the points
     * @param y
     *            y coordinates of the points
     * @param z
     *            z coordinates of the points
     * @param width
     *            width of the line in pixels, 0 for the default thin line
     * @param color
     *            color of the line, null for the default color
     */
    public LineGraphics(double[] x, double[] y, double[] z, int width, Color color) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        // Null is replaced here, so a constructed line always has a color. A line made by
        // readExternal has whatever color was written.
        this.color = (color != null) ? color : DEFAULT_COLOR;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The layout is: count, then x, y, z for each point, then width and color. Two points give
        // 4 + 2*3*8 = 52 bytes before the width.
        out.writeInt(x.length);
        for (int i = 0; i < x.length; i++) {
            out.writeDouble(x[i]);
            out.writeDouble(y[i]);
            out.writeDouble(z[i]);
        }
        out.writeInt(width);
        out.writeObject(color);
    }

    @Override
    public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
        int count = in.readInt();
        // Arrays are sized to the read count, so earlier array lengths never matter.
        x = new double[count];
        y = new double[count];
        z = new double[count];
        for (int i = 0; i < count; i++) {
            x[i] = in.readDouble();
            y[i] = in.readDouble();
            z[i] = in.readDouble();
        }
        width = in.readInt();
        color = (Color) in.readObject();
    }

    @Override
    public GraphicsType getGraphicsType() {
        return GraphicsType.LINE_GRAPHICS;
    }
}
