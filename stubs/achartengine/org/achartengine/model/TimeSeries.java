// Stand-in for achartengine (not served by any registry): only the members this app calls.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Points with a date as x (kept as epoch milliseconds), in the order they were added. */
public class TimeSeries {

	private final String mTitle;
	private final List<Double> mX = new ArrayList<Double>();
	private final List<Double> mY = new ArrayList<Double>();

	public TimeSeries(String title) {
		mTitle = title;
	}

	public void add(Date x, double y) {
		mX.add((double) x.getTime());
		mY.add(y);
	}

	public int getItemCount() { return mX.size(); }
	public double getX(int index) { return mX.get(index); }
	public double getY(int index) { return mY.get(index); }
}
