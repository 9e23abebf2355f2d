// Stand-in for the Samsung Health SDK (a host app, not served by any registry): why a connection to the health data store failed.
package com.samsung.android.sdk.healthdata;

public class HealthConnectionErrorResult {

    private final int errorCode;

    HealthConnectionErrorResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "HealthConnectionErrorResult{errorCode=" + errorCode + "}";
    }
}
