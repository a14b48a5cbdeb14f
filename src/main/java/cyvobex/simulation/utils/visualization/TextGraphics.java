package cyvobex.simulation.utils.visualization;

import aglobe.util.ConversionTools;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Specification of the graphical object specified by the text using specified
 * font and presented in specified colors of the font and outline.
 * 'align' specifies position of the text.
 * 
 */
public class TextGraphics extends Graphics {

    /**
     * Alignment bits combined with |. For example, ALIGN_LEFT | ALIGN_TOP = 5 aligns the text to
     * the left and top.
     */
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int ALIGN_TOP = 4;
    public static final int ALIGN_BOTTOM = 8;

    public String text;
    public String fontName;
    public int style;
    public int size;
    public Color color;
    public Color outlineColor;
    public boolean inheritColorFromParentIfPossible;

    public int align;

    /**
     * Leaves every field unset; readExternal fills them in afterwards.
     */
    public TextGraphics() {
        // do nothing
    }

    /**
     * Constructor
     * 
     * @param text
     *            text
     * @param fontName
     *            font name
     * @param style
     *            Font.BOLD | Font.ITALIC | Font.PLAIN
     * @param size
     *            size of the font
     * @param color
     *            color of the text
     * @param outlineColor
     *            color of the outline
     * @param align
     *            ALIGN_LEFT, ALIGN_RIGHT, ALIGN_TOP, ALIGN_BOTTOM or their
     *            combination
     * @param inheritColorFromParentIfPossible
     *            use color from parent graphical object (if exists)
     */
    public TextGraphics(String text, String fontName, int style, int size, Color color, Color outlineColor,
            int align, boolean inheritColorFromParentIfPossible) {
        super();
        this.text = text;
        this.fontName = fontName;
        this.style = style;
        this.size = size;
        this.color = color;
        this.outlineColor = outlineColor;
        this.align = align;
        this.inheritColorFromParentIfPossible = inheritColorFromParentIfPossible;
    }

    /**
     * Constructor
     * 
     * @param text
     *            text
     * @param fontName
     *            font name
     * @param style
     *            Font.BOLD | Font.ITALIC | Font.PLAIN
     * @param size
     *            size of the font
     * @param color
     *            color of the text
     * @param outlineColor
     *            color of the outline
     * @param align
     *            ALIGN_LEFT, ALIGN_RIGHT, ALIGN_TOP, ALIGN_BOTTOM or their
     *            combination
     */
    public TextGraphics(String text, String fontName, int style, int size, Color color, Color outlineColor,
            int align) {
        // Text keeps its own color rather than inheriting one from the parent.
        this(text, fontName, style, size, color, outlineColor, align, false);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Only this class's fields are written, with no superclass state. readExternal mirrors
        // exactly this order.
        ConversionTools.writeString(out, text);
        ConversionTools.writeString(out, fontName);
        out.writeInt(style);
        out.writeInt(size);
        // Colors are written as objects, so null text or outline colors are kept.
        out.writeObject(color);
        out.writeObject(outlineColor);
        out.writeInt(align);
        out.writeBoolean(inheritColorFromParentIfPossible);
    }

    @Override
    public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
        // Must read in exactly the order writeExternal writes.
        text = ConversionTools.readString(in);
        fontName = ConversionTools.readString(in);
        style = in.readInt();
        size = in.readInt();
        color = (Color) in.readObject();
        outlineColor = (Color) in.readObject();
        align = in.readInt();
        inheritColorFromParentIfPossible = in.readBoolean();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("TextGraphics");
        sb.append(": ").append("[Text=").append(text).append("]");
        return sb.toString();
    }

    @Override
    public GraphicsType getGraphicsType() {
        return GraphicsType.TEXT_GRAPHICS;
    }
}
