// Stand-in for the Samsung Health SDK (a host app, not served by any registry): gives the device this app runs on.
package com.samsung.android.sdk.healthdata;

import java.util.UUID;

public class HealthDeviceManager {

    /** The phone, as the store knows it: one id for the whole process. */
    private static final HealthDevice LOCAL_DEVICE = new HealthDevice(UUID.randomUUID().toString());

    private final HealthDataStore store;

    public HealthDeviceManager(HealthDataStore store) {
        this.store = store;
    }

    public HealthDevice getLocalDevice() {
        HealthDataStore.checkConnected(store);
        return LOCAL_DEVICE;
    }
}
