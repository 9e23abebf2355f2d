// Stand-in for achartengine (not served by any registry): only the members this app calls.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series of one chart; series i is drawn with the renderer's series renderer i. */
public class XYMultipleSeriesDataset {

	private final List<TimeSeries> mSeries = new ArrayList<TimeSeries>();

	public void addSeries(int index, TimeSeries series) {
		mSeries.add(index, series);
	}

	/** Throws IndexOutOfBoundsException when there is no series at index. */
	public void removeSeries(int index) {
		mSeries.remove(index);
	}

	public int getSeriesCount() { return mSeries.size(); }
	public TimeSeries getSeriesAt(int index) { return mSeries.get(index); }
}
