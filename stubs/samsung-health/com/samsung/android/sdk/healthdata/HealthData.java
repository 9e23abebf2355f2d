// Stand-in for the Samsung Health SDK (a host app, not served by any registry): one record to insert, as property/value pairs.
package com.samsung.android.sdk.healthdata;

import android.content.ContentValues;

public class HealthData {

    /** Key under which the record keeps the device it came from. */
    static final String SOURCE_DEVICE = "source_device";

    private final ContentValues values = new ContentValues();

    public void putLong(String property, long value) {
        values.put(property, value);
    }

    public void putFloat(String property, float value) {
        values.put(property, value);
    }

    public void putInt(String property, int value) {
        values.put(property, value);
    }

    public void putString(String property, String value) {
        values.put(property, value);
    }

    public void setSourceDevice(String deviceUuid) {
        values.put(SOURCE_DEVICE, deviceUuid);
    }

    /** A copy, so later puts do not change what the store kept. */
    ContentValues copyValues() {
        return new ContentValues(values);
    }
}
