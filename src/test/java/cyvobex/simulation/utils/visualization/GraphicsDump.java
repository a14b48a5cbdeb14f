/*
 * Flattens a Graphics tree into one text line per drawn node, so tests can compare drawings as
 * plain string lists, and round-trips a tree through Java serialization. The recursive dump
 * carries a running x, y offset: transform nodes add their translation and pass it down, while
 * group, ortho and linked nodes add a marker line and pass the offset unchanged to their children.
 * Node types matched by no branch add nothing.
 */
package cyvobex.simulation.utils.visualization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Test helper: lists the nodes of a Graphics tree at their summed translations, a missing node as "null"; serializes a tree. */
public class GraphicsDump {

    public static List<String> dump(Graphics g) {
        List<String> out = new ArrayList<String>();
        dump(g, 0, 0, out);
        return out;
    }

    private static void dump(Graphics g, double x, double y, List<String> out) {
        // Scroll nodes are reported only as part of the GroupGraphics branch, so a ScrollGraphics
        // is listed only when it is also a GroupGraphics. Coordinates are truncated by int casts,
        // so an offset of 10.7 prints as 10.
        if (g instanceof TransformGraphics t) {
            dump(t.child, x + t.translation[0], y + t.translation[1], out);
        } else if (g instanceof GroupGraphics gg) {
            if (g instanceof ScrollGraphics s) {
                out.add("scroll " + s.width + "x" + s.height);
            }
            gg.getChilds().forEach(c -> dump(c, x, y, out));
        } else if (g instanceof OrthoScreenGraphics o) {
            out.add("ortho " + o.alignment);
            dump(o.child, x, y, out);
        } else if (g instanceof LinkedGraphics l) {
            out.add("linked " + l.containerName);
            dump(l.child, x, y, out);
        } else if (g instanceof TextGraphics t) {
            // A text node's position is the summed offset alone. Its colour has the alpha masked
            // off, so Color.YELLOW prints as ffff00, while a box prints all eight ARGB digits.
            out.add(String.format("text %s %d,%d %d %06x", t.text, (int) x, (int) y, t.style, t.color.getRGB() & 0xffffff));
        } else if (g instanceof BoxGraphics b) {
            out.add(String.format("box %d,%d %dx%d %08x", (int) (x + b.x), (int) (y + b.y), (int) b.width,
                    (int) b.height, b.color.getRGB()));
        } else if (g instanceof LineGraphics l) {
            StringBuilder sb = new StringBuilder("line");
            // Each point pairs x[i] with y[i], both shifted by the offset.
            for (int i = 0; i < l.x.length; i++) {
                sb.append(' ').append((int) (x + l.x[i])).append(',').append((int) (y + l.y[i]));
            }
            out.add(sb.toString());
        } else if (g == null) {
            // A null child fails every instanceof test above, so it reaches this branch.
            out.add("null");
        }
    }

    public static byte[] bytes(Graphics g) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray flushes any buffered object data into the array.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(g);
        }
        return bytes.toByteArray();
    }

    public static Graphics copy(Graphics g) throws Exception {
        // A deep copy made by serializing and reading back, so every node in the tree must be
        // serializable.
        return (Graphics) new ObjectInputStream(new ByteArrayInputStream(bytes(g))).readObject();
    }
}
