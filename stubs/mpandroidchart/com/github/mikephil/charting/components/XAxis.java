// Stand-in for MPAndroidChart 2.x (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.components;

/** Where the x labels are written. */
public class XAxis {

	/**
	 * Only two positions here; the library also has both-sided and inside positions.
	 */
	public enum XAxisPosition { TOP, BOTTOM }

	private XAxisPosition mPosition = XAxisPosition.TOP;

	public void setPosition(XAxisPosition position) { mPosition = position; }
	public XAxisPosition getPosition() { return mPosition; }
}
