/*
 * Turns a small markup string into positioned text graphics and publishes them to a VisualModule
 * as an overlay owned by an entity. Subclasses call parseText to split the markup into styled
 * TextItems, with null entries marking line breaks. They then call layoutText to give each item
 * its x and y and measure the block, and renderText to wrap the items in translated graphics. That
 * order is required because renderText reads the coordinates that layoutText writes. The finished
 * graphic goes to setGraphics, which stores it where drawGraphics returns it and notifies the
 * module.
 */
package cyvobex.simulation.utils.visualization.infowindow;

import aglobe.container.ElementaryEntity;

import cyvobex.simulation.utils.FontMetrics;
import cyvobex.simulation.utils.visualization.DrawListener;
import cyvobex.simulation.utils.visualization.Graphics;
import cyvobex.simulation.utils.visualization.GroupGraphics;
import cyvobex.simulation.utils.visualization.TextGraphics;
import cyvobex.simulation.utils.visualization.TransformGraphics;
import cyvobex.simulation.utils.visualization.VisualModule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

public class InfoWindow implements DrawListener
{
	/**
	 * Alpha of the black background that subclasses draw, about half of the 0 to 255 range.
	 */
	protected final int BACKGROUND_OPACITY = 128;
	/**
	 * Padding in pixels between the one-pixel border line and the content; subclasses add 1 +
	 * BORDER_SIZE on each side.
	 */
	protected final int BORDER_SIZE = 3;

	private static final String FONT_NAME = "Arial";
	private static final int FONT_SIZE = 12;

	protected ElementaryEntity ownerEntity;

	private VisualModule visualModule;
	private Graphics graphics;


	public InfoWindow(ElementaryEntity ownerEntity, String containerPerspective,
			String layerName)
	{
		// Every style that parseText can select is registered before any TextItem asks FontMetrics
		// for widths and heights.
		FontMetrics.registerFont(FONT_NAME, Font.PLAIN, FONT_SIZE);
		FontMetrics.registerFont(FONT_NAME, Font.ITALIC, FONT_SIZE);
		FontMetrics.registerFont(FONT_NAME, Font.BOLD, FONT_SIZE);
		FontMetrics.registerFont(FONT_NAME, Font.BOLD + Font.ITALIC, FONT_SIZE);

		this.ownerEntity = ownerEntity;

		// A failed module construction is swallowed and leaves visualModule null, which dispose
		// checks for.
		try {
			visualModule = new VisualModule(ownerEntity, containerPerspective, layerName);
		} catch (Exception ex) {
			visualModule = null;
		}
	}

	public void dispose()
	{
		if (visualModule != null) {
			try {
				// Graphics are cleared before the module is disposed; if clearing throws, the
				// method returns and visualModule.dispose is not reached.
				visualModule.updateGraphics(null, null);
			} catch (Exception ex) {
				return;
			}
			visualModule.dispose();
		}
	}

	// ********************
	// * DrawListener
	// ********************

	@Override
	public Graphics drawGraphics()
	{
		// Returns the last graphic given to setGraphics, or null before any content was set.
		return graphics;
	}

	protected void setGraphics(Graphics graphics)
	{
		// The field is stored before the module is notified, because the module is handed this
		// listener and its graphic comes from drawGraphics; any exception from the update is
		// ignored.
		this.graphics = graphics;

		try {
			visualModule.updateGraphics(null, this);
		} catch (Exception ex) {}
	}

	// ********************
	// * Text
	// ********************

	protected List<TextItem> parseText(String text)
	{
		// Items are produced in reading order: each run of text between tags becomes one TextItem
		// in the current style and colour, possibly empty, and each <n> adds a null. For example,
		// "a<b>b<n>c" gives [a plain, b bold, null, c bold].
		List<TextItem> textList = new ArrayList<TextItem>();

		// formatting flags
		int fontStyle = Font.PLAIN;
		Color textColor = Color.WHITE;

		int currPos = 0;
		while (currPos < text.length()) {
			// indexOf treats a negative start as zero, so the tagEnd search still runs when no '<'
			// remains, and its result is not used then.
			int tagStart = text.indexOf("<",currPos);
			int tagEnd = text.indexOf(">",tagStart);
			// An unclosed '<' ends parsing and drops everything from the '<' on.
			if (tagStart < 0) {
				// no more tags
				String string = text.substring(currPos);
				textList.add(new TextItem(new TextGraphics(string,FONT_NAME,fontStyle,
						FONT_SIZE,textColor,null,TextGraphics.ALIGN_LEFT | TextGraphics.ALIGN_TOP)));
				break;
			} else if (tagEnd < 0) {
				// invalid tags, render the string preceding them
				String string = text.substring(currPos,tagStart);
				textList.add(new TextItem(new TextGraphics(string,FONT_NAME,fontStyle,
						FONT_SIZE,textColor,null,TextGraphics.ALIGN_LEFT | TextGraphics.ALIGN_TOP)));
				break;
			} else {
				// all ok, a valid tag with some text to render before it

				// render the string preceeding the tag
				String string = text.substring(currPos,tagStart);
				textList.add(new TextItem(new TextGraphics(string,FONT_NAME,fontStyle,
						FONT_SIZE,textColor,null,TextGraphics.ALIGN_LEFT | TextGraphics.ALIGN_TOP)));

				// parse the tag
				String tag = text.substring(tagStart+1,tagEnd);
				if (tag.equals("n")) {
					// new line break
					textList.add(null);
				} else if (tag.equals("r")) {
					// reset to plain
					fontStyle = Font.PLAIN;
				} else if (tag.equals("i")) {
					// italic
					fontStyle = Font.ITALIC;
				} else if (tag.equals("b")) {
					// bold
					fontStyle = Font.BOLD;
				} else if (tag.equals("bi")) {
					// bold + italic
					fontStyle = Font.BOLD + Font.ITALIC;
				} else if (tag.startsWith("c") && tag.length() == 7) {
					// text color
					int r = Integer.parseInt(tag.substring(1,3),16);
					int g = Integer.parseInt(tag.substring(3,5),16);
					int b = Integer.parseInt(tag.substring(5,7),16);
					textColor = new Color(r,g,b);
				}

				// continue after the tag
				currPos = tagEnd + 1;
			}
		}

		return textList;
	}

	protected Dimension layoutText(List<TextItem> textList)
	{
		// add a line break to force layout of the last line
		if (!textList.isEmpty() && textList.get(textList.size()-1) != null) {
			textList.add(null);
		}

		int totalWidth = 0;
		int totalHeight = 0;

		int currY = 0;
		int lineWidth = 0;
		int lineHeight = 0;

		// y grows downward from 0, and each line is as tall as its tallest item, so an empty run
		// still adds a full font height. For [a, null, b] with 14-pixel items, a lands at (0,0)
		// and b at (0,14), and the size is the wider width by 28; an empty list gives 0 by 0.
		for (TextItem text : textList) {
			if (text != null) {
				text.x = lineWidth;
				text.y = currY;

				lineWidth += text.getWidth();
				if (text.getHeight() > lineHeight) lineHeight = text.getHeight();
			} else {
				// line break
				if (lineWidth > totalWidth) totalWidth = lineWidth;
				totalHeight += lineHeight;
				currY += lineHeight;

				lineWidth = 0;
				lineHeight = 0;
			}
		}

		return new Dimension(totalWidth,totalHeight);
	}

	protected Graphics renderText(List<TextItem> textList)
	{
		GroupGraphics g = new GroupGraphics();
		for (TextItem text : textList) {
			if (text != null) {
				TransformGraphics trans = new TransformGraphics();
				// Layout y grows downward while the graphics are placed at negative y, matching
				// the subclasses, which draw down from their origin with negative heights.
				trans.translation = new double [] {text.x,-text.y,0};
				trans.child = text.getTextGraphics();
				g.addChild(trans);
			}
		}
		return g;
	}

	/**
	 * Pairs one TextGraphics with its measured size and the position layoutText assigns; width and
	 * height are fixed at construction from FontMetrics.
	 */
	protected class TextItem
	{
		private TextGraphics textGraphics;

		public int x;
		public int y;

		private int width;
		private int height;

		public TextItem(TextGraphics textGraphics)
		{
			this.textGraphics = textGraphics;

			width = FontMetrics.stringWidth(textGraphics.fontName,
					textGraphics.style,textGraphics.size,textGraphics.text);
			height = FontMetrics.getHeight(textGraphics.fontName,
					textGraphics.style,textGraphics.size);
		}

		public TextGraphics getTextGraphics()
		{
			return textGraphics;
		}

		public int getWidth()
		{
			return width;
		}

		public int getHeight()
		{
			return height;
		}
	}
}
