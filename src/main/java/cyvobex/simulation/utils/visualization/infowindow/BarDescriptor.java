package cyvobex.simulation.utils.visualization.infowindow;

import java.awt.Color;

/**
 * One bar of the InfoWindowBar: label with the InfoWindow markup, value in
 * percent (0 - 100) and color of the bar.
 */
public class BarDescriptor
{
	public String label;
	/**
	 * A percentage from 0 to 100, not a 0 to 1 fraction. For example, 50 means half.
	 */
	public double value;
	public Color color;

	public BarDescriptor(String label, double value, Color color)
	{
		this.label = label;
		this.value = value;
		this.color = color;
	}
}
