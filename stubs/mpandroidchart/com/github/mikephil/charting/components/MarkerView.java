// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;

/**
 * Popup built from a layout resource. The chart calls refreshContent for the touched entry,
 * lays the view out and then draws it with draw(Canvas, x, y) at the entry's position.
 */
public abstract class MarkerView extends RelativeLayout {

	public MarkerView(Context context, int layoutResource) {
		super(context);
		// This only inflates the layout; the library's constructor also measures the view and lays
		// it out at its wrapped size.
		LayoutInflater.from(context).inflate(layoutResource, this);
	}

	/** Fills the views for the entry of the data set at dataSetIndex. */
	public abstract void refreshContent(Entry e, int dataSetIndex);

	/** Shift from the entry's position to the left edge of the drawn view. */
	public abstract int getXOffset();

	/** Shift from the entry's position to the top edge of the drawn view. */
	public abstract int getYOffset();

	public void draw(Canvas canvas, float posx, float posy) {
		float x = posx + getXOffset();
		float y = posy + getYOffset();
		canvas.translate(x, y);
		draw(canvas);
		canvas.translate(-x, -y);
	}
}
