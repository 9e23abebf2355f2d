// Stand-in for the Samsung Health SDK (a host app, not served by any registry): the connection to the health data store, and the
// store itself, kept in memory for the whole process as the host app keeps it across connections.
package com.samsung.android.sdk.healthdata;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HealthDataStore {

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    /** Error code given when the SDK was not initialised before connecting. */
    private static final int CONNECTION_FAILURE = 1;

    private static final Map<String, List<ContentValues>> RECORDS = new HashMap<>();

    private final ConnectionListener listener;
    private final Handler handler;
    private volatile boolean connected;

    public HealthDataStore(Context context, ConnectionListener listener) {
        this.listener = listener;
        this.handler = new Handler(context.getMainLooper());
    }

    /** Answers later on the main thread, as the service would. */
    public void connectService() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!HealthDataService.initialized) {
                    listener.onConnectionFailed(new HealthConnectionErrorResult(CONNECTION_FAILURE));
                    return;
                }
                connected = true;
                listener.onConnected();
            }
        });
    }

    public void disconnectService() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    connected = false;
                    listener.onDisconnected();
                }
            }
        });
    }

    /**
     * The records of one data type inserted so far, oldest first: the live list, so a test can
     * read back what the app inserted or clear it.
     */
    public static List<ContentValues> insertedData(String dataType) {
        synchronized (RECORDS) {
            List<ContentValues> records = RECORDS.get(dataType);
            if (records == null) {
                records = Collections.synchronizedList(new ArrayList<ContentValues>());
                RECORDS.put(dataType, records);
            }
            return records;
        }
    }

    static void checkConnected(HealthDataStore store) {
        if (store == null || !store.connected) {
            throw new IllegalStateException("The health data store is not connected");
        }
    }
}
