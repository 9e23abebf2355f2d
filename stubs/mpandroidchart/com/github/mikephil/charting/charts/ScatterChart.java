// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;

import java.util.List;

/** Each entry as a square or circle of the data set's shape size. */
public class ScatterChart extends Chart<ScatterData> {

	/**
	 * Only two shapes here; the library's enum also has triangle and cross.
	 */
	public enum ScatterShape { SQUARE, CIRCLE }

	public ScatterChart(Context context) {
		super(context);
	}

	public ScatterChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawData(Canvas canvas) {
		for (ScatterDataSet set : mData.getDataSets()) {
			float half = dp(set.getScatterShapeSize()) / 2;
			List<Entry> entries = set.getEntries();
			for (int i = 0; i < entries.size(); i++) {
				float x = xPos(entries.get(i).getXIndex()), y = yPos(entries.get(i).getVal());
				Paint p = paint(set.getColor(i), Paint.Style.FILL, 0);
				if (set.getScatterShape() == ScatterShape.CIRCLE)
					canvas.drawCircle(x, y, half, p);
				else
					canvas.drawRect(x - half, y - half, x + half, y + half, p);
			}
		}
	}
}
