// Stand-in for achartengine (not served by any registry): only the members this app calls.
package org.achartengine.chart;

/** Mark drawn at each point of a series; a series without one is drawn as a line only. */
public enum PointStyle {
	/**
	 * Only CIRCLE is defined here; achartengine's PointStyle also has X, TRIANGLE, SQUARE, DIAMOND
	 * and POINT.
	 */
	CIRCLE
}
