// Stand-in for achartengine (not served by any registry): only the members this app calls.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Look of the whole chart. Sizes and margins are in pixels; margins are top, left, bottom, right.
 * A y bound left at NaN comes from the data.
 */
public class XYMultipleSeriesRenderer {

	private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	private boolean mApplyBackgroundColor = false;
	private int mBackgroundColor = Color.BLACK;
	private int mMarginsColor = Color.TRANSPARENT;
	private int[] mMargins = { 20, 30, 10, 20 };
	private float mAxisTitleTextSize = 12;
	private float mLabelsTextSize = 10;
	private float mPointSize = 3;
	private String mYTitle = "";
	private int mLabelsColor = Color.LTGRAY;
	private int mAxesColor = Color.LTGRAY;
	private int mXLabelsColor = Color.LTGRAY;
	private int mYLabelsColor = Color.LTGRAY;
	private double mYAxisMin = Double.NaN;
	private double mYAxisMax = Double.NaN;
	// Stored only: this plain drawing has no chart title, legend, zoom, pan or clicks.
	private float mChartTitleTextSize, mLegendTextSize;
	private boolean mZoomButtonsVisible, mClickEnabled, mShowLegend, mZoomEnabled;
	private boolean mPanX, mPanY, mZoomX, mZoomY;

	public void addSeriesRenderer(int index, XYSeriesRenderer renderer) { mRenderers.add(index, renderer); }
	public int getSeriesRendererCount() { return mRenderers.size(); }
	public XYSeriesRenderer getSeriesRendererAt(int index) { return mRenderers.get(index); }

	public void setApplyBackgroundColor(boolean apply) { mApplyBackgroundColor = apply; }
	public boolean isApplyBackgroundColor() { return mApplyBackgroundColor; }
	public void setBackgroundColor(int color) { mBackgroundColor = color; }
	public int getBackgroundColor() { return mBackgroundColor; }
	public void setMarginsColor(int color) { mMarginsColor = color; }
	public int getMarginsColor() { return mMarginsColor; }
	public void setMargins(int[] margins) { mMargins = margins; }
	public int[] getMargins() { return mMargins; }
	public void setAxisTitleTextSize(float size) { mAxisTitleTextSize = size; }
	public float getAxisTitleTextSize() { return mAxisTitleTextSize; }
	public void setLabelsTextSize(float size) { mLabelsTextSize = size; }
	public float getLabelsTextSize() { return mLabelsTextSize; }
	public void setPointSize(float size) { mPointSize = size; }
	public float getPointSize() { return mPointSize; }
	public void setYTitle(String title) { mYTitle = title; }
	public String getYTitle() { return mYTitle; }
	public void setLabelsColor(int color) { mLabelsColor = color; }
	public int getLabelsColor() { return mLabelsColor; }
	public void setAxesColor(int color) { mAxesColor = color; }
	public int getAxesColor() { return mAxesColor; }
	public void setXLabelsColor(int color) { mXLabelsColor = color; }
	public int getXLabelsColor() { return mXLabelsColor; }
	/** Only one y scale is drawn, so the scale index is not used. */
	public void setYLabelsColor(int scale, int color) { mYLabelsColor = color; }
	public int getYLabelsColor() { return mYLabelsColor; }
	public void setYAxisMin(double min) { mYAxisMin = min; }
	public double getYAxisMin() { return mYAxisMin; }
	public void setYAxisMax(double max) { mYAxisMax = max; }
	public double getYAxisMax() { return mYAxisMax; }

	public void setChartTitleTextSize(float size) { mChartTitleTextSize = size; }
	public void setLegendTextSize(float size) { mLegendTextSize = size; }
	public void setShowLegend(boolean show) { mShowLegend = show; }
	public void setZoomButtonsVisible(boolean visible) { mZoomButtonsVisible = visible; }
	public void setClickEnabled(boolean enabled) { mClickEnabled = enabled; }
	public void setZoomEnabled(boolean enabled) { mZoomEnabled = enabled; }
	public void setZoomEnabled(boolean x, boolean y) { mZoomX = x; mZoomY = y; }
	public void setPanEnabled(boolean x, boolean y) { mPanX = x; mPanY = y; }
}
