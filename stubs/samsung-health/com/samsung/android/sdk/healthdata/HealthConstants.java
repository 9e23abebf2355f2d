// Stand-in for the Samsung Health SDK (a host app, not served by any registry): names of the data types and their properties.
package com.samsung.android.sdk.healthdata;

public final class HealthConstants {

    private HealthConstants() {
    }

    /** Blood glucose records: the property names double as the columns of a read's cursor. */
    public static final class BloodGlucose {
        public static final String HEALTH_DATA_TYPE = "com.samsung.health.blood_glucose";
        public static final String START_TIME = "start_time";
        public static final String TIME_OFFSET = "time_offset";
        public static final String GLUCOSE = "glucose";
        public static final String COMMENT = "comment";

        private BloodGlucose() {
        }
    }
}
