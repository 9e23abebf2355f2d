// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/** A side of the chart: its value labels and the limit lines drawn across the chart. */
public class YAxis {

	public enum AxisDependency { LEFT, RIGHT }

	private boolean mEnabled = true;
	private boolean mDrawLabels = true;
	private final List<LimitLine> mLimitLines = new ArrayList<LimitLine>();

	public void setEnabled(boolean enabled) { mEnabled = enabled; }
	public boolean isEnabled() { return mEnabled; }
	public void setDrawLabels(boolean enabled) { mDrawLabels = enabled; }
	public boolean isDrawLabelsEnabled() { return mDrawLabels; }
	public void addLimitLine(LimitLine line) { mLimitLines.add(line); }
	public void removeAllLimitLines() { mLimitLines.clear(); }
	public List<LimitLine> getLimitLines() { return mLimitLines; }
}
