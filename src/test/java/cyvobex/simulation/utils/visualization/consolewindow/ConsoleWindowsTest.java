/*
 * Checks console window layouts by dumping their drawings with GraphicsDump and comparing the text
 * lines with lists built by texts(x, y, cells). Every window has two columns, 100 and 50 wide, and
 * 20-pixel rows. The tests cover plain and history windows keeping only the newest rows, editable
 * windows replacing and removing rows by id, and the frame, title, scroll and serialization
 * behaviour of the editable history window.
 */
package cyvobex.simulation.utils.visualization.consolewindow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cyvobex.simulation.utils.FontMetrics;
import cyvobex.simulation.utils.visualization.Graphics;
import cyvobex.simulation.utils.visualization.GraphicsDump;
import cyvobex.simulation.utils.visualization.HistoryGraphics;
import cyvobex.simulation.utils.visualization.LinkedGraphics;
import cyvobex.simulation.utils.visualization.ScrollGraphics;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class ConsoleWindowsTest {

    private static final Font FONT = new Font("Dialog", Font.PLAIN, 12);
    /**
     * The columns add up to a 150-pixel window width, and the second column's text starts 100
     * pixels to the right of the first.
     */
    private static final int[] COLUMNS = {100, 50};
    private static final TextElements TITLE = new TextElements("Title", Color.YELLOW);
    /**
     * Style 0 is Font.PLAIN, so this width matches FONT and the title-centring arithmetic below.
     */
    private static final int TITLE_WIDTH = FontMetrics.stringWidth("Dialog", 0, 12, "Title");

    private static TextElements[] row(String a, String b) {
        return new TextElements[] {new TextElements(a, Color.RED), new TextElements(b, Color.GREEN)};
    }

    private static List<String> texts(Graphics g) {
        // Keeps only the text lines, dropping ortho, box, line and scroll entries.
        return GraphicsDump.dump(g).stream().filter(s -> s.startsWith("text")).collect(Collectors.toList());
    }

    /** The title at x (or none), then rows of two cells from y downward, in a window at (10, -10). */
    private static List<String> texts(int x, int y, String... cells) {
        List<String> out = new ArrayList<String>();
        // A negative x means no title line is expected. For example, texts(60, -40, "c", "d")
        // gives "text Title 60,-20 0 ffff00", "text c 15,-40 0 ff0000" and "text d 115,-40 0
        // 00ff00", with each further row 20 lower.
        if (x >= 0) {
            out.add("text Title " + x + ",-20 0 ffff00");
        }
        for (int i = 0; i < cells.length; i += 2, y -= 20) {
            out.add("text " + cells[i] + " 15," + y + " 0 ff0000");
            out.add("text " + cells[i + 1] + " 115," + y + " 0 00ff00");
        }
        return out;
    }

    @Test
    public void consoleWindowsDropTheOldestRow() {
        ConsoleWindow fixed = new ConsoleWindow(FONT, Color.GRAY, TITLE, COLUMNS, 2, 20);
        ConsoleWindow history = new HistoryConsoleWindow(FONT, Color.GRAY, TITLE, COLUMNS, 1, 20, 2,
                ScrollGraphics.SCROLLBAR_AS_NEEDED, ScrollGraphics.SCROLLBAR_NEVER, ScrollGraphics.DOWN);
        for (ConsoleWindow w : List.of(fixed, history)) {
            w.addRow(row("a", "b"));
            w.addRow(row("c", "d"));
            w.addRow(row("e", "f"));
            // The title is centred across the 150-pixel window that starts at x 10, and rows begin
            // at -40 under the title. Only c, d and e, f remain, so the third row pushed out the
            // first.
            assertEquals(texts(10 + (150 - TITLE_WIDTH) / 2, -40, "c", "d", "e", "f"), texts(w.drawWindow(5, 10, -10)));
        }
        // The height is -60 because it counts three 20-pixel lines, the title and two rows, drawn
        // downward from the top edge.
        assertEquals(List.of("ortho 5", "box 10,-10 150x-60 b3000000"), GraphicsDump.dump(fixed.drawWindow(5, 10, -10))
                .subList(0, 2));
        // The history window shows one row in a scroll view 20 pixels high.
        assertTrue(GraphicsDump.dump(history.drawWindow(5, 10, -10)).contains("scroll 150x20"));
    }

    @Test
    public void editableConsoleWindowReplacesAndRemovesRowsById() {
        EditableConsoleWindow w = new EditableConsoleWindow(FONT, Color.GRAY, TITLE, COLUMNS, 2, 20);
        assertTrue(w.addEditableRow(1, row("a", "b")));
        assertTrue(w.addEditableRow(2, row("c", "d")));
        // An existing id returns false, and the row is replaced in place, so e, f stays above c,
        // d.
        assertFalse(w.addEditableRow(1, row("e", "f")));
        int x = 10 + (150 - TITLE_WIDTH) / 2;
        assertEquals(texts(x, -40, "e", "f", "c", "d"), texts(w.drawWindow(5, 10, -10)));
        assertTrue(w.removeRow(1));
        // Removing an id that is no longer present returns false.
        assertFalse(w.removeRow(1));
        w.setTitle(TITLE); // before any title properties: centered as a whole
        assertEquals(texts(x, -40, "c", "d"), texts(w.drawWindow(5, 10, -10)));
    }

    @Test
    public void editableHistoryConsoleWindowHonoursHiddenTitleLinesAndMaxHistory() throws Exception {
        // Only the font, columns and row height are given here; the remaining settings come from
        // the setters below.
        EditableHistoryConsoleWindow w = new EditableHistoryConsoleWindow(FONT, COLUMNS, 20);
        w.setTitleProperties(TITLE);
        w.setTitleVisibility(false);
        w.setFrameProperties(1, Color.GRAY, true, true, true);
        w.setPositionProperties(5, 10, 10);
        w.setScrollingAttributes(2, 2, ScrollGraphics.SCROLLBAR_NEVER, ScrollGraphics.SCROLLBAR_NEVER,
                ScrollGraphics.DOWN);
        w.updateEditableRow(1, row("a", "b"));
        w.updateEditableRow(2, row("c", "d"));
        assertTrue(w.updateEditableRow(3, row("e", "f")));
        // With a history of two rows, adding row 3 has already dropped row 1.
        assertFalse(w.removeRow(1));
        Graphics g = w.drawWindow();
        // The outer frame runs from (10,-10) to (160,-50), with a row separator at -30 and a
        // column separator at x 110, which is 10 plus the first column's 100.
        assertTrue(GraphicsDump.dump(g).containsAll(List.of("scroll 150x40",
                "line 10,-10 160,-10 160,-50 10,-50 10,-10", "line 10,-30 160,-30", "line 110,-10 110,-50")));
        // The title is hidden, so no title line is expected and the first row sits at -20.
        assertEquals(texts(-1, -20, "c", "d", "e", "f"), texts(g));
        assertTrue(w.removeRow(2));

        w.setTitleVisibility(true);
        w.setTitleFrameProperties(false);
        HistoryGraphics h = new HistoryGraphics();
        h.addChild(w.drawWindow());
        // With the title frame turned off, the separator line at -30 is gone.
        assertFalse(GraphicsDump.dump(h).contains("line 10,-30 160,-30"));
        assertEquals(texts(10 + (149 - TITLE_WIDTH) / 2, -40, "e", "f"), texts(h));
        h.addChild(new LinkedGraphics(null, "entity", 1, 2));
        // The tree also contains a LinkedGraphics with a null child, and its serialized bytes must
        // equal those of its copy.
        assertArrayEquals(GraphicsDump.bytes(h), GraphicsDump.bytes(GraphicsDump.copy(h))); // read back equal

        EditableHistoryConsoleWindow untitled = new EditableHistoryConsoleWindow(FONT, COLUMNS, 20);
        untitled.setTitleVisibility(true); // but no title ever set
        untitled.setRowsNumber(1);
        // The title is visible but was never set, so the drawing must not contain a null node.
        assertFalse(GraphicsDump.dump(untitled.drawWindow()).contains("null"));
    }
}
