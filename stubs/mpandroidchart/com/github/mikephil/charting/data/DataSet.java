// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.List;

/** Entries with a label and colours; getColor(i) cycles through the colours. */
public abstract class DataSet<E extends Entry> {

	private final List<E> mEntries;
	private final String mLabel;
	private int[] mColors = { ColorTemplate.getHoloBlue() };

	public DataSet(List<E> entries, String label) {
		mEntries = entries;
		mLabel = label;
	}

	public List<E> getEntries() {
		return mEntries;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setColor(int color) {
		mColors = new int[] { color };
	}

	public void setColors(int[] colors) {
		mColors = colors;
	}

	public int getColor(int index) {
		return mColors[index % mColors.length];
	}
}
