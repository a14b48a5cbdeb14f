/*
 * Shows one or two blocks of markup text in a bordered, half-transparent overlay for an entity.
 * The one-argument setContent pads a single block. The two-argument form stacks a title band and a
 * main band separated by a white divider, each with its own padding, and sizes the panel to the
 * wider of the two. Both parse, lay out and render the text through the base class before passing
 * the assembled group to setGraphics.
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

public class InfoWindowBasic extends InfoWindow {
	public InfoWindowBasic(ElementaryEntity ownerEntity, String containerPerspective) {
		super(ownerEntity,containerPerspective,"InfoWindowBasic");
	}

	public void setContent(String text) {
		List<TextItem> textList = parseText(text);
		Dimension textSize = layoutText(textList);
		Graphics textGfx = renderText(textList);

		// calculate the total size
		int totalWidth = 1 + BORDER_SIZE + textSize.width + BORDER_SIZE + 1;
		int totalHeight = 1 + BORDER_SIZE + textSize.height + BORDER_SIZE + 1;

		// combine everything
		GroupGraphics gg = new GroupGraphics();

		// background box
		TransformGraphics zShift = new TransformGraphics();
		// Depth 1 keeps the background apart from the border and text drawn at depth 0.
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

		// text
		TransformGraphics shift = new TransformGraphics();
		// Negative y moves the text down inside the border, since the panel extends downward from
		// its origin.
		shift.translation = new double [] {1+BORDER_SIZE,-(1+BORDER_SIZE),0};
		shift.child = textGfx;
		gg.addChild(shift);

		// add to parent entity
		setGraphics(new LinkedGraphics(gg,ownerEntity.getContainer().getContainerName(),0,0));
	}

	public void setContent(String title, String text) {
		// title text
		List<TextItem> textList1 = parseText(title);
		Dimension textSize1 = layoutText(textList1);
		Graphics textGfx1 = renderText(textList1);

		// main text
		List<TextItem> textList2 = parseText(text);
		Dimension textSize2 = layoutText(textList2);
		Graphics textGfx2 = renderText(textList2);

		// calculate the total size
		int totalWidth = 1 + BORDER_SIZE + Math.max(textSize1.width,textSize2.width) + BORDER_SIZE + 1;
		// Each band adds 1 + 3 + height + 3, with one closing border pixel at the end; a title of
		// 14 and text of 28 give 1+3+14+3+1+3+28+3+1 = 56.
		int totalHeight = 1 + BORDER_SIZE + textSize1.height + BORDER_SIZE + 1
			+ BORDER_SIZE + textSize2.height + BORDER_SIZE + 1;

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

		// horizontal divider
		int dividerY = 1 + BORDER_SIZE + textSize1.height + BORDER_SIZE;
		// For a 14-pixel title the divider lies at y 21, so the main text starts 1 + BORDER_SIZE
		// below it, at 25.
		gg.addChild(new LineGraphics(0,-dividerY,0,totalWidth-1,-dividerY,0,Color.WHITE));

		// first text bit
		TransformGraphics shift1 = new TransformGraphics();
		shift1.translation = new double [] {1+BORDER_SIZE,-(1+BORDER_SIZE),0};
		shift1.child = textGfx1;
		gg.addChild(shift1);

		// main text
		TransformGraphics shift2 = new TransformGraphics();
		shift2.translation = new double [] {1+BORDER_SIZE,-(dividerY+1+BORDER_SIZE),0};
		shift2.child = textGfx2;
		gg.addChild(shift2);

		// add to parent entity
		setGraphics(new LinkedGraphics(gg,ownerEntity.getContainer().getContainerName(),0,0));
	}
}
