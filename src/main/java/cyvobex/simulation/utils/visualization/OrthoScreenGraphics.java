package cyvobex.simulation.utils.visualization;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Two-dimensional overlay in screen pixels, independent of the camera. The
 * origin of the 'child' is the screen edge or corner given by 'alignment'
 * (LEFT 1, RIGHT 2, TOP 4, BOTTOM 8 or their combination); y grows upward.
 * 
 */
public class OrthoScreenGraphics extends Graphics {

    public Graphics child;
    /**
     * These are bit flags. For example, RIGHT | TOP = 2 | 4 = 6 puts the origin at the top right
     * corner.
     */
    public int alignment;

    /**
     * Leaves every field unset; readExternal fills them in afterwards.
     */
    public OrthoScreenGraphics() {
        // do nothing
    }

    /**
     * Constructor
     * 
     * @param child
     *            graphics drawn on the screen
     * @param alignment
     *            LEFT 1, RIGHT 2, TOP 4, BOTTOM 8 or their combination
     */
    public OrthoScreenGraphics(Graphics child, int alignment) {
        this.child = child;
        this.alignment = alignment;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // alignment goes before child in both directions.
        out.writeInt(alignment);
        out.writeObject(child);
    }

    @Override
    public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
        alignment = in.readInt();
        child = (Graphics) in.readObject();
    }

    @Override
    public GraphicsType getGraphicsType() {
        return GraphicsType.ORTHO_SCREEN_GRAPHICS;
    }
}
