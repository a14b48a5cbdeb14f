package cyvobex.simulation.utils;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * Thread safe cache of the font metrics keyed by font name, style and size.
 * Fonts are measured off-screen, so no display is needed. A font which is
 * asked for and not registered is registered on demand.
 */
public class FontMetrics {

    /**
     * Entries are never removed, so the map grows by one for each distinct name, style and size
     * asked for.
     */
    private static final HashMap<String, java.awt.FontMetrics> metrics = new HashMap<String, java.awt.FontMetrics>();

    /**
     * Measures the font and keeps its metrics.
     */
    public static void registerFont(String fontName, int style, int size) {
        getMetrics(fontName, style, size);
    }

    /**
     * @return advance width of the text in pixels
     */
    public static int stringWidth(String fontName, int style, int size, String text) {
        return getMetrics(fontName, style, size).stringWidth(text);
    }

    /**
     * @return height of a line of the font in pixels
     */
    public static int getHeight(String fontName, int style, int size) {
        return getMetrics(fontName, style, size).getHeight();
    }

    /**
     * Synchronized because HashMap is not thread safe. Measuring under the lock also ensures each
     * key is measured once.
     */
    private static synchronized java.awt.FontMetrics getMetrics(String fontName, int style, int size) {
        // For example, ("Dialog", Font.BOLD, 12) gives "Dialog_1_12".
        String key = new StringBuilder(fontName).append("_").append(style).append("_").append(size).toString();
        java.awt.FontMetrics fm = metrics.get(key);
        if (fm == null) {
            // A 1x1 image is enough to get a graphics context without a display. The metrics do
            // not depend on the image size.
            BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = (Graphics2D) image.getGraphics();
            graphics.setFont(new Font(fontName, style, size));
            fm = graphics.getFontMetrics();
            graphics.dispose();
            metrics.put(key, fm);
        }
        return fm;
    }
}
