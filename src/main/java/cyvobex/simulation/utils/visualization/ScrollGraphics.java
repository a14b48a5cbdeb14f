package cyvobex.simulation.utils.visualization;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Scrolable graphical object. It consist of another graphical objects. 'width'
 * and 'height' are dimensions of the area where we have to see scrolled
 * objects. The actual height is given by a content size. Scrolling should be
 * realised by the one graphical object above the scrolled object which contains
 * all child's.
 * 
 */
public class ScrollGraphics extends GroupGraphics {

    /**
     * Bit flags for stickTo, combined with |. For example, LEFT | UP = 5, which is the default for
     * every constructor that omits stickTo.
     */
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int UP = 4;
    public static final int DOWN = 8;
    /**
     * Scrollbar policies are plain values, not bits. Each axis takes exactly one of them.
     */
    public static final int SCROLLBAR_AS_NEEDED = 0;
    public static final int SCROLLBAR_ALWAYS = 1;
    public static final int SCROLLBAR_NEVER = 2;
    public int width;
    public int height;
    /**
     * While false, setContentSize does nothing, and contentWidth and contentHeight are neither
     * written nor read by serialization.
     */
    public boolean manualContentSize;
    public int contentWidth; // if is specified
    public int contentHeight;// if is specified
    public int stickTo; // LEFT | RIGHT | UP | DOWN
    public int verticalScrollBarPolicy;
    public int horizontalScrollBarPolicy;
    public Color borderColor;

    /**
     * Leaves every field at its default; readExternal fills them in afterwards.
     */
    public ScrollGraphics() {
        super();
    }

    public ScrollGraphics(int width, int height, Color borderColor) {
        this(width, height, LEFT | UP, borderColor);
    }

    public ScrollGraphics(int width, int height, int stickTo, Color borderColor) {
        this(width, height, stickTo, SCROLLBAR_AS_NEEDED,
                SCROLLBAR_AS_NEEDED, borderColor);
    }

    public ScrollGraphics(int width, int height, int verticalScrollBarPolicy,
            int horizontalScrollBarPolicy, Color borderColor) {
        this(width, height, LEFT | UP, verticalScrollBarPolicy,
                horizontalScrollBarPolicy, borderColor);
    }

    /**
     * Constructor
     * 
     * @param width
     *            width of the viewing area
     * @param height
     *            height of the viewing area
     * @param stickTo
     *            LEFT, RIGHT, UP, DOWN or their combination
     * @param verticalScrollBarPolicy
     *            SCROLLBAR_AS_NEEDED | SCROLLBAR_ALWAYS | SCROLLBAR_NEVER
     * @param horizontalScrollBarPolicy
     *            SCROLLBAR_AS_NEEDED | SCROLLBAR_ALWAYS | SCROLLBAR_NEVER
     */
    public ScrollGraphics(int width, int height, int stickTo,
            int verticalScrollBarPolicy, int horizontalScrollBarPolicy,
            Color borderColor) {
        this(width, height, stickTo, verticalScrollBarPolicy,
                horizontalScrollBarPolicy, borderColor, null);
    }

    public ScrollGraphics(int width, int height, int stickTo,
            int verticalScrollBarPolicy, int horizontalScrollBarPolicy,
            Color borderColor, Color childrenColor) {
        // Starts with a new empty child list of its own.
        this(new ArrayList<Graphics>(), width, height, stickTo, verticalScrollBarPolicy,
                horizontalScrollBarPolicy, borderColor, childrenColor);
    }

    public ScrollGraphics(Collection<Graphics> childList, int width, int height,
            Color borderColor) {
        this(childList, width, height, LEFT | UP, borderColor);
    }

    public ScrollGraphics(Collection<Graphics> childList, int width, int height,
            int stickTo, Color borderColor) {
        this(childList, width, height, stickTo, SCROLLBAR_AS_NEEDED,
                SCROLLBAR_AS_NEEDED, borderColor);
    }

    public ScrollGraphics(Collection<Graphics> childList, int width, int height,
            int verticalScrollBarPolicy, int horizontalScrollBarPolicy,
            Color borderColor) {
        this(childList, width, height, LEFT | UP, verticalScrollBarPolicy,
                horizontalScrollBarPolicy, borderColor);
    }

    /**
     * Constructor
     * 
     * @param width
     *            width of the viewing area
     * @param height
     *            height of the viewing area
     * @param stickTo
     *            LEFT, RIGHT, UP, DOWN or their combination
     * @param verticalScrollBarPolicy
     *            SCROLLBAR_AS_NEEDED | SCROLLBAR_ALWAYS | SCROLLBAR_NEVER
     * @param horizontalScrollBarPolicy
     *            SCROLLBAR_AS_NEEDED | SCROLLBAR_ALWAYS | SCROLLBAR_NEVER
     * @param borderColor
     *            color of the border
     */
    public ScrollGraphics(Collection<Graphics> childList, int width, int height,
            int stickTo, int verticalScrollBarPolicy, int horizontalScrollBarPolicy,
            Color borderColor) {
        this(childList, width, height, stickTo, verticalScrollBarPolicy,
                horizontalScrollBarPolicy, borderColor, null);
    }

    /**
     * Constructor
     * 
     * @param width
     *            width of the viewing area
     * @param height
     *            height of the viewing area
     * @param stickTo
     *            LEFT, RIGHT, UP, DOWN or their combination
     * @param verticalScrollBarPolicy
     *            SCROLLBAR_AS_NEEDED | SCROLLBAR_ALWAYS | SCROLLBAR_NEVER
     * @param horizontalScrollBarPolicy
     *            SCROLLBAR_AS_NEEDED | SCROLLBAR_ALWAYS | SCROLLBAR_NEVER
     * @param borderColor
     *            color of the border
     * @param childrenColor
     *            color passed to the children
     */
    public ScrollGraphics(Collection<Graphics> childList, int width, int height,
            int stickTo, int verticalScrollBarPolicy, int horizontalScrollBarPolicy,
            Color borderColor, Color childrenColor) {
        // childrenColor may be null when a constructor without that parameter is used.
        super(childList, childrenColor);
        this.width = width;
        this.height = height;
        this.stickTo = stickTo;
        this.verticalScrollBarPolicy = verticalScrollBarPolicy;
        this.horizontalScrollBarPolicy = horizontalScrollBarPolicy;
        this.borderColor = borderColor;
        // Content size follows the content unless setManualContentSize(true) is called.
        this.manualContentSize = false;
    }

    public void setManualContentSize(boolean manual) {
        this.manualContentSize = manual;
    }

    /**
     * Returns false and keeps the old content size unless manual mode is already on, so
     * setManualContentSize(true) must come first.
     */
    public boolean setContentSize(int width, int height) {
        if (manualContentSize) {
            contentWidth = width;
            contentHeight = height;
            return true;
        }
        return false;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Superclass state goes first. readExternal must read every field in exactly this order.
        super.writeExternal(out);
        out.writeInt(width);
        out.writeInt(height);
        out.writeBoolean(manualContentSize);
        // The content size is present in the stream only when the flag just written is true. The
        // reader uses that flag to decide whether to read two more ints.
        if (manualContentSize) {
            out.writeInt(contentWidth);
            out.writeInt(contentHeight);
        }
        out.writeInt(stickTo);
        out.writeInt(verticalScrollBarPolicy);
        out.writeInt(horizontalScrollBarPolicy);
        // Written as an object, so a null border color survives the round trip.
        out.writeObject(borderColor);
    }

    @Override
    public void readExternal(ObjectInput in) throws ClassNotFoundException,
            IOException {
        super.readExternal(in);
        width = in.readInt();
        height = in.readInt();
        manualContentSize = in.readBoolean();
        // When the flag is false, contentWidth and contentHeight keep whatever values this object
        // already had.
        if (manualContentSize) {
            contentWidth = in.readInt();
            contentHeight = in.readInt();
        }
        stickTo = in.readInt();
        verticalScrollBarPolicy = in.readInt();
        horizontalScrollBarPolicy = in.readInt();
        borderColor = (Color) in.readObject();
    }

    @Override
    public final GraphicsType getGraphicsType() {
        return GraphicsType.SCROLL_GRAPHICS;
    }
}
