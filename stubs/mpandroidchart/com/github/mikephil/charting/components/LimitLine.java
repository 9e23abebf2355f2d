// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

/** A horizontal line at a y value, with a label written at one end. */
public class LimitLine {

	public enum LimitLabelPosition { POS_LEFT, POS_RIGHT }

	private final float mLimit;
	private final String mLabel;
	private float mLineWidth = 1f;
	private int mLineColor = Color.RED;
	private DashPathEffect mDash = null;
	private LimitLabelPosition mLabelPosition = LimitLabelPosition.POS_LEFT;
	private float mTextSize = 10f;

	public LimitLine(float limit, String label) {
		mLimit = limit;
		mLabel = label;
	}

	public float getLimit() { return mLimit; }
	public String getLabel() { return mLabel; }
	/**
	 * The width is kept as given; the library limits it to between 0.2 and 12 and converts it from
	 * dp.
	 */
	public void setLineWidth(float width) { mLineWidth = width; }
	public float getLineWidth() { return mLineWidth; }
	public void setLineColor(int color) { mLineColor = color; }
	public int getLineColor() { return mLineColor; }
	public void setLabelPosition(LimitLabelPosition position) { mLabelPosition = position; }
	public LimitLabelPosition getLabelPosition() { return mLabelPosition; }
	public void setTextSize(float size) { mTextSize = size; }
	public float getTextSize() { return mTextSize; }

	public void enableDashedLine(float lineLength, float spaceLength, float phase) {
		mDash = new DashPathEffect(new float[] { lineLength, spaceLength }, phase);
	}

	/** Null for a solid line. */
	public DashPathEffect getDashPathEffect() { return mDash; }
}
