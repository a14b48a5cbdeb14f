package cyvobex.simulation.utils.visualization;

import aglobe.util.ConversionTools;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Overlay attached to the visual object of the container 'containerName', so
 * it follows that object on the screen. The 'child' hangs in pixels right and
 * down from the projected position shifted by 'offsetX', 'offsetY'.
 * 
 */
public class LinkedGraphics extends Graphics {

    public Graphics child;
    public String containerName;
    public double offsetX;
    public double offsetY;

    /**
     * Leaves every field unset; readExternal fills them in afterwards.
     */
    public LinkedGraphics() {
        // do nothing
    }

    /**
     * Constructor
     * 
     * @param child
     *            graphics drawn at the linked object
     * @param containerName
     *            name of the container whose visual object is followed
     * @param offsetX
     *            horizontal offset in pixels
     * @param offsetY
     *            vertical offset in pixels
     */
    public LinkedGraphics(Graphics child, String containerName, double offsetX, double offsetY) {
        this.child = child;
        this.containerName = containerName;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The order is name, offsets, child, the same as in readExternal. The name goes through
        // ConversionTools on both sides rather than through writeObject.
        ConversionTools.writeString(out, containerName);
        out.writeDouble(offsetX);
        out.writeDouble(offsetY);
        out.writeObject(child);
    }

    @Override
    public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
        containerName = ConversionTools.readString(in);
        offsetX = in.readDouble();
        offsetY = in.readDouble();
        // The child is read last because it may be a whole subtree of further Graphics objects.
        child = (Graphics) in.readObject();
    }

    @Override
    public GraphicsType getGraphicsType() {
        return GraphicsType.LINKED_GRAPHICS;
    }
}
