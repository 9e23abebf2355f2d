// Stand-in for the Samsung Health SDK (a host app, not served by any registry): asks the user for read/write permissions; the stand-in user grants all that is asked.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class HealthPermissionManager {

    public enum PermissionType {
        READ, WRITE
    }

    public static class PermissionKey {
        private final String dataType;
        private final PermissionType permissionType;

        public PermissionKey(String dataType, PermissionType permissionType) {
            this.dataType = dataType;
            this.permissionType = permissionType;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PermissionKey)) {
                return false;
            }
            PermissionKey other = (PermissionKey) o;
            return dataType.equals(other.dataType) && permissionType == other.permissionType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataType, permissionType);
        }
    }

    public static class PermissionResult extends HealthResultHolder.BaseResult {
        private final Map<PermissionKey, Boolean> resultMap;

        PermissionResult(Map<PermissionKey, Boolean> resultMap) {
            this.resultMap = resultMap;
        }

        public Map<PermissionKey, Boolean> getResultMap() {
            return resultMap;
        }
    }

    private final HealthDataStore store;

    public HealthPermissionManager(HealthDataStore store) {
        this.store = store;
    }

    /**
     * Samsung Health's own method also takes an Activity and shows its permission screen, where
     * the user chooses. This stub takes only the keys, shows nothing, and answers at once.
     */
    public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys) {
        HealthDataStore.checkConnected(store);
        Map<PermissionKey, Boolean> granted = new LinkedHashMap<>();
        for (PermissionKey key : keys) {
            granted.put(key, Boolean.TRUE);
        }
        return new HealthResultHolder<>(new PermissionResult(granted), new Handler(Looper.getMainLooper()));
    }
}
