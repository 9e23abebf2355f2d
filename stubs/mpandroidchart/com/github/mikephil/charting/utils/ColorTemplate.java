// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/** Ready-made colours; the palettes are this stand-in's own picks. */
public class ColorTemplate {

	public static final int[] VORDIPLOM_COLORS = {
			Color.rgb(170, 210, 240), Color.rgb(190, 230, 170), Color.rgb(250, 220, 150),
			Color.rgb(240, 180, 170), Color.rgb(210, 190, 230) };

	public static final int[] COLORFUL_COLORS = {
			Color.rgb(200, 40, 40), Color.rgb(30, 120, 200), Color.rgb(40, 160, 60),
			Color.rgb(240, 160, 0), Color.rgb(130, 60, 170) };

	/** Android's holo light blue (#33B5E5). */
	public static int getHoloBlue() {
		return Color.rgb(0x33, 0xB5, 0xE5);
	}
}
