package cyvobex.simulation.utils.visualization;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Graphical object consisting of an ordered list of child objects. Children
 * which inherit the color from their parent get 'childrenColor' if it is set.
 * 
 */
public class GroupGraphics extends Graphics {

    /**
     * Color passed to the children, or null
     */
    public Color childrenColor;

    /**
     * This is whatever collection the constructor got. readExternal replaces it with an ArrayList.
     */
    private Collection<Graphics> childs;

    public GroupGraphics() {
        this(new ArrayList<Graphics>(), null);
    }

    /**
     * Constructor
     * 
     * @param childList
     *            list of the children, used directly
     * @param childrenColor
     *            color passed to the children or null
     */
    public GroupGraphics(Collection<Graphics> childList, Color childrenColor) {
        // No copy is made, so later changes to childList show here and in what writeExternal
        // sends.
        this.childs = childList;
        this.childrenColor = childrenColor;
    }

    /**
     * Appends the child at the end of the children.
     */
    public void addChild(Graphics child) {
        childs.add(child);
    }

    /**
     * @return live collection of the children
     */
    public Collection<Graphics> getChilds() {
        return childs;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(childrenColor);
        // The count goes before the children so readExternal knows how many to read. childrenColor
        // comes first in both methods.
        out.writeInt(childs.size());
        for (Graphics child : childs) {
            out.writeObject(child);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
        childrenColor = (Color) in.readObject();
        int count = in.readInt();
        // A fresh list replaces the old one, so earlier children never remain after a read.
        childs = new ArrayList<Graphics>(count);
        for (int i = 0; i < count; i++) {
            childs.add((Graphics) in.readObject());
        }
    }

    @Override
    public GraphicsType getGraphicsType() {
        return GraphicsType.GROUP_GRAPHICS;
    }
}
