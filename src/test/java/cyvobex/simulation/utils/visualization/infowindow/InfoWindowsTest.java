/*
 * Checks the layouts of the basic and bar info windows against GraphicsDump output, using an owner
 * agent on a platform started and shut down around each test. Expected coordinates come from H,
 * the Arial 12 plain line height, and HB, the larger of the plain and bold heights, so the
 * assertions hold for any font metrics.
 */
package cyvobex.simulation.utils.visualization.infowindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import aglobe.container.agent.Agent;
import aglobe.platform.Platform;

import cyvobex.simulation.utils.FontMetrics;
import cyvobex.simulation.utils.visualization.GraphicsDump;
import cyvobex.simulation.utils.visualization.VisualModule;
import cyvobex.simulation.utils.visualization.VisualModuleTest;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InfoWindowsTest {

    private static final int H = FontMetrics.getHeight("Arial", Font.PLAIN, 12);
    private static final int HB = Math.max(H, FontMetrics.getHeight("Arial", Font.BOLD, 12));

    private Agent owner;

    @Before
    public void setUp() throws Exception {
        owner = Platform.start(Map.of("nogui", "true")).createAgent("owner", VisualModuleTest.Owner.class.getName());
    }

    @After
    public void tearDown() {
        Platform.shutdown();
    }

    private static List<String> dump(InfoWindow w) {
        // An empty text dumps as "text" followed by two spaces, so this drops empty text nodes.
        return GraphicsDump.dump(w.drawGraphics()).stream().filter(s -> !s.startsWith("text  "))
                .collect(Collectors.toList());
    }

    @Test
    public void basicWindowLaysOutTitleAndMarkedUpText() {
        InfoWindowBasic w = new InfoWindowBasic(owner, VisualModule.NON_RELATED_CONTAINER);
        // Going by the expected lines below, "<b>" makes the title bold (style 1), "<n>" starts a
        // new line and "<cFF0000>" turns the text red.
        w.setContent("<b>Head", "x<n><cFF0000>y");
        List<String> d = dump(w);
        // The first content line sits HB + 11 below the top and the second one H lower. With HB =
        // H = 15, they are at -26 and -41.
        int top = -(HB + 11);
        assertEquals(List.of("text Head 4,-4 1 ffffff", "text x 4," + top + " 0 ffffff",
                "text y 4," + (top - H) + " 0 ff0000"),
                d.stream().filter(s -> s.startsWith("text")).collect(Collectors.toList()));
        // The first dump line is the linked marker with the owner's container name.
        assertEquals("linked " + owner.getContainer().getContainerName(), d.get(0));
        // Any width is accepted. The height is HB + 2H + 15, which is the title plus two content
        // lines plus margins.
        assertTrue(d.get(1).matches("box 0,0 \\d+x-" + (HB + 2 * H + 15) + " 80000000"));
    }

    @Test
    public void barWindowDrawsLabelsAndBarsOfTheirValues() {
        InfoWindowBar w = new InfoWindowBar(owner, VisualModule.NON_RELATED_CONTAINER);
        w.setContent("T", new BarDescriptor[] {new BarDescriptor("cpu", 40, Color.GREEN),
                new BarDescriptor("mem", 100, Color.BLUE)});
        List<String> d = dump(w);
        // Bars start 3 pixels to the right of the widest label, and labels start at x 4.
        int x = 4 + 3 + Math.max(FontMetrics.stringWidth("Arial", Font.PLAIN, 12, "cpu"),
                FontMetrics.stringWidth("Arial", Font.PLAIN, 12, "mem"));
        int top = -(H + 11);
        // Rows are H + 3 apart. Each value bar is drawn over a 50-wide grey box, and the value is
        // halved: cpu 40 gives 20 pixels, mem 100 gives the full 50.
        assertTrue(d.containsAll(List.of("text cpu 4," + top + " 0 ffffff", "text mem 4," + (top - H - 3) + " 0 ffffff",
                "box " + x + "," + (top - 3) + " 50x-" + (H - 6) + " ff404040",
                "box " + x + "," + (top - 3) + " 20x-" + (H - 6) + " ff00ff00",
                "box " + x + "," + (top - H - 6) + " 50x-" + (H - 6) + " ff0000ff")));
    }
}
