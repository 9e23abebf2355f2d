// Stand-in for achartengine (not served by any registry): only the members this app calls.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time chart view: each series as a line through its points in the order added, with the
 * point marks of its renderer, x scaled over all dates and y over the renderer's bounds or the
 * data. It reads the dataset and renderer on every draw, so changes show after repaint().
 */
public class GraphicalView extends View {

	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final SimpleDateFormat mFormat;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mFormat = new SimpleDateFormat(format);
	}

	/** Redraws; may be called from any thread. */
	public void repaint() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		XYMultipleSeriesRenderer r = mRenderer;
		int[] m = r.getMargins();
		RectF area = new RectF(m[1], m[0], getWidth() - m[3], getHeight() - m[2]);
		if (area.width() <= 0 || area.height() <= 0)
			return;
		if (r.isApplyBackgroundColor()) {
			canvas.drawColor(r.getMarginsColor());
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(r.getBackgroundColor());
			canvas.drawRect(area, mPaint);
		}

		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			TimeSeries series = mDataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				minX = Math.min(minX, series.getX(i));
				maxX = Math.max(maxX, series.getX(i));
				minY = Math.min(minY, series.getY(i));
				maxY = Math.max(maxY, series.getY(i));
			}
		}
		boolean hasData = minX <= maxX;
		if (!Double.isNaN(r.getYAxisMin()))
			minY = r.getYAxisMin();
		if (!Double.isNaN(r.getYAxisMax()))
			maxY = r.getYAxisMax();
		if (minY > maxY) {
			minY = 0;
			maxY = 1;
		}
		if (minY == maxY)
			maxY = minY + 1;
		if (minX == maxX)
			maxX = minX + 1;

		// Axes, then five y labels and, with data, five date labels.
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
		mPaint.setColor(r.getAxesColor());
		canvas.drawLine(area.left, area.top, area.left, area.bottom, mPaint);
		canvas.drawLine(area.left, area.bottom, area.right, area.bottom, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(r.getLabelsTextSize());
		// Five labels per axis are fixed in this stub; achartengine takes their number from the
		// renderer's getXLabels() and getYLabels().
		for (int i = 0; i <= 4; i++) {
			double v = minY + (maxY - minY) * i / 4;
			float y = area.bottom - area.height() * i / 4;
			mPaint.setTextAlign(Paint.Align.RIGHT);
			mPaint.setColor(r.getYLabelsColor());
			String label = maxY - minY >= 10 ? String.valueOf(Math.round(v)) : String.format("%.1f", v);
			canvas.drawText(label, area.left - 3, y + r.getLabelsTextSize() / 3, mPaint);
			if (!hasData)
				continue;
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setColor(r.getXLabelsColor());
			long t = (long) (minX + (maxX - minX) * i / 4);
			canvas.drawText(mFormat.format(new Date(t)), area.left + area.width() * i / 4,
					area.bottom + r.getLabelsTextSize() + 2, mPaint);
		}
		mPaint.setTextSize(r.getAxisTitleTextSize());
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(r.getLabelsColor());
		canvas.save();
		canvas.rotate(-90, r.getAxisTitleTextSize(), area.centerY());
		canvas.drawText(r.getYTitle(), r.getAxisTitleTextSize(), area.centerY(), mPaint);
		canvas.restore();

		canvas.save();
		canvas.clipRect(area);
		int count = Math.min(mDataset.getSeriesCount(), r.getSeriesRendererCount());
		for (int s = 0; s < count; s++) {
			TimeSeries series = mDataset.getSeriesAt(s);
			XYSeriesRenderer sr = r.getSeriesRendererAt(s);
			float lastX = 0, lastY = 0;
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = area.left + (float) ((series.getX(i) - minX) / (maxX - minX)) * area.width();
				float y = area.bottom - (float) ((series.getY(i) - minY) / (maxY - minY)) * area.height();
				mPaint.setColor(sr.getColor());
				mPaint.setStrokeWidth(2);
				if (i > 0) {
					mPaint.setStyle(Paint.Style.STROKE);
					canvas.drawLine(lastX, lastY, x, y, mPaint);
				}
				// Only CIRCLE marks are drawn in this stub; achartengine also draws its other
				// PointStyle values, such as X, SQUARE and TRIANGLE.
				if (sr.getPointStyle() == PointStyle.CIRCLE) {
					mPaint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
					canvas.drawCircle(x, y, r.getPointSize(), mPaint);
				}
				lastX = x;
				lastY = y;
			}
		}
		canvas.restore();
	}
}
