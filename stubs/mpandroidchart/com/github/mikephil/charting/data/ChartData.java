// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/** The x labels (entries refer to them by index) and the data sets of one chart. */
public abstract class ChartData<D extends DataSet<?>> {

	private final List<String> mXVals;
	private final List<D> mDataSets;
	// 0 means the values are not written next to the entries.
	private float mValueTextSize = 0f;
	private int mValueTextColor = Color.DKGRAY;

	public ChartData(List<String> xVals, List<D> dataSets) {
		mXVals = xVals;
		mDataSets = dataSets;
	}

	public List<String> getXVals() { return mXVals; }
	public List<D> getDataSets() { return mDataSets; }
	public void setValueTextSize(float size) { mValueTextSize = size; }
	public float getValueTextSize() { return mValueTextSize; }
	public void setValueTextColor(int color) { mValueTextColor = color; }
	public int getValueTextColor() { return mValueTextColor; }
}
