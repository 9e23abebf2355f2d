// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {

	private float mLineWidth = 1f;
	private float mCircleSize = 3f;
	private int mCircleColor = Color.DKGRAY;
	private boolean mDrawCircles = true;
	private boolean mDrawCircleHole = true;
	private boolean mDrawCubic = false;
	private float mCubicIntensity = 0.2f;
	private boolean mDrawFilled = false;
	private int mFillColor = ColorTemplate.getHoloBlue();
	private int mFillAlpha = 80;
	// Stored only: the plain drawing has one y scale and no highlight line.
	private AxisDependency mAxisDependency = AxisDependency.LEFT;
	private int mHighLightColor = Color.GRAY;

	public LineDataSet(List<Entry> entries, String label) {
		super(entries, label);
	}

	/**
	 * The width is kept as given; the library caps it at 10 and converts it from dp.
	 */
	public void setLineWidth(float width) { mLineWidth = width; }
	public float getLineWidth() { return mLineWidth; }
	public void setCircleSize(float size) { mCircleSize = size; }
	public float getCircleSize() { return mCircleSize; }
	public void setCircleColor(int color) { mCircleColor = color; }
	public int getCircleColor() { return mCircleColor; }
	public void setDrawCircles(boolean enabled) { mDrawCircles = enabled; }
	public boolean isDrawCirclesEnabled() { return mDrawCircles; }
	public void setDrawCircleHole(boolean enabled) { mDrawCircleHole = enabled; }
	public boolean isDrawCircleHoleEnabled() { return mDrawCircleHole; }
	public void setDrawCubic(boolean enabled) { mDrawCubic = enabled; }
	public boolean isDrawCubicEnabled() { return mDrawCubic; }
	/**
	 * The intensity is kept as given; the library clamps it to between 0.05 and 1.
	 */
	public void setCubicIntensity(float intensity) { mCubicIntensity = intensity; }
	public float getCubicIntensity() { return mCubicIntensity; }
	public void setDrawFilled(boolean filled) { mDrawFilled = filled; }
	public boolean isDrawFilledEnabled() { return mDrawFilled; }
	public void setFillColor(int color) { mFillColor = color; }
	public int getFillColor() { return mFillColor; }
	public void setFillAlpha(int alpha) { mFillAlpha = alpha; }
	public int getFillAlpha() { return mFillAlpha; }
	public void setAxisDependency(AxisDependency dependency) { mAxisDependency = dependency; }
	public void setHighLightColor(int color) { mHighLightColor = color; }
}
