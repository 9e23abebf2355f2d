// Stand-in for achartengine (not served by any registry): only the members this app calls.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/** Colour and point marks of one series. */
public class XYSeriesRenderer {

	private int mColor = Color.BLUE;
	/**
	 * This stub starts with no point style (null), unlike achartengine, which starts with
	 * PointStyle.POINT.
	 */
	private PointStyle mPointStyle = null;
	private boolean mFillPoints = false;

	public void setColor(int color) { mColor = color; }
	public int getColor() { return mColor; }
	public void setPointStyle(PointStyle style) { mPointStyle = style; }
	public PointStyle getPointStyle() { return mPointStyle; }
	public void setFillPoints(boolean fill) { mFillPoints = fill; }
	public boolean isFillPoints() { return mFillPoints; }
}
