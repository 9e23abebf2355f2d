// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.LimitLine.LimitLabelPosition;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * Plain chart view: entry x indices share the width equally, the y range spans the values and the
 * limit lines. Subclasses draw the data sets. With a marker set, a touch selects the nearest
 * entry and the marker is drawn there.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

	private static final float TEXT_DP = 10f;

	protected T mData;
	protected final RectF mContent = new RectF();
	private float mYMin, mYMax;

	private final XAxis mXAxis = new XAxis();
	private final YAxis mAxisLeft = new YAxis();
	private final YAxis mAxisRight = new YAxis();
	private final Legend mLegend = new Legend();
	private MarkerView mMarker;
	private boolean mHighlightEnabled = true;
	private Entry mSelected;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Chart(Context context) {
		this(context, null);
	}

	public Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(T data) {
		mData = data;
		mSelected = null;
		invalidate();
	}

	public XAxis getXAxis() { return mXAxis; }
	public YAxis getAxisLeft() { return mAxisLeft; }
	public YAxis getAxisRight() { return mAxisRight; }
	public Legend getLegend() { return mLegend; }

	public void setMarkerView(MarkerView marker) {
		mMarker = marker;
		mSelected = null;
	}

	public void setHighlightEnabled(boolean enabled) {
		mHighlightEnabled = enabled;
		if (!enabled) {
			mSelected = null;
			invalidate();
		}
	}

	/** No animation here: just redraws. */
	public void animateXY(int durationMillisX, int durationMillisY) {
		invalidate();
	}

	/** Draws every data set of mData, using xPos and yPos. */
	protected abstract void drawData(Canvas canvas);

	/** Bar charts keep 0 inside the y range. */
	protected boolean startsAtZero() {
		return false;
	}

	protected float dp(float value) {
		return value * getResources().getDisplayMetrics().density;
	}

	protected float slotWidth() {
		return mContent.width() / Math.max(1, mData.getXVals().size());
	}

	protected float xPos(int xIndex) {
		return mContent.left + (xIndex + 0.5f) * slotWidth();
	}

	protected float yPos(float value) {
		return mContent.bottom - (value - mYMin) / (mYMax - mYMin) * mContent.height();
	}

	/** Resets the shared paint; widthDp is used for strokes. */
	protected Paint paint(int color, Paint.Style style, float widthDp) {
		mPaint.setPathEffect(null);
		mPaint.setColor(color);
		mPaint.setStyle(style);
		mPaint.setStrokeWidth(dp(widthDp));
		return mPaint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mData == null)
			return;
		calcYRange();
		mTextPaint.setTextSize(dp(TEXT_DP));
		float pad = dp(6), textH = dp(TEXT_DP + 4);
		float span = mYMax - mYMin;
		float labelW = dp(6) + Math.max(mTextPaint.measureText(format(mYMin, span)),
				mTextPaint.measureText(format(mYMax, span)));
		boolean top = mXAxis.getPosition() == XAxisPosition.TOP;
		boolean legend = mLegend.isEnabled() && !mData.getDataSets().isEmpty();
		mContent.set(pad + (showsLabels(mAxisLeft) ? labelW : 0),
				pad + (top ? textH : 0),
				getWidth() - pad - (showsLabels(mAxisRight) ? labelW : 0),
				getHeight() - pad - (top ? 0 : textH) - (legend ? textH : 0));
		if (mContent.width() <= 0 || mContent.height() <= 0)
			return;

		drawAxes(canvas, top);
		drawLimitLines(canvas, mAxisLeft);
		drawLimitLines(canvas, mAxisRight);
		drawData(canvas);
		if (mData.getValueTextSize() > 0)
			drawValues(canvas);
		if (legend)
			drawLegend(canvas, getHeight() - pad - dp(2));
		if (mMarker != null && mSelected != null)
			mMarker.draw(canvas, xPos(mSelected.getXIndex()), yPos(mSelected.getVal()));
	}

	private void calcYRange() {
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (DataSet<?> set : mData.getDataSets()) {
			for (Entry e : set.getEntries()) {
				min = Math.min(min, e.getVal());
				max = Math.max(max, e.getVal());
			}
		}
		for (YAxis axis : new YAxis[] { mAxisLeft, mAxisRight }) {
			for (LimitLine l : axis.getLimitLines()) {
				min = Math.min(min, l.getLimit());
				max = Math.max(max, l.getLimit());
			}
		}
		if (min > max) {
			min = 0;
			max = 1;
		}
		if (startsAtZero()) {
			min = Math.min(min, 0);
			max = Math.max(max, 0);
		}
		if (min == max) {
			min -= 1;
			max += 1;
		}
		float margin = (max - min) * 0.05f;
		mYMin = startsAtZero() && min == 0 ? 0 : min - margin;
		mYMax = max + margin;
	}

	private boolean showsLabels(YAxis axis) {
		return axis.isEnabled() && axis.isDrawLabelsEnabled();
	}

	private void drawAxes(Canvas canvas, boolean top) {
		Paint p = paint(Color.GRAY, Paint.Style.STROKE, 1);
		float xLine = top ? mContent.top : mContent.bottom;
		canvas.drawLine(mContent.left, xLine, mContent.right, xLine, p);
		if (mAxisLeft.isEnabled())
			canvas.drawLine(mContent.left, mContent.top, mContent.left, mContent.bottom, p);
		if (mAxisRight.isEnabled())
			canvas.drawLine(mContent.right, mContent.top, mContent.right, mContent.bottom, p);

		for (int i = 0; i <= 4; i++) {
			float v = mYMin + (mYMax - mYMin) * i / 4;
			float y = yPos(v) + dp(TEXT_DP) / 3;
			if (showsLabels(mAxisLeft))
				text(canvas, format(v, mYMax - mYMin), mContent.left - dp(3), y, Paint.Align.RIGHT, Color.DKGRAY, TEXT_DP);
			if (showsLabels(mAxisRight))
				text(canvas, format(v, mYMax - mYMin), mContent.right + dp(3), y, Paint.Align.LEFT, Color.DKGRAY, TEXT_DP);
		}

		// Every step-th label, so that neighbouring labels don't overlap.
		List<String> xVals = mData.getXVals();
		float widest = 0;
		for (String s : xVals)
			widest = Math.max(widest, mTextPaint.measureText(String.valueOf(s)));
		int step = Math.max(1, (int) Math.ceil((widest + dp(8)) / slotWidth()));
		float y = top ? mContent.top - dp(4) : mContent.bottom + dp(TEXT_DP + 2);
		for (int i = 0; i < xVals.size(); i += step)
			text(canvas, String.valueOf(xVals.get(i)), xPos(i), y, Paint.Align.CENTER, Color.DKGRAY, TEXT_DP);
	}

	private void drawLimitLines(Canvas canvas, YAxis axis) {
		for (LimitLine l : axis.getLimitLines()) {
			float y = yPos(l.getLimit());
			Paint p = paint(l.getLineColor(), Paint.Style.STROKE, l.getLineWidth());
			p.setPathEffect(l.getDashPathEffect());
			Path path = new Path();
			path.moveTo(mContent.left, y);
			path.lineTo(mContent.right, y);
			canvas.drawPath(path, p);
			if (l.getLabel() == null)
				continue;
			boolean right = l.getLabelPosition() == LimitLabelPosition.POS_RIGHT;
			text(canvas, l.getLabel(), right ? mContent.right - dp(4) : mContent.left + dp(4), y - dp(4),
					right ? Paint.Align.RIGHT : Paint.Align.LEFT, l.getLineColor(), l.getTextSize());
		}
	}

	private void drawValues(Canvas canvas) {
		for (DataSet<?> set : mData.getDataSets()) {
			for (Entry e : set.getEntries()) {
				text(canvas, format(e.getVal(), 0), xPos(e.getXIndex()), yPos(e.getVal()) - dp(5),
						Paint.Align.CENTER, mData.getValueTextColor(), mData.getValueTextSize());
			}
		}
	}

	private void drawLegend(Canvas canvas, float baseline) {
		float x = mContent.left, box = dp(8);
		for (DataSet<?> set : mData.getDataSets()) {
			canvas.drawRect(x, baseline - box, x + box, baseline, paint(set.getColor(0), Paint.Style.FILL, 0));
			x += box + dp(4);
			String label = String.valueOf(set.getLabel());
			text(canvas, label, x, baseline, Paint.Align.LEFT, Color.DKGRAY, TEXT_DP);
			x += mTextPaint.measureText(label) + dp(12);
		}
	}

	private void text(Canvas canvas, String s, float x, float y, Paint.Align align, int color, float sizeDp) {
		mTextPaint.setTextSize(dp(sizeDp));
		mTextPaint.setTextAlign(align);
		mTextPaint.setColor(color);
		canvas.drawText(s, x, y, mTextPaint);
	}

	/** Whole numbers as such; one decimal when the value has a fraction and span is small. */
	private static String format(float value, float span) {
		if (span >= 10 || value == Math.round(value))
			return String.valueOf(Math.round(value));
		return String.format("%.1f", value);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mMarker == null || !mHighlightEnabled || mData == null)
			return super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Entry best = null;
			int bestSet = 0;
			float bestDist = Float.MAX_VALUE;
			List<? extends DataSet<?>> sets = mData.getDataSets();
			for (int i = 0; i < sets.size(); i++) {
				for (Entry e : sets.get(i).getEntries()) {
					float dx = xPos(e.getXIndex()) - event.getX(), dy = yPos(e.getVal()) - event.getY();
					if (dx * dx + dy * dy < bestDist) {
						bestDist = dx * dx + dy * dy;
						best = e;
						bestSet = i;
					}
				}
			}
			mSelected = best;
			if (best != null) {
				mMarker.refreshContent(best, bestSet);
				int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				mMarker.measure(spec, spec);
				mMarker.layout(0, 0, mMarker.getMeasuredWidth(), mMarker.getMeasuredHeight());
			}
			invalidate();
		}
		return true;
	}
}
