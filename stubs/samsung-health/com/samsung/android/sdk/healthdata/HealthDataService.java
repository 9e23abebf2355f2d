// Stand-in for the Samsung Health SDK (a host app, not served by any registry): the SDK's one-time initialisation, which a store needs before it can connect.
package com.samsung.android.sdk.healthdata;

import android.content.Context;

public class HealthDataService {

    static volatile boolean initialized;

    public void initialize(Context context) {
        initialized = true;
    }
}
