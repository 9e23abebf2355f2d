// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/** One bar per entry from 0 to its value; data sets share each x slot side by side. */
public class BarChart extends Chart<BarData> {

	public BarChart(Context context) {
		super(context);
	}

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean startsAtZero() {
		return true;
	}

	@Override
	protected void drawData(Canvas canvas) {
		List<BarDataSet> sets = mData.getDataSets();
		float base = yPos(0);
		for (int s = 0; s < sets.size(); s++) {
			BarDataSet set = sets.get(s);
			float used = slotWidth() * (1 - set.getBarSpacePercent() / 100f);
			float barW = used / sets.size();
			List<BarEntry> entries = set.getEntries();
			for (int i = 0; i < entries.size(); i++) {
				float left = xPos(entries.get(i).getXIndex()) - used / 2 + s * barW;
				float y = yPos(entries.get(i).getVal());
				canvas.drawRect(left, Math.min(y, base), left + barW, Math.max(y, base),
						paint(set.getColor(i), Paint.Style.FILL, 0));
			}
		}
	}
}
