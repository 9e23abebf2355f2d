// Stand-in for the Samsung Health SDK (a host app, not served by any registry): inserts records into the store and reads them back.
package com.samsung.android.sdk.healthdata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class HealthDataResolver {

    /** A condition on a record's properties. */
    public abstract static class Filter {

        abstract boolean matches(ContentValues record);

        public static <T> Filter eq(final String property, final T value) {
            return new Filter() {
                @Override
                boolean matches(ContentValues record) {
                    Object stored = record.get(property);
                    if (stored instanceof Number && value instanceof Number) {
                        return ((Number) stored).doubleValue() == ((Number) value).doubleValue();
                    }
                    return Objects.equals(stored, value);
                }
            };
        }

        public static Filter and(final Filter first, final Filter... others) {
            return new Filter() {
                @Override
                boolean matches(ContentValues record) {
                    if (!first.matches(record)) {
                        return false;
                    }
                    for (Filter other : others) {
                        if (!other.matches(record)) {
                            return false;
                        }
                    }
                    return true;
                }
            };
        }
    }

    public static class InsertRequest {
        private final String dataType;
        private final List<HealthData> data = new ArrayList<>();

        InsertRequest(String dataType) {
            this.dataType = dataType;
        }

        public void addHealthData(HealthData healthData) {
            data.add(healthData);
        }

        public static class Builder {
            private String dataType;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public InsertRequest build() {
                return new InsertRequest(dataType);
            }
        }
    }

    public static class ReadRequest {
        private final String dataType;
        private final Filter filter;

        ReadRequest(String dataType, Filter filter) {
            this.dataType = dataType;
            this.filter = filter;
        }

        public static class Builder {
            private String dataType;
            private Filter filter;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            public ReadRequest build() {
                return new ReadRequest(dataType, filter);
            }
        }
    }

    public static class ReadResult extends HealthResultHolder.BaseResult {
        private final Cursor cursor;

        ReadResult(Cursor cursor) {
            this.cursor = cursor;
        }

        public Cursor getResultCursor() {
            return cursor;
        }
    }

    private final HealthDataStore store;
    private final Handler handler;

    /** handler: the thread listeners are called on; null for the main thread. */
    public HealthDataResolver(HealthDataStore store, Handler handler) {
        this.store = store;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    public HealthResultHolder<HealthResultHolder.BaseResult> insert(InsertRequest request) {
        // Only the connection is checked here. The SDK also refuses data types whose permission
        // the app was not granted.
        HealthDataStore.checkConnected(store);
        List<ContentValues> records = HealthDataStore.insertedData(request.dataType);
        for (HealthData data : request.data) {
            records.add(data.copyValues());
        }
        return new HealthResultHolder<>(new HealthResultHolder.BaseResult(), handler);
    }

    /** The matching records as a cursor whose columns are all the properties they carry. */
    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        HealthDataStore.checkConnected(store);
        List<ContentValues> matches = new ArrayList<>();
        List<ContentValues> records = HealthDataStore.insertedData(request.dataType);
        synchronized (records) {
            for (ContentValues record : records) {
                if (request.filter == null || request.filter.matches(record)) {
                    matches.add(record);
                }
            }
        }
        Set<String> columns = new LinkedHashSet<>();
        for (ContentValues record : matches) {
            columns.addAll(record.keySet());
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues record : matches) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                row.add(record.get(column));
            }
        }
        return new HealthResultHolder<>(new ReadResult(cursor), handler);
    }
}
