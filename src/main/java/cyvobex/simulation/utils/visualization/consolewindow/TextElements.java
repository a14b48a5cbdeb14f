package cyvobex.simulation.utils.visualization.consolewindow;

import java.awt.Color;
import java.util.List;

/**
 * Text bloky s barvami, vypisovane na jednu pozici.
 * 
 */
public class TextElements {
	public String[] texts;
	public Color[] colors;

	/**
	 * 
	 * @param texts
	 * @param colors - if there is less colors than texts, last color is used for rest of the texts
	 */
	public TextElements(String[] texts, Color[] colors) {
		this.texts = texts;
		this.colors = new Color[texts.length];
		Color defaultColor = Color.WHITE;
		for (int i = 0; i < texts.length; i++) {
			Color color = defaultColor;
			if (i < colors.length) {
				color = colors[i];
			}
			this.colors[i] = color;
			defaultColor = color;
		}
	}
	
	/**
	 * Copies the texts into a new array and applies the same color fallback as the array
	 * constructor.
	 */
	public TextElements(List<String> texts, List<Color> colors) {
		int itemCount = texts.size();
		this.texts = new String[itemCount];
		for (int i = 0; i < itemCount; i++) {
			this.texts[i] = texts.get(i);
		}
		this.colors = new Color[itemCount];
		Color defaultColor = Color.WHITE;
		for (int i = 0; i < itemCount; i++) {
			Color color = defaultColor;
			if (i < colors.size()) {
				color = colors.get(i);
			}
			this.colors[i] = color;
			defaultColor = color;
		}
	}
	
	public TextElements(String text, Color color) {
		this.texts = new String[] {text};
		this.colors = new Color[] {color};
	}
}
