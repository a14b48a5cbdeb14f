package cyvobex.simulation.utils.visualization.consolewindow;

import cyvobex.simulation.utils.visualization.BoxGraphics;
import cyvobex.simulation.utils.visualization.GroupGraphics;
import cyvobex.simulation.utils.visualization.LineGraphics;
import cyvobex.simulation.utils.visualization.OrthoScreenGraphics;
import cyvobex.simulation.utils.visualization.TextGraphics;
import cyvobex.simulation.utils.visualization.TransformGraphics;

import java.awt.Color;
import java.awt.Font;

/**
 * Simulation console message window which allows editing of separate rows.
 */
public class EditableConsoleWindow extends ConsoleWindow
{
	/**
	 * Ids run parallel to rowGroups, one per slot; null marks a free slot.
	 */
	private Integer[] rowIds;
	/**
	 * Count of filled slots; it always stays between 0 and rowCount.
	 */
	private int visibleRows = 0;
	
	private TextElements title;
	private int[] titleColumnWidths;
	private int[] titleColumnAlignments;
	
	public final static int ALIGN_LEFT = 0;
	public final static int ALIGN_CENTER = 1;
	public final static int ALIGN_RIGHT = 2;
	
	private int frameWidth = 0;
	
	// allows use of a constant size window or dynamic size window
	protected boolean constantHeight = true;
	
	// shows horizontal lines above and below all rows
	protected boolean visibleOuterHorizontalLines = true;
	
	// shows vertical lines on the left and right side of all rows
	protected boolean visibleOuterVerticalLines = true;
	
	// shows a full frame around the title
	protected boolean visibleTitleOuterFrame = true;
	
	// shows vertical lines between title columns
	protected boolean visibleTitleInnerLines = true;
	
	
	/**
	 * Constructs new EditableConsoleWindow instance, with specified parameters.
	 *
	 * @param font Font to draw window texts with
	 * @param frameColor color for window frames
	 * @param title text elements for title in the form of TextElements class instance
	 * @param columnWidths size in pixels for all columns, first column has index 0
	 * @param rows count of rows, shown in the message window
	 * @param rowHeight height in pixels of each row
	 */
	public EditableConsoleWindow(Font font, Color frameColor, TextElements title, int[] columnWidths, int rows,
			int rowHeight)
	{
		super(font, frameColor, title, columnWidths, rows, rowHeight);
		this.title = title;
		
		// rowCount is set by the superclass constructor, so it can be used here.
		rowIds = new Integer[rowCount];
		
		visibleHorizontalLines = true;
		visibleVerticalLines = false;
	}
	
	
	/**
	 * Sets whether the window height is constant.
	 * @param isHeightConstant if true, height of window is always same, else it depends on the count of shown rows
	 */
	public void setConstantHeight(boolean isHeightConstant) {
		constantHeight = isHeightConstant;
	}
	
	
	/**
	 * Sets frame properties for the message window.
	 * @param width width of all lines in pixels
	 * @param visibleHorizontalLines if true, horizontal lines are drawn between rows
	 * @param visibleVerticalLines  if true, vertical lines are drawn - between columns
	 * @param visibleOuterHorizontalLines if true, two lines are drawn around all rows - above and below
	 * @param visibleOuterVerticalLines if true, two lines are drawn around all rows - on the left and right side
	 * @param visibleTitleOuterFrame if true, draws frame around whole title block
	 * @param visibleTitleInnerLines if true, draws lines between title columns
	 */
	public void setFrameProperties(int width, boolean visibleHorizontalLines, boolean visibleVerticalLines,
			boolean visibleOuterHorizontalLines, boolean visibleOuterVerticalLines, boolean visibleTitleOuterFrame,
			boolean visibleTitleInnerLines)
	{
		frameWidth = width;
		this.visibleHorizontalLines = visibleHorizontalLines;
		this.visibleVerticalLines = visibleVerticalLines;
		this.visibleOuterHorizontalLines = visibleOuterHorizontalLines;
		this.visibleOuterVerticalLines = visibleOuterVerticalLines;
		this.visibleTitleOuterFrame = visibleTitleOuterFrame;
		this.visibleTitleInnerLines = visibleTitleInnerLines;
	}
	
	
	/**
	 * Sets title horizontal properties.
	 * @param columnWidths column widths in pixels for each column
	 * @param columnAlignment one of ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT general alignments for all columns
	 */
	public void setTitleProperties(int[] columnWidths, int columnAlignment) {
		int columnAlignments[] = new int[columnWidths.length];
		for (int i = 0; i < columnWidths.length; i++)
			columnAlignments[i] = columnAlignment;
		setTitleProperties(columnWidths, columnAlignments);
	}
	
	
	/**
	 * Creates title text graphics elements from given text with texts, colors and alignments
	 * @param textElements text elements for the window title
	 * @param columnWidths column widths in pixels for each column
	 * @param columnAlignments array of ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT alignments for all columns
	 * @return graphics elements for the title
	 */
	protected GroupGraphics buildTitleGraphics(TextElements textElements, int[] columnWidths, int[] columnAlignments) {
		GroupGraphics gg = new GroupGraphics();
		
		int x = 0;
		int y = -rowHeight / 2;
		
		for (int i = 0; i < textElements.texts.length; i++) {
			int xx = x;
			String text = textElements.texts[i];
			Color color = textElements.colors[i];
			if (columnAlignments[i] == ALIGN_LEFT)
				xx += textHorizontalGap;
			else if (columnAlignments[i] == ALIGN_CENTER)
				xx += (columnWidths[i] - fontMetrics.stringWidth(text)) / 2;
			else if (columnAlignments[i] == ALIGN_RIGHT)
				xx += columnWidths[i] - fontMetrics.stringWidth(text) - textHorizontalGap;
			TextGraphics textGraphics = new TextGraphics(text, font.getName(), font.getStyle(), font.getSize(), color,
					Color.BLACK, TextGraphics.ALIGN_LEFT);
			gg.addChild(new TransformGraphics(textGraphics, new double[] {xx, y, 0 }));
			x += columnWidths[i];
		}
		
		return gg;
	}
	
	
	/**
	 * Sets new title on the window.
	 * @param title text elements for the title in the form of TextElements class instance
	 */
	public void setTitle(TextElements title) {
		this.title = title;
		// If setTitleProperties has not been called, titleColumnWidths is still null, and the title
		// is centered as a whole, as in the constructor.
		titleGroup = titleColumnWidths == null ? buildTitleGraphics(title)
				: buildTitleGraphics(title, titleColumnWidths, titleColumnAlignments);
	}
	
	
	/**
	 * Sets title horizontal properties.
	 * @param columnWidths column widths in pixels for each column
	 * @param columnAlignments array of ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT alignments for all columns
	 */
	public void setTitleProperties(int[] columnWidths, int[] columnAlignments) {
		// The title must already be set, because the column count is checked against the number of
		// title parts.
		if (columnWidths.length != title.texts.length || columnAlignments.length != title.texts.length)
			throw new IllegalArgumentException("Column count must be same in all properties.");
		
		int totalTitleWidth = 0;
		for (int i = 0; i < columnWidths.length; i++)
			totalTitleWidth += columnWidths[i];
		// The title columns must add up exactly to the width of the row columns, so the title
		// frame lines up with the rows.
		if (totalTitleWidth != windowWidth)
			throw new IllegalArgumentException("Wrong title width - must be same with the rest of the window.");
		
		titleColumnWidths = columnWidths;
		titleColumnAlignments = columnAlignments;
		
		titleGroup = buildTitleGraphics(title, columnWidths, columnAlignments);
	}
	
	
	/**
	 * Gets height of the window given its current state (rows).
	 * @return window height in pixels
	 */
	public int getHeight() {
		// Rows are counted in the same way as in drawBackground and drawRowsFrames, so the
		// reported height matches what is drawn.
		int rows = constantHeight ? rowCount : visibleRows;
		return (1 + rows) * rowHeight;
	}
	
	
	@Override
	public void clear() {
		super.clear();
		rowIds = new Integer[rowCount];
		visibleRows = 0;
	}
	
	
	@Override
	public void addRow(TextElements[] textElements) {
		// Integer.MIN_VALUE marks a row that has no id; such a row can never be found, edited or
		// removed by id.
		addEditableRow(Integer.MIN_VALUE, textElements);
	}
	
	
	/**
	 * Adds row at the bottom of the window, or replaces previous row if same id. Order in the window is set by the order
	 * the rows are added.
	 * @param id id, identifying added row in the window
	 * @param textElements set of text elements for the rows, one for each column
	 * @return true if row added at the bottom of the window, false if replaced a row
     */
	public boolean addEditableRow(int id, TextElements[] textElements) {
		// Reuses the slot of an existing id, so the row stays in place and no row is pushed out.
		if (id != Integer.MIN_VALUE) {
			int index = getIdIndex(id);
			if (index != -1) {
				rowGroups[index] = createRowGroup(textElements);
				return false;
			}
		}
		
		// The superclass scrolls or fills rowGroups. The code below must move rowIds in exactly
		// the same way so the two arrays stay aligned.
		super.addRow(textElements);
		// A full window matches the case where the superclass scrolled, so the oldest id is
		// dropped with its row.
		if (visibleRows == rowCount) {
			for (int i = 0; i < rowCount - 1; i++)
				rowIds[i] = rowIds[i+1];
			rowIds[rowCount - 1] = id;
			return true;
		}
		else {
			rowIds[visibleRows] = id;
			visibleRows++;
			return true;
		}
	}
	
	
	/**
	 * Edits existing row.
	 * @param id  id of edited row
	 * @param textElements new text elements in the row
	 * @return true if row edited, false if not present
	 */
	public boolean editRow(int id, TextElements[] textElements) {
		// Rows added without an id cannot be edited. Because getIdIndex would match them, this
		// check is required.
		if (id == Integer.MIN_VALUE)
			return false;
		int index = getIdIndex(id);
		if (index == -1)
			return false;
		rowGroups[index] = createRowGroup(textElements);
		return true;
	}
	
	
	/**
	 * Removes row by id.
	 * @param id id of removed row
	 * @return true if row removed, false if not present
	 */
	public boolean removeRow(int id) {
		if (id == Integer.MIN_VALUE)
			return false;
		int index = getIdIndex(id);
		if (index == -1)
			return false;
		
		// shift following rows up, keeping the free slots at the end
		for (int i = index; i < rowCount - 1; i++) {
			rowGroups[i] = rowGroups[i + 1];
			rowIds[i] = rowIds[i + 1];
		}
		rowGroups[rowCount - 1] = null;
		rowIds[rowCount - 1] = null;
		// The last slot is now free. Rows added later fill it, so packing at the front is kept.
		visibleRows--;
		return true;
	}
	
	
	/**
	 * Checks if row is visible in window.
	 * @param id id of checked row
	 * @return true if row is visible, false if not
	 */
	public boolean isRowVisible(int id) {
		if (id != Integer.MIN_VALUE && getIdIndex(id) != -1)
			return true;
		else
			return false;
	}
	
	
	private int getIdIndex(int id) {
		for (int i = 0; i < rowIds.length; i++) {
			// The first null slot ends the search, because all filled slots come before it.
			if (rowIds[i] == null)
				return -1;
			// Auto-unboxing compares values, so ids are matched by number and not by reference.
			if (id == rowIds[i])
				return i;
		}
		return -1;
	}
	
	
	@Override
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
		gg.addChild(new TransformGraphics(gg4, new double[] { offsetX, offsetY - rowHeight, ZCOORD + 0.2 }));
		
		return new OrthoScreenGraphics(gg, windowAlignment);
	}
	
	
	@Override
	protected void drawBackground(GroupGraphics gg) {
		// With a dynamic height, the background shrinks to the number of rows currently shown;
		// with no rows it covers only the title.
		int rows = constantHeight ? rowCount : visibleRows;
		int windowHeight = (1 + rows) * rowHeight;
		gg.addChild(new BoxGraphics(0, 0, windowWidth, -windowHeight, new Color(0, 0, 0, BACKGROUND_ALPHA)));
	}
	
	
	@Override
	protected void drawFrames(GroupGraphics gg) {
		drawTitleFrame(gg);
		drawRowsFrames(gg);
	}
	
	
	private void drawTitleFrame(GroupGraphics gg) {
		if (visibleTitleOuterFrame) {
			gg.addChild(new LineGraphics(0, 0, 0, windowWidth, 0, 0, frameWidth, frameColor));
			gg.addChild(new LineGraphics(0, 0, 0, 0, -rowHeight, 0, frameWidth, frameColor));
			gg.addChild(new LineGraphics(windowWidth, 0, 0, windowWidth, -rowHeight, 0, frameWidth, frameColor));
			// The line under the title is drawn here only when the outer row lines are off;
			// otherwise drawRowsFrames draws the same line.
			if (!visibleOuterHorizontalLines)
				gg.addChild(new LineGraphics(0, -rowHeight, 0, windowWidth, -rowHeight, 0, frameWidth, frameColor));
		}
		
		// Inner title lines need the widths from setTitleProperties; without them they are
		// skipped.
		if (visibleTitleInnerLines && titleColumnWidths != null && titleColumnWidths.length > 1) {
			int x = 0;
			for (int i = 0; i < titleColumnWidths.length - 1; i++) {
				x += titleColumnWidths[i];
				gg.addChild(new LineGraphics(x, 0, 0, x, -rowHeight, 0, frameWidth, frameColor));
			}
		}
	}
	
	
	private void drawRowsFrames(GroupGraphics gg) {
		int rows = constantHeight ? rowCount : visibleRows;
		int windowHeight = (1 + rows) * rowHeight;
		
		if (visibleHorizontalLines) {
			// Starts below the first row, so only the lines between rows are drawn and not the
			// outer edges.
			int y = -2 * rowHeight;
			for (int row = 0; row < rows - 1; row++) {
				gg.addChild(new LineGraphics(0, y, 0, windowWidth, y, 0, frameWidth, frameColor));
				y -= rowHeight;
			}
		}
		
		if (visibleOuterHorizontalLines) {
			int y = -rowHeight;
			gg.addChild(new LineGraphics(0, y, 0, windowWidth, y, 0, frameWidth, frameColor));
			// The bottom edge sits rows × rowHeight below the title line; for example 3 rows of
			// height 20 put it at -80.
			y -= rows * rowHeight;
			gg.addChild(new LineGraphics(0, y, 0, windowWidth, y, 0, frameWidth, frameColor));
		}
		
		if (visibleVerticalLines) {
			int x = 0;
			for (int i = 0; i < columnWidths.length - 1; i++) {
				x += columnWidths[i];
				gg.addChild(new LineGraphics(x, -rowHeight, 0, x, -windowHeight, 0, frameWidth, frameColor));
			}
		}
		
		if (visibleOuterVerticalLines) {
			int x = 0;
			gg.addChild(new LineGraphics(x, -rowHeight, 0, x, -windowHeight, 0, frameWidth, frameColor));
			for (int i = 0; i < columnWidths.length; i++)
				x += columnWidths[i];
			gg.addChild(new LineGraphics(x, -rowHeight, 0, x, -windowHeight, 0, frameWidth, frameColor));
		}
	}
}
