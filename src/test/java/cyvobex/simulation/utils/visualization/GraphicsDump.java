package cyvobex.simulation.utils.visualization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Test helper: lists the nodes of a Graphics tree at their summed translations; serializes a tree. */
public class GraphicsDump {

    public static List<String> dump(Graphics g) {
        List<String> out = new ArrayList<String>();
        dump(g, 0, 0, out);
        return out;
    }

    private static void dump(Graphics g, double x, double y, List<String> out) {
        if (g instanceof TransformGraphics) {
            TransformGraphics t = (TransformGraphics) g;
            dump(t.child, x + t.translation[0], y + t.translation[1], out);
        } else if (g instanceof GroupGraphics) {
            if (g instanceof ScrollGraphics) {
                out.add("scroll " + ((ScrollGraphics) g).width + "x" + ((ScrollGraphics) g).height);
            }
            ((GroupGraphics) g).getChilds().forEach(c -> dump(c, x, y, out));
        } else if (g instanceof OrthoScreenGraphics) {
            out.add("ortho " + ((OrthoScreenGraphics) g).alignment);
            dump(((OrthoScreenGraphics) g).child, x, y, out);
        } else if (g instanceof LinkedGraphics) {
            out.add("linked " + ((LinkedGraphics) g).containerName);
            dump(((LinkedGraphics) g).child, x, y, out);
        } else if (g instanceof TextGraphics) {
            TextGraphics t = (TextGraphics) g;
            out.add(String.format("text %s %d,%d %d %06x", t.text, (int) x, (int) y, t.style, t.color.getRGB() & 0xffffff));
        } else if (g instanceof BoxGraphics) {
            BoxGraphics b = (BoxGraphics) g;
            out.add(String.format("box %d,%d %dx%d %08x", (int) (x + b.x), (int) (y + b.y), (int) b.width,
                    (int) b.height, b.color.getRGB()));
        } else if (g instanceof LineGraphics) {
            LineGraphics l = (LineGraphics) g;
            StringBuilder sb = new StringBuilder("line");
            for (int i = 0; i < l.x.length; i++) {
                sb.append(' ').append((int) (x + l.x[i])).append(',').append((int) (y + l.y[i]));
            }
            out.add(sb.toString());
        }
    }

    public static byte[] bytes(Graphics g) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(g);
        }
        return bytes.toByteArray();
    }

    public static Graphics copy(Graphics g) throws Exception {
        return (Graphics) new ObjectInputStream(new ByteArrayInputStream(bytes(g))).readObject();
    }
}
