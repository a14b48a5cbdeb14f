package cyvobex.simulation.utils.visualization;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Specification of the specialized graphical object containing one 'child'
 * which is translated, scaled and rotated. Each of the three transformation
 * steps is given by an array of three values and can be prescribed
 * independently.
 * 
 */
public class TransformGraphics extends Graphics {

    /**
     * child
     */
    public Graphics child;

    /**
     * Contains three numbers: translation in x, y, z axe
     */
    public double[] translation;
    /**
     * Contains three numbers: scale in x, y, z axe
     */
    public double[] scale;
    /**
     * Contains three numbers: rotation in x, y, z axe
     */
    public double[] rotation;

    public TransformGraphics() {
        // do nothing
    }

    /**
     * Constructor - each of translation, scale and rotation can be 'null'
     * 
     * @param child
     *            its componenets are transformed by the other parameters
     * @param translation
     *            three doubles containing translation in axe x, y, z or null
     * @param scale
     *            three doubles containing scale in axe x, y, z or null
     * @param rotation
     *            three doubles containing rotation or null
     */
    public TransformGraphics(Graphics child, double[] translation, double[] scale, double[] rotation) {
        // Each array must be null or have exactly three elements, otherwise
        // IllegalArgumentException is thrown. The arrays are stored by reference, so later changes
        // by the caller show up here.
        if (((translation != null && translation.length != 3) // check transform attributes
                || (scale != null && scale.length != 3) || (rotation != null && (rotation.length != 3)))) {
            throw new IllegalArgumentException("Wrong attributes");
        }
        this.child = child;
        this.translation = translation;
        this.scale = scale;
        this.rotation = rotation;
    }

    /**
     * Constructor - only translation is presented
     * 
     * @param child
     *            transformed graphical object
     * @param translation
     *            three doubles containing translation in axe x, y, z
     */
    public TransformGraphics(Graphics child, double[] translation) {
        this(child, translation, null, null);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Each array is preceded by a presence flag. A null array writes only false and no
        // doubles, and exactly indices 0 to 2 are written.
        out.writeBoolean(this.translation != null);
        if (this.translation != null) {
            out.writeDouble(translation[0]);
            out.writeDouble(translation[1]);
            out.writeDouble(translation[2]);
        }
        out.writeBoolean(this.scale != null);
        if (this.scale != null) {
            out.writeDouble(scale[0]);
            out.writeDouble(scale[1]);
            out.writeDouble(scale[2]);
        }
        out.writeBoolean(this.rotation != null);
        if (this.rotation != null) {
            out.writeDouble(rotation[0]);
            out.writeDouble(rotation[1]);
            out.writeDouble(rotation[2]);
        }
        // The child is written last, after all three optional arrays, and readExternal relies on
        // that order.
        out.writeObject(this.child);
    }

    @Override
    public void readExternal(ObjectInput in) throws ClassNotFoundException,
            IOException {
        // An array whose flag is false keeps its current value, which is null on a newly
        // constructed object.
        if (in.readBoolean()) {
            translation = new double[3];
            translation[0] = in.readDouble();
            translation[1] = in.readDouble();
            translation[2] = in.readDouble();
        }
        if (in.readBoolean()) {
            scale = new double[3];
            scale[0] = in.readDouble();
            scale[1] = in.readDouble();
            scale[2] = in.readDouble();
        }
        if (in.readBoolean()) {
            rotation = new double[3];
            rotation[0] = in.readDouble();
            rotation[1] = in.readDouble();
            rotation[2] = in.readDouble();
        }
        child = (Graphics) in.readObject();
    }

    @Override
    public final GraphicsType getGraphicsType() {
        return GraphicsType.TRANSFORM_GRAPHICS;
    }
}
