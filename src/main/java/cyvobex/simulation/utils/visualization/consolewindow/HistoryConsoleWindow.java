/*
 * Keeps an append-only history of table rows in a queue and trims the oldest once maxHistory is
 * exceeded. The rows are drawn inside a scrollable area below the top row of the parent
 * ConsoleWindow. Background, frames and title come from the inherited methods; only the text layer
 * is a ScrollGraphics, and drawTexts is overridden to read from the queue.
 */
package cyvobex.simulation.utils.visualization.consolewindow;

import cyvobex.simulation.utils.visualization.GroupGraphics;
import cyvobex.simulation.utils.visualization.OrthoScreenGraphics;
import cyvobex.simulation.utils.visualization.ScrollGraphics;
import cyvobex.simulation.utils.visualization.TransformGraphics;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedList;
import java.util.Queue;

public class HistoryConsoleWindow extends ConsoleWindow {
	private int maxHistory;
	private int verticalScrollBarPolicy, horizontalScrollBarPolicy, stickTo;
	
	protected Queue<GroupGraphics> rowGroups;
	
	public HistoryConsoleWindow(Font font, Color frameColor, TextElements title, int[] columnWidths, int rows, int rowHeight,
									int verticalScrollBarPolicy, int horizontalScrollBarPolicy, int stickTo) {
		// A maxHistory of -1 turns trimming off, so every added row is kept.
		this(font, frameColor, title, columnWidths, rows, rowHeight, -1, verticalScrollBarPolicy, horizontalScrollBarPolicy, stickTo);
	}
	
	public HistoryConsoleWindow(Font font, Color frameColor, TextElements title, int[] columnWidths, int rows, int rowHeight,
									int maxHistory,
									int verticalScrollBarPolicy, int horizontalScrollBarPolicy, int stickTo) {
		super(font, frameColor, title, columnWidths, rows, rowHeight);
		this.verticalScrollBarPolicy = verticalScrollBarPolicy;
		this.horizontalScrollBarPolicy = horizontalScrollBarPolicy;
		this.stickTo = stickTo;
		this.maxHistory = maxHistory;
		// The LinkedList gives first-in-first-out order: rows are drawn oldest first, and remove()
		// takes the oldest.
		this.rowGroups = new LinkedList<GroupGraphics>();
	}

	@Override
	public void clear() {
		// Only the queued rows are dropped; sizes, title and scroll settings stay as they are.
		rowGroups.clear();
	}
	
	@Override
	public void addRow(TextElements[] textInColumns) {
		GroupGraphics rowGroup = createRowGroup(textInColumns);
		// Removing one row is enough because rows are added one at a time. With maxHistory 0, the
		// new row is removed again and no row is kept.
		rowGroups.add(rowGroup);
		if (maxHistory >= 0 && rowGroups.size() > maxHistory) {
			rowGroups.remove();
		}
	}

	@Override
	public OrthoScreenGraphics drawWindow(int windowAlignment, int offsetX, int offsetY) {
		GroupGraphics backgroundGroup = new GroupGraphics();
		drawBackground(backgroundGroup);
		GroupGraphics frameGroup = new GroupGraphics();
		drawFrames(frameGroup);
		GroupGraphics titleLayer = new GroupGraphics();
		drawTitle(titleLayer);
		// The height subtracts one rowHeight, and drawWindow shifts the layer down by the same
		// amount, so one row at the top is always reserved, whatever the title holds.
		ScrollGraphics textLayer = new ScrollGraphics(
			windowWidth,
			windowHeight - rowHeight,
			stickTo,
			verticalScrollBarPolicy,
			horizontalScrollBarPolicy,
			frameColor);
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
				new double[]{offsetX, offsetY - rowHeight, ZCOORD + 0.2}
		));
		return new OrthoScreenGraphics(windowGroup, windowAlignment);
	}
	
	@Override
	protected void drawTexts(GroupGraphics gg) {
		// The oldest row is drawn at y 0 and each later row one rowHeight lower; iteration stops
		// at the first null entry.
		int y = 0;
		for (GroupGraphics rowGroup : rowGroups) {
			if (rowGroup == null) {
				break;
			}
			gg.addChild(new TransformGraphics(
					rowGroup,
					new double[]{0, y, 0}
			));
			y -= rowHeight;
		}
	}
}
