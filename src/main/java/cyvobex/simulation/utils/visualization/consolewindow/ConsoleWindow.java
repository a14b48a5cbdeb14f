package cyvobex.simulation.utils.visualization.consolewindow;

import cyvobex.simulation.utils.visualization.BoxGraphics;
import cyvobex.simulation.utils.visualization.GroupGraphics;
import cyvobex.simulation.utils.visualization.LineGraphics;
import cyvobex.simulation.utils.visualization.OrthoScreenGraphics;
import cyvobex.simulation.utils.visualization.TextGraphics;
import cyvobex.simulation.utils.visualization.TransformGraphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Graphical console window implementation. Window look consists of title and set of rows, each with own font color.
 */
public class ConsoleWindow
{
	/**
	 * Depth of the background layer; frames, title and texts are placed just above it at +0.1 and
	 * +0.2 so they are drawn over the background.
	 */
	protected static final double ZCOORD = 10.0;
	/**
	 * Alpha of the black background, so whatever lies behind the window stays partly visible.
	 */
	protected static final float BACKGROUND_ALPHA = 0.7f;
	
	protected Color frameColor;
	
	protected Font font;
	protected FontMetrics fontMetrics;
	
	protected int[] columnWidths;
	protected int rowCount;
	protected int rowHeight;
	protected int textHorizontalGap;
	protected int windowWidth;
	protected int windowHeight;
	
	protected boolean visibleHorizontalLines = false;
	protected boolean visibleVerticalLines = false;
	
	protected GroupGraphics titleGroup;
	
	protected GroupGraphics[] rowGroups;
	
	
	/**
	 * Constructs new ConsoleWindow instance, with specified parameters.
	 *
	 * @param font Font to draw window texts with
	 * @param frameColor color for window frames
	 * @param title text elements for title in the form of TextElements class instance
	 * @param columnWidths size in pixels for all columns, first column has index 0
	 * @param rows count of rows, shown in the message window
	 * @param rowHeight height in pixels of each row
	 */
	public ConsoleWindow(Font font, Color frameColor, TextElements title, int[] columnWidths, int rows, int rowHeight) {
		this.frameColor = frameColor;
		
		this.columnWidths = columnWidths;
		this.rowCount = rows;
		this.rowHeight = rowHeight;
		// Left padding of text inside a cell, tied to the row height; for example a row height of
		// 20 gives a gap of 5 pixels.
		this.textHorizontalGap = rowHeight / 4;
		
		windowWidth = 0;
		for (int columnWidth : columnWidths)
			windowWidth += columnWidth;
		
		// One extra row is for the title, so 5 rows of height 20 give a height of 120 pixels.
		windowHeight = (1 + rowCount) * this.rowHeight;
		
		this.font = font;
		// Font metrics must exist before the title is built, because centering the title measures
		// its text width.
		fontMetrics = getFontMetrics();
		// The window width must already be summed here, because the title is centered against it.
		titleGroup = buildTitleGraphics(title);
		rowGroups = new GroupGraphics[rows];
	}
	
	
	/**
	 * Measures text on a 1x1 off-screen image, so no visible component is needed to get font
	 * metrics.
	 */
	private FontMetrics getFontMetrics() {
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = (Graphics2D)image.getGraphics();
		graphics.setFont(font);
		FontMetrics fontMetrics = graphics.getFontMetrics();
		graphics.dispose();
		return fontMetrics;
	}
	
	
	/**
	 * Creates horizontally centered title text graphics elements from given text elements
	 * @param textElements text elements for the window title
	 * @return graphics elements for the title
	 */
	protected GroupGraphics buildTitleGraphics(TextElements textElements) {
		GroupGraphics gg = new GroupGraphics();
		
		int titleWidth = 0;
		for (String text : textElements.texts)
			titleWidth += fontMetrics.stringWidth(text);
		
		// Centers the title parts as one block; if the title is wider than the window, x goes
		// negative and the text spills past the left edge.
		int x = (windowWidth - titleWidth) / 2;
		// Y grows upward and rows extend into negative y, so half a row down puts the text in the
		// middle of the title row.
		int y = -rowHeight / 2;
		
		for (int i = 0; i < textElements.texts.length; i++) {
			String text = textElements.texts[i];
			Color color = textElements.colors[i];
			TextGraphics textGraphics = new TextGraphics(text, font.getName(), font.getStyle(), font.getSize(), color,
					Color.BLACK, TextGraphics.ALIGN_LEFT);
			gg.addChild(new TransformGraphics(textGraphics, new double[] { x, y, 0 }));
			x += fontMetrics.stringWidth(text);
		}
		
		return gg;
	}
	
	
	/**
	 * Clears all rows within the window.
	 */
	public void clear() {
		// A new empty array is used; all slots become null, and this is what marks a row as empty.
		rowGroups = new GroupGraphics[rowCount];
	}
	
	
	/**
	 * Adds new row at the bottom of current rows set.
	 * If current rows count reaches window row count, a single row is removed from the row set.
	 * @param rowText set of text elements for the rows, one for each column
     */
	public void addRow(TextElements[] rowText) {
		GroupGraphics rowGroup = createRowGroup(rowText);
		// A filled last slot means the window is full. Every row then moves up one place, the
		// oldest row is dropped, and the new row goes at the bottom.
		if (rowGroups[rowCount - 1] != null) {
			for (int i = 0; i < rowCount - 1; i++)
				rowGroups[i] = rowGroups[i + 1];
			rowGroups[rowCount - 1] = rowGroup;
		}
		else {
			// Rows are always packed from index 0, so the first null slot is the next free place
			// at the bottom.
			for (int i = 0; i < rowCount; i++) {
				if (rowGroups[i] == null) {
					rowGroups[i] = rowGroup;
					break;
				}
			}
		}
	}
	
	
	/**
	 * Builds one row from its column texts. Columns beyond the shorter of the two arrays are
	 * ignored, and a null column leaves that cell empty while still moving x by the column width.
	 */
	protected GroupGraphics createRowGroup(TextElements[] textInColumns) {
		GroupGraphics rowGroup = new GroupGraphics();
		
		int x0 = textHorizontalGap;
		int y = -rowHeight / 2;
		for (int column = 0; column < columnWidths.length; column++) {
			if (column == textInColumns.length)
				break;
			TextElements textInColumn = textInColumns[column];
			if (textInColumn != null) {
				int x = x0;
				for (int i = 0; i < textInColumn.texts.length; i++) {
					String text = textInColumn.texts[i];
					Color color = textInColumn.colors[i];
					TextGraphics textGraphics =
							new TextGraphics(text, font.getName(), font.getStyle(), font.getSize(), color, Color.BLACK, TextGraphics.ALIGN_LEFT);
					rowGroup.addChild(new TransformGraphics(textGraphics, new double[] { x, y, 0 }));
					// The parts of a cell are drawn one after another with 1 pixel between them;
					// text is not clipped at the column boundary.
					x += fontMetrics.stringWidth(text) + 1;
				}
			}
			x0 += columnWidths[column];
		}
		
		return rowGroup;
	}
	
	
	/**
	 * Gets ConsoleWindow width in pixels.
	 * @return ConsoleWindow width.
	 */
	public int getWindowWidth() {
		return windowWidth;
	}
	
	
	/**
	 * Gets ConsoleWindow height in pixels.
	 * @return ConsoleWindow height.
	 */
	public int getWindowHeight() {
		return windowHeight;
	}
	
	
	/**
	 * Creates graphics elements for the message window from its current state.
	 *
	 * @param windowAlignment alignment of the window on the screen
	 * @param offsetX horizontal offset of the message window
	 * @param offsetY vertical offset of the message window
	 * @return window graphics elements
	 */
	public OrthoScreenGraphics drawWindow(int windowAlignment, int offsetX, int offsetY) {
		GroupGraphics gg1 = new GroupGraphics();
		drawBackground(gg1);
		GroupGraphics gg2 = new GroupGraphics();
		drawFrames(gg2);
		GroupGraphics gg3 = new GroupGraphics();
		drawTitle(gg3);
		GroupGraphics gg4 = new GroupGraphics();
		drawTexts(gg4);
		
		GroupGraphics gg = new GroupGraphics();
		gg.addChild(new TransformGraphics(gg1, new double[] { offsetX, offsetY, ZCOORD }));
		gg.addChild(new TransformGraphics(gg2, new double[] { offsetX, offsetY, ZCOORD + 0.1 }));
		gg.addChild(new TransformGraphics(gg3, new double[] { offsetX, offsetY, ZCOORD + 0.2 }));
		// Row texts are shifted down by one row height so they start below the title row.
		gg.addChild(new TransformGraphics(gg4, new double[] { offsetX, offsetY - rowHeight, ZCOORD + 0.2 }));
		
		return new OrthoScreenGraphics(gg, windowAlignment);
	}
	
	
	protected void drawBackground(GroupGraphics gg) {
		// A negative height extends the box downward from the top-left corner at the origin.
		gg.addChild(new BoxGraphics(0, 0, windowWidth, -windowHeight, new Color(0, 0, 0, BACKGROUND_ALPHA)));
	}
	
	
	protected void drawFrames(GroupGraphics gg) {
		gg.addChild(new LineGraphics(0, 0, 0, windowWidth, 0, 0, frameColor));
		gg.addChild(new LineGraphics(0, -rowHeight, 0, windowWidth, -rowHeight, 0, frameColor));
		gg.addChild(new LineGraphics(0, -windowHeight, 0, windowWidth, -windowHeight, 0, frameColor));
		gg.addChild(new LineGraphics(0, 0, 0, 0, -windowHeight, 0, frameColor));
		gg.addChild(new LineGraphics(windowWidth, 0, 0, windowWidth, -windowHeight, 0, frameColor));
		
		if (visibleHorizontalLines) {
			int y = -2 * rowHeight;
			for (int row = 0; row < rowCount - 1; row++) {
				gg.addChild(new LineGraphics(0, y, 0, windowWidth, y, 0, frameColor));
				y -= rowHeight;
			}
		}
		
		if (visibleVerticalLines) {
			int x = 0;
			for (int i = 0; i < columnWidths.length - 1; i++) {
				x += columnWidths[i];
				gg.addChild(new LineGraphics(x, -rowHeight, 0, x, -windowHeight, 0, frameColor));
			}
		}
	}
	
	
	protected void drawTitle(GroupGraphics gg) {
		gg.addChild(new TransformGraphics(titleGroup, new double[] { 0, 0, 0 }));
	}
	
	
	protected void drawTexts(GroupGraphics gg) {
		int y = 0;
		// Stops at the first empty slot, which is safe because rows are always packed at the
		// front.
		for (GroupGraphics rowGroup : rowGroups) {
			if (rowGroup == null)
				break;
			gg.addChild(new TransformGraphics(rowGroup, new double[] { 0, y, 0 }));
			y -= rowHeight;
		}
	}
}
