// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.charts.ScatterChart.ScatterShape;

import java.util.List;

public class ScatterDataSet extends DataSet<Entry> {

	private ScatterShape mShape = ScatterShape.SQUARE;
	private float mShapeSize = 10f;

	public ScatterDataSet(List<Entry> entries, String label) {
		super(entries, label);
	}

	public void setScatterShape(ScatterShape shape) { mShape = shape; }
	public ScatterShape getScatterShape() { return mShape; }
	public void setScatterShapeSize(float size) { mShapeSize = size; }
	public float getScatterShapeSize() { return mShapeSize; }
}
