/*
 * Draws an overlay panel holding a column of labelled horizontal bars, each filled in proportion
 * to a percentage, optionally beneath a title separated by a divider line. Both setContent
 * variants build the same pieces: a half-transparent black background box, a white one-pixel
 * border, and content shifted in by 1 + BORDER_SIZE. They use y values that go negative downward
 * from the top-left origin. renderBars lays out the rows and reports their size through the
 * Dimension it is given, and the callers use that size for the panel before handing it to
 * setGraphics.
 */
package cyvobex.simulation.utils.visualization.infowindow;

import aglobe.container.ElementaryEntity;

import cyvobex.simulation.utils.visualization.BoxGraphics;
import cyvobex.simulation.utils.visualization.Graphics;
import cyvobex.simulation.utils.visualization.GroupGraphics;
import cyvobex.simulation.utils.visualization.LineGraphics;
import cyvobex.simulation.utils.visualization.LinkedGraphics;
import cyvobex.simulation.utils.visualization.TransformGraphics;

import java.awt.Color;
import java.awt.Dimension;
import java.util.List;

public class InfoWindowBar  extends InfoWindow {
	/**
	 * Pixel width of a full bar, reached at value 100.
	 */
	private static final int BAR_WIDTH = 50;
	private static final int BAR_GAP_HORIZ = 3;
	private static final int BAR_GAP_VERT = 3;
	private static final int BAR_INDENT = 3;

	public InfoWindowBar(ElementaryEntity ownerEntity, String containerPerspective) {
		super(ownerEntity,containerPerspective,"InfoWindowBar");
	}

	public void setContent(String title, BarDescriptor[] barDesc) {
		// title text
		List<TextItem> textList = parseText(title);
		Dimension textSize = layoutText(textList);
		Graphics textGfx = renderText(textList);

		// bars
		Dimension barsSize = new Dimension();
		Graphics barsGfx = renderBars(barDesc,barsSize);

		// calculate the total size
		int totalWidth = 1 + BORDER_SIZE + Math.max(textSize.width,barsSize.width) + BORDER_SIZE + 1;
		int totalHeight = 1 + BORDER_SIZE + textSize.height + BORDER_SIZE + 1
			+ BORDER_SIZE + barsSize.height + BORDER_SIZE + 1;

		// combine everything
		GroupGraphics gg = new GroupGraphics();

		// background box
		TransformGraphics zShift = new TransformGraphics();
		// The background sits at depth 1, apart from the lines and text at depth 0.
		zShift.translation = new double [] {0,0,1};
		zShift.child = new BoxGraphics(0,0,totalWidth,-totalHeight,
				new Color(0,0,0,BACKGROUND_OPACITY));
		gg.addChild(zShift);

		// border
		gg.addChild(new LineGraphics(
				new double [] {0,totalWidth-1,totalWidth-1,0,0},
				new double [] {0,0,-(totalHeight-1),-(totalHeight-1),0},
				new double [] {0,0,0,0,0},
				Color.WHITE));

		// horizontal divider
		int dividerY = 1 + BORDER_SIZE + textSize.height + BORDER_SIZE;
		// The divider runs the full inner width at the row just below the title band's bottom
		// padding.
		gg.addChild(new LineGraphics(0,-dividerY,0,totalWidth-1,-dividerY,0,Color.WHITE));

		// text
		TransformGraphics shift1 = new TransformGraphics();
		shift1.translation = new double [] {1+BORDER_SIZE,-(1+BORDER_SIZE),0};
		shift1.child = textGfx;
		gg.addChild(shift1);

		// bars
		TransformGraphics shift2 = new TransformGraphics();
		shift2.translation = new double [] {1+BORDER_SIZE,-(dividerY+1+BORDER_SIZE),0};
		shift2.child = barsGfx;
		gg.addChild(shift2);

		// add to parent entity
		setGraphics(new LinkedGraphics(gg,ownerEntity.getContainer().getContainerName(),0,0));
	}

	public void setContent(BarDescriptor[] barDesc) {
		// bars
		Dimension barsSize = new Dimension();
		Graphics barsGfx = renderBars(barDesc,barsSize);

		// calculate the total size
		int totalWidth = 1 + BORDER_SIZE + barsSize.width + BORDER_SIZE + 1;
		// Without a title the bars fill the only band, so a single padding pair surrounds them.
		int totalHeight = 1 + BORDER_SIZE + barsSize.height + BORDER_SIZE + 1;

		// combine everything
		GroupGraphics gg = new GroupGraphics();

		// background box
		TransformGraphics zShift = new TransformGraphics();
		zShift.translation = new double [] {0,0,1};
		zShift.child = new BoxGraphics(0,0,totalWidth,-totalHeight,
				new Color(0,0,0,BACKGROUND_OPACITY));
		gg.addChild(zShift);

		// border
		gg.addChild(new LineGraphics(
				new double [] {0,totalWidth-1,totalWidth-1,0,0},
				new double [] {0,0,-(totalHeight-1),-(totalHeight-1),0},
				new double [] {0,0,0,0,0},
				Color.WHITE));

		// bars
		TransformGraphics shift = new TransformGraphics();
		shift.translation = new double [] {1+BORDER_SIZE,-(1+BORDER_SIZE),0};
		shift.child = barsGfx;
		gg.addChild(shift);

		// add to parent entity
		setGraphics(new LinkedGraphics(gg,ownerEntity.getContainer().getContainerName(),0,0));
	}

	/**
	 * All labels are built first so that every bar can start at the same x, just right of the
	 * widest label. totalSize is an output parameter, filled with the rows' combined width and
	 * height; with no descriptors it becomes 53 by 0, the gap plus one bar width.
	 */
	private GroupGraphics renderBars(BarDescriptor[] barDesc, Dimension totalSize) {
		// render labels and find the maximum label width, so that all bars are aligned
		Dimension [] labelSizes = new Dimension[barDesc.length];
		Graphics [] labelGfxs = new GroupGraphics[barDesc.length];
		for (int i = 0; i < barDesc.length; i++) {
			List<TextItem> textList = parseText(barDesc[i].label);
			labelSizes[i] = layoutText(textList);
			labelGfxs[i] = renderText(textList);
		}
		int labelsWidth = 0;
		for (int i = 0; i < labelGfxs.length; i++) {
			Dimension labelSize = labelSizes[i];
			if (labelSize.width > labelsWidth) labelsWidth = labelSize.width;
		}

		// combine everything
		GroupGraphics gg = new GroupGraphics();

		int x = labelsWidth + BAR_GAP_HORIZ;
		int y = 0;
		totalSize.width = x + BAR_WIDTH;
		totalSize.height = 0;

		for (int i = 0; i < barDesc.length; i++) {
			// add a gap
			if (i > 0) {
				y += BAR_GAP_VERT;
				totalSize.height += BAR_GAP_VERT;
			}

			Graphics labelGfx = labelGfxs[i];
			Dimension labelSize = labelSizes[i];
			BarDescriptor bdesc = barDesc[i];

			// Each row is as tall as its label, and the bar is inset by BAR_INDENT above and
			// below, so a 15-pixel label gives a 9-pixel bar.
			int barHeight = labelSize.height;

			// label
			TransformGraphics shift = new TransformGraphics();
			shift.translation = new double [] {0,-y,0};
			shift.child = labelGfx;
			gg.addChild(shift);

			// bar background
			gg.addChild(new BoxGraphics(x,-(y+BAR_INDENT),BAR_WIDTH,-(barHeight-2*BAR_INDENT),
					Color.DARK_GRAY));

			// bar
			int valueWidth = (int)Math.round(bdesc.value / 100.0 * BAR_WIDTH);
			gg.addChild(new BoxGraphics(x,-(y+BAR_INDENT),valueWidth,-(barHeight-2*BAR_INDENT),
					bdesc.color));

			y += barHeight;
			totalSize.height += barHeight;
		}

		return gg;
	}
}
