// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/** Each data set as a line through its entries, optionally curved, filled and with circles. */
public class LineChart extends Chart<LineData> {

	public LineChart(Context context) {
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawData(Canvas canvas) {
		for (LineDataSet set : mData.getDataSets()) {
			List<Entry> entries = set.getEntries();
			if (entries.isEmpty())
				continue;
			Path line = new Path();
			float lastX = 0, lastY = 0;
			for (int i = 0; i < entries.size(); i++) {
				float x = xPos(entries.get(i).getXIndex()), y = yPos(entries.get(i).getVal());
				if (i == 0) {
					line.moveTo(x, y);
				} else if (set.isDrawCubicEnabled()) {
					// The control points come from this segment's width alone; the library's cubic
					// line also uses the neighbouring entries to shape each curve.
					float d = (x - lastX) * set.getCubicIntensity();
					line.cubicTo(lastX + d, lastY, x - d, y, x, y);
				} else {
					line.lineTo(x, y);
				}
				lastX = x;
				lastY = y;
			}
			if (set.isDrawFilledEnabled()) {
				Path fill = new Path(line);
				fill.lineTo(lastX, mContent.bottom);
				fill.lineTo(xPos(entries.get(0).getXIndex()), mContent.bottom);
				fill.close();
				Paint p = paint(set.getFillColor(), Paint.Style.FILL, 0);
				p.setAlpha(set.getFillAlpha());
				canvas.drawPath(fill, p);
			}
			canvas.drawPath(line, paint(set.getColor(0), Paint.Style.STROKE, set.getLineWidth()));
			if (!set.isDrawCirclesEnabled())
				continue;
			float r = dp(set.getCircleSize());
			for (Entry e : entries) {
				float x = xPos(e.getXIndex()), y = yPos(e.getVal());
				canvas.drawCircle(x, y, r, paint(set.getCircleColor(), Paint.Style.FILL, 0));
				if (set.isDrawCircleHoleEnabled())
					canvas.drawCircle(x, y, r / 2, paint(Color.WHITE, Paint.Style.FILL, 0));
			}
		}
	}
}
