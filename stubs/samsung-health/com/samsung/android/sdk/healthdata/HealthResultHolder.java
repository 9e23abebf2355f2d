// Stand-in for the Samsung Health SDK (a host app, not served by any registry): the answer to a request, taken at once with await() or handed to a listener on the handler's thread.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

public final class HealthResultHolder<T extends HealthResultHolder.BaseResult> {

    public static class BaseResult {
        BaseResult() {
        }
    }

    public interface ResultListener<T extends BaseResult> {
        void onResult(T result);
    }

    private final T result;
    private final Handler handler;

    HealthResultHolder(T result, Handler handler) {
        this.result = result;
        this.handler = handler;
    }

    /** The store answers requests as they are made, so the result is already here. */
    public T await() {
        // The SDK's await() blocks the calling thread until the service answers. Here the stored
        // result comes back at once.
        return result;
    }

    /** Delivers the result later, as the service's answer would arrive. */
    public void setResultListener(final ResultListener<T> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(result);
            }
        });
    }
}
