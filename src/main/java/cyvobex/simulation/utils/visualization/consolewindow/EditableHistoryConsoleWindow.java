/*
 * Builds a scene-graph console table whose rows are keyed by caller-chosen ids, so a row can be
 * rewritten in place instead of only appended. Each row is laid out into text graphics as soon as
 * it is added, using font metrics taken from the window's font. drawWindow then builds fresh
 * background, frame, title and text layers around the stored rows on every call. Setters configure
 * the title, frames, position, ordering, a fixed row count or scrolling. consoleHeight is set only
 * by setRowsNumber or setScrollingAttributes, and it counts the title row only if the title is
 * already visible at that moment, so setTitleProperties should come first. Y grows downward as
 * negative values from the window's top-left corner.
 */
package cyvobex.simulation.utils.visualization.consolewindow;

import cyvobex.simulation.utils.visualization.BoxGraphics;
import cyvobex.simulation.utils.visualization.GroupGraphics;
import cyvobex.simulation.utils.visualization.LineGraphics;
import cyvobex.simulation.utils.visualization.OrthoScreenGraphics;
import cyvobex.simulation.utils.visualization.ScrollGraphics;
import cyvobex.simulation.utils.visualization.TextGraphics;
import cyvobex.simulation.utils.visualization.TransformGraphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;

public class EditableHistoryConsoleWindow {
	private static final double ZCOORD = 10;
	private static final float BACKGROUND_ALPHA = 0.7f;
	
	private Font font;
	/**
	 * Measured once in the constructor; createRowGroup and buildTitleGraphics use it to advance x
	 * past each text piece.
	 */
	private FontMetrics fontMetrics;
	private int textHorizontalGap;
	private int numColumns;
	private int[] columnWidths;
	private int rowHeight;
	
	private int consoleWidth;
	private int consoleHeight;
	
	public enum Ordering {
		NEW_ON_TOP,
		NEW_ON_BOTTOM,
	}
	
	public enum TextAlign {
		LEFT,
		CENTER,
		RIGHT,
	}
	
	/**
	 * Maps row id to its prebuilt graphics. Iteration follows first insertion, and putting an
	 * existing id again keeps its slot; drawTexts and the overflow eviction both rely on this
	 * order.
	 */
	private LinkedHashMap<Integer, GroupGraphics> rows;
	
	public EditableHistoryConsoleWindow(Font font, int[] columnWidths, int rowHeight) {
		rows = new LinkedHashMap<Integer, GroupGraphics>();
		this.font = font;
		this.fontMetrics = createFontMetrics();
		
		this.columnWidths = columnWidths;
		// Every updateEditableRow call must pass exactly numColumns TextElements.
		this.numColumns = columnWidths.length; 
		consoleWidth = 0;
		
		// consoleWidth is the sum of all column widths, e.g. {100, 50, 150} gives 300, and title
		// widths must later add up to the same total. Zero widths pass this check and only
		// negative ones are rejected.
		for (int columnWidth : columnWidths) {
			if (columnWidth < 0) {
				throw new IllegalArgumentException("Column width must be positive.");
			}
			consoleWidth += columnWidth;
		}
		
		this.rowHeight = rowHeight;
		// Inset of text from a column edge, using integer division: rowHeight 18 gives 4.
		textHorizontalGap = rowHeight/4;
	}
	
	private FontMetrics createFontMetrics() {
		// The 1x1 image only supplies a Graphics2D that can be asked for this font's metrics; the
		// graphics is disposed and the metrics object is kept.
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = (Graphics2D)image.getGraphics();
        graphics.setFont(font);
        FontMetrics fontMetrics = graphics.getFontMetrics();
        graphics.dispose();
        return fontMetrics;
	}
	
	//title properties
	private boolean titleVisible = false;
	/**
	 * Built once by setTitleProperties and reused by every drawWindow call. While it is null,
	 * drawTitle draws nothing even if titleVisible is true.
	 */
	private GroupGraphics titleGroup = null;
	/**
	 * Kept apart from columnWidths because the title may split the width differently; drawFrames
	 * uses it for the title separators.
	 */
	private int[] titleColumnWidths = null;

	
	/**
	 * Only toggles the flag. The title graphics are not rebuilt, and an already computed
	 * consoleHeight is not changed.
	 */
	public void setTitleVisibility(boolean visible) {
		titleVisible = visible;
	}
	
	public void setTitleProperties(TextElements title) {
		// A single title cell spanning the whole console width, centered.
		setTitleProperties(new TextElements[] {title}, new int[] {consoleWidth}, TextAlign.CENTER);
	}
	
	public void setTitleProperties(TextElements[] titleTexts) {
		// Uses the row column widths, so titleTexts must have exactly numColumns entries or the
		// length check throws.
		setTitleProperties(titleTexts, columnWidths, TextAlign.CENTER);
	}
	
	public void setTitleProperties(TextElements[] titleTexts, int[] columnWidths, TextAlign columnAlignment) {
		TextAlign[] columnAlignments = new TextAlign[columnWidths.length];
		for (int i = 0; i < columnWidths.length; i++) {
			columnAlignments[i] = columnAlignment;
		}
		setTitleProperties(titleTexts, columnWidths, columnAlignments);
	}
	
	public void setTitleProperties(TextElements[] titleTexts, int[] columnWidths, TextAlign[] columnAlignments) {
		// All three arrays must match in length, and the widths must sum to consoleWidth, e.g.
		// {200, 100} for a 300-wide console.
		if (columnWidths.length != titleTexts.length || columnAlignments.length != titleTexts.length) {
			throw new IllegalArgumentException("Column count must be same in all properties.");
		}
		int totalTitleWidth = 0;
		for (int i = 0; i < columnWidths.length; i++) {
			totalTitleWidth += columnWidths[i];
		}
		if (totalTitleWidth != consoleWidth) {
			throw new IllegalArgumentException("Wrong title width - must be same with the rest of the window.");
		}
		titleColumnWidths = columnWidths;
		titleGroup = buildTitleGraphics(titleTexts, columnWidths, columnAlignments);
		// Showing the title here changes consoleHeight only if setRowsNumber or
		// setScrollingAttributes runs afterwards.
		titleVisible = true;
	}
	
	protected GroupGraphics buildTitleGraphics(TextElements[] titleTexts, int[] columnWidths, TextAlign[] columnAlignments) {
		GroupGraphics gg = new GroupGraphics();
		int xTitle = 0;
		// Text is placed half a row below the top so that it sits on the row's vertical middle.
		int y = -rowHeight/2;
		for (int column = 0; column < titleTexts.length; column++) {
			int xColumn = xTitle;
			GroupGraphics columnGroup = new GroupGraphics();
			TextElements textInColumn = titleTexts[column];			
			//draw texts
			int xText = 0;
			if (textInColumn != null) {
				for (int i = 0; i < textInColumn.texts.length; i++) {
					String text = textInColumn.texts[i];
					Color color = textInColumn.colors[i];
					
					TextGraphics textGraphics = new TextGraphics(
							text,
							this.font.getName(),
							this.font.getStyle(),
							this.font.getSize(),
							color,
							Color.BLACK,
							TextGraphics.ALIGN_LEFT
					);
					columnGroup.addChild(new TransformGraphics(
							textGraphics,
							new double[] {xText, 0, 0}
					));
					xText += fontMetrics.stringWidth(text) + 1;
				}
			}
			
			//adjust text alignment
			if (columnAlignments[column] == TextAlign.LEFT) {
				xColumn += textHorizontalGap;
			} else if (columnAlignments[column] == TextAlign.CENTER) {
				xColumn += (columnWidths[column] - xText)/2;
			} else if (columnAlignments[column] == TextAlign.RIGHT) {
				xColumn += columnWidths[column] - xText - textHorizontalGap;
			}
			
			//add column to the title
			gg.addChild(new TransformGraphics(
					columnGroup, 
					new double[]{xColumn, y, 0}
			));
			xTitle += columnWidths[column];
		}
		return gg;
	}
	
	//frame properties
	private int frameWidth = 0;
	/**
	 * Stays null unless setFrameProperties is called; it is also passed to ScrollGraphics.
	 */
	private Color frameColor;
	private boolean visibleHorizontalLines = false;
	private boolean visibleVerticalLines = false;
	private boolean visibleOuterBorder = true;
	
	public void setFrameProperties(int width, Color color, boolean horizontalLines, boolean verticalLines, boolean outerBorder) {
		frameWidth = width;
		frameColor = color;
		visibleHorizontalLines = horizontalLines;
		visibleVerticalLines = verticalLines;
		visibleOuterBorder = outerBorder;
	}
	
	//title frame properties
	private boolean visibleTitleHorizontalLines = true;
	/**
	 * Both title flags are set together by setTitleFrameProperties(boolean). The horizontal one
	 * takes effect only while the outer border is visible.
	 */
	private boolean visibleTitleVerticalLines = true;

	public void setTitleFrameProperties(boolean innerLinesVisible) {
		setTitleFrameProperties(innerLinesVisible, innerLinesVisible);
	}

	private void setTitleFrameProperties(boolean horizontalVisible, boolean verticalVisible) {
		visibleTitleHorizontalLines = horizontalVisible;
		visibleTitleVerticalLines = verticalVisible;
	}
	
	//screen position
	private int windowAlignment;
	private int offsetX, offsetY;
	
	public void setPositionProperties(int windowAlignment, int offsetX, int offsetY) {
		// If the bit with value 2 is set, offsetX is negated, and bit 4 does the same for offsetY;
		// drawWindow applies the stored signs. Example: alignment 6 with offsets (10, 20) stores
		// (-10, -20).
		if ((windowAlignment & 2) != 0) {
			offsetX = -offsetX;
		}
		if ((windowAlignment & 4) != 0) {
			offsetY = -offsetY;
		}
		this.windowAlignment = windowAlignment;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	//ordering of items (top/bottom)
	private Ordering ordering = Ordering.NEW_ON_BOTTOM;
	
	public void setOrdering(Ordering ordering) {
		this.ordering = ordering;
	}
	
	//constants number of rows
	private int constantNumberRows = -1;
	
	public void setRowsNumber(int rows) {
		// Fixed-capacity mode; constantNumberRows stays -1, meaning no limit, until this is
		// called. Height example: 5 rows of 20 with a visible title gives 120.
		if (rows < 1) {
			throw new IllegalArgumentException("Invalid rows count.");
		}
		constantNumberRows = rows;
		consoleHeight = rows*rowHeight + (titleVisible ? rowHeight : 0);
	}
	
	//scrolling properties
	private boolean scrollingEnabled = false;
	/**
	 * maxHistory -1 means no history limit; stickTo and both policies are passed to ScrollGraphics
	 * unchanged.
	 */
	private int visibleRows,  maxHistory, 
			verticalScrollBarPolicy, horizontalScrollBarPolicy,
			stickTo;
	
	public void disableScrolling() {
		// Leaves consoleHeight as the last call to setScrollingAttributes set it.
		scrollingEnabled = false;
	}
	
	
	public void setScrollingAttributes(int visibleRows,
			int verticalScrollBarPolicy,
			int horizontalScrollBarPolicy, 
			int stickTo) {
		setScrollingAttributes(visibleRows, -1, verticalScrollBarPolicy, horizontalScrollBarPolicy, stickTo);
	}
	
	public void setScrollingAttributes(int visibleRows,
			int maxHistory,
			int verticalScrollBarPolicy,
			int horizontalScrollBarPolicy, 
			int stickTo) {
		scrollingEnabled = true;
		this.visibleRows = visibleRows;
		// Overwrites any height set by setRowsNumber; whichever of the two is called later decides
		// consoleHeight.
		consoleHeight = visibleRows*rowHeight + (titleVisible ? rowHeight : 0);
		this.maxHistory = maxHistory;
		this.verticalScrollBarPolicy = verticalScrollBarPolicy;
		this.horizontalScrollBarPolicy = horizontalScrollBarPolicy;
		this.stickTo = stickTo;
	}
	
	//rows actions
	public boolean updateEditableRow(int id, TextElements[] row) {
		// Returns true when the id is new and false when an existing row was replaced; a replaced
		// row keeps its position. The row graphics are rebuilt from scratch on every call.
		if (numColumns != row.length) {
			throw new IllegalArgumentException("Wrong column count.");
		}
		GroupGraphics rowGroup = createRowGroup(row);
		GroupGraphics previous = rows.put(id, rowGroup);
		
		//check row overflow
		if ((rows.size() > constantNumberRows && constantNumberRows > 0)
				|| (scrollingEnabled && maxHistory >= 0 && rows.size() > maxHistory)) {
			// At most one row is evicted, always the earliest inserted. Example:
			// constantNumberRows 3 holding ids 1, 2, 3; adding id 4 makes the size 4 and drops id
			// 1. Replacing an existing id never grows the map, so nothing is evicted. With
			// scrolling and maxHistory 0, the row just added is itself removed, yet true is still
			// returned.
			Iterator<GroupGraphics> i = rows.values().iterator();
			if (i.hasNext()) {
				i.next();
				i.remove();
			}
		}
		if (previous == null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true when a row was removed, and false when no row had this id.
	 */
	public boolean removeRow(int id) {
		if (rows.remove(id) != null) {
			return true;
		}
		return false;
	}
	
	public boolean containsRow(int id) {
		return rows.containsKey(id);
	}
	
	public void clear() {
		rows.clear();
	}
	
	protected GroupGraphics createRowGroup(TextElements[] textInColumns) {
		GroupGraphics rowGroup = new GroupGraphics();
		// Each column's text starts textHorizontalGap inside its left edge, so row text is always
		// left-aligned, unlike the title.
		int columnX = textHorizontalGap;
		int y = -rowHeight/2;
		for (int column = 0; column < columnWidths.length; column++) {
			// Stops early when fewer TextElements than columns are given; null entries leave their
			// column empty.
			if (column == textInColumns.length) {
				break;
			}
			TextElements textInColumn = textInColumns[column];			
			if (textInColumn != null) {
				int x = columnX;
				for (int i = 0; i < textInColumn.texts.length; i++) {
					String text = textInColumn.texts[i];
					Color color = textInColumn.colors[i];
					
					TextGraphics textGraphics = new TextGraphics(
							text,
							this.font.getName(),
							this.font.getStyle(),
							this.font.getSize(),
							color,
							Color.BLACK,
							TextGraphics.ALIGN_LEFT
					);
					rowGroup.addChild(new TransformGraphics(
							textGraphics,
							new double[] {x, y, 0}
					));
					// Nothing clips text that is wider than its column.
					x += fontMetrics.stringWidth(text) + 1;
				}
			}
			columnX += columnWidths[column];
		}
		return rowGroup;
	}
	
	/**
	 * Z order: background at ZCOORD, frames 0.1 above it, title and text 0.2 above it. The text
	 * layer starts one row below the top if the title is shown. When scrolling, its height excludes
	 * the title row if the title is shown.
	 */
	public OrthoScreenGraphics drawWindow() {
		GroupGraphics backgroundGroup = new GroupGraphics();
		drawBackground(backgroundGroup);
		GroupGraphics frameGroup = new GroupGraphics();
		drawFrames(frameGroup);
		GroupGraphics titleLayer = new GroupGraphics();
		drawTitle(titleLayer);
		GroupGraphics textLayer;
		if (scrollingEnabled) {
			// The scroll area excludes the title row so that it matches the text layer, which
			// drawWindow shifts down below the title.
			textLayer = new ScrollGraphics(
				consoleWidth,
				consoleHeight - (titleVisible ? rowHeight : 0),
				stickTo,
				verticalScrollBarPolicy,
				horizontalScrollBarPolicy,
				frameColor);
		} else {
			textLayer = new GroupGraphics();
		}
		drawTexts(textLayer);
		
		//add graphics objects
		GroupGraphics windowGroup = new GroupGraphics();
		windowGroup.addChild(new TransformGraphics(
				backgroundGroup, 
				new double[]{offsetX, offsetY, ZCOORD}
		));
		windowGroup.addChild(new TransformGraphics(
				frameGroup, 
				new double[]{offsetX, offsetY, ZCOORD + 0.1}
		));
		windowGroup.addChild(new TransformGraphics(
				titleLayer, 
				new double[]{offsetX, offsetY, ZCOORD + 0.2}
		));
		windowGroup.addChild(new TransformGraphics(
				textLayer, 
				new double[]{offsetX, offsetY - (titleVisible ? rowHeight : 0), ZCOORD + 0.2}
		));
		return new OrthoScreenGraphics(windowGroup, windowAlignment);
	}
	
	protected void drawBackground(GroupGraphics gg) {
		// The box spans from the top-left corner down to (consoleWidth, -consoleHeight) and is
		// filled with black at BACKGROUND_ALPHA.
		gg.addChild(new BoxGraphics(
				0, 0,
				consoleWidth, -consoleHeight,
				new Color(0, 0, 0, BACKGROUND_ALPHA)));
	}
	
	protected void drawFrames(GroupGraphics gg) {
		if (visibleOuterBorder) {
			// Five points close the rectangle by returning to the start.
			double[] x = new double[] {0,consoleWidth,consoleWidth,0,0};
			double[] y = new double[] {0,0,-consoleHeight,-consoleHeight,0};
			double[] z = new double[] {0,0,0,0,0};
			gg.addChild(new LineGraphics(
					x, y, z, 
					frameWidth, frameColor
			));
		}
		if (titleVisible && visibleOuterBorder && visibleTitleHorizontalLines) {
			gg.addChild(new LineGraphics(
					0, -rowHeight, 0,
					consoleWidth, -rowHeight, 0,
					frameWidth, frameColor
			));
		}
		int top = titleVisible ? -rowHeight : 0;
		// The first line sits one row below the top of the text area, and the loop stops before
		// the bottom edge, which the border covers. Example: rowHeight 20, title shown,
		// consoleHeight 100 gives lines at -40, -60 and -80.
		for (int y = top - rowHeight; visibleHorizontalLines && y > -consoleHeight; y -= rowHeight) {
			gg.addChild(new LineGraphics(0, y, 0, consoleWidth, y, 0, frameWidth, frameColor));
		}
		// Draws numColumns - 1 separators at cumulative column widths, running from below the
		// title down to the bottom.
		for (int i = 0, x = 0; visibleVerticalLines && i < numColumns - 1; i++) {
			x += columnWidths[i];
			gg.addChild(new LineGraphics(x, top, 0, x, -consoleHeight, 0, frameWidth, frameColor));
		}
		// Vertical separators of the title row use the title's own column widths rather than the
		// row columns.
		if (!titleVisible || !visibleTitleVerticalLines || titleColumnWidths == null ||
				titleColumnWidths.length <= 1) {
			return;
		}
		//draw vertical frame lines
		int x = 0;
		// Title separators span only the title row, from 0 down to -rowHeight.
		for (int i = 0; i < titleColumnWidths.length - 1; i++) {
			x += titleColumnWidths[i];
			gg.addChild(new LineGraphics(
					x, 0, 0,
					x, -rowHeight, 0,
					frameWidth, frameColor
			));
		}
		
	}
	
	private void drawTitle(GroupGraphics gg) {
		// The same titleGroup object is wrapped into every window that is built.
		if (!titleVisible || titleGroup == null) {
			return;
		}
		gg.addChild(new TransformGraphics(
				titleGroup, 
				new double[]{0,0,0}
		));
	}
	
	
	private void drawTexts(GroupGraphics gg) {
		int y = 0;
		// NEW_ON_BOTTOM walks insertion order, so the earliest row sits at y 0 and each later row
		// one row lower.
		if (ordering == Ordering.NEW_ON_BOTTOM) {
			for (GroupGraphics rowGroup : rows.values()) {
				gg.addChild(new TransformGraphics(
						rowGroup,
						new double[]{0, y, 0}
				));
				y -= rowHeight;
			}
		} else if (ordering == Ordering.NEW_ON_TOP) {
			Collection<GroupGraphics> values = rows.values();
			// NEW_ON_TOP copies the values into a LinkedList so it can walk them backwards,
			// putting the latest-inserted row at the top. In both orderings a replaced id keeps
			// its old slot.
			ListIterator<GroupGraphics> iter = new LinkedList<GroupGraphics>(values).listIterator(values.size());
			while (iter.hasPrevious()) {
				gg.addChild(new TransformGraphics(
					iter.previous(),
					new double[]{0, y, 0}
				));
				y -= rowHeight;
			}
		}
	}
}
