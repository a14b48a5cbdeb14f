package cyvobex.simulation.utils.visualization;

import java.io.Externalizable;

/**
 * Node of a serializable scene graph which is sent to the remote viewers and
 * drawn there. It carries no state of its own; each subclass writes and reads
 * its own fields. Higher z is drawn on top, siblings with the same z in the
 * order of the children.
 * 
 */
public abstract class Graphics implements Externalizable {

    /**
     * @return type tag the viewer uses to pick the drawing of this node
     */
    public abstract GraphicsType getGraphicsType();
}
