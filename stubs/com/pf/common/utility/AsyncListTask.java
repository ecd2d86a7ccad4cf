// Stands in for com.pf.common.utility.AsyncListTask of the vendor common library: a list filled off the main thread by
// a callable; onDone runs on the main thread when it is filled, then onFinish, which also ends a failed load.
package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AsyncListTask<T> extends ArrayList<T> {
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Starts loading at once. */
    public AsyncListTask(final Callable<List<T>> loader) {
        PromisedTask.BACKGROUND_EXECUTOR.execute(() -> {
            try {
                final List<T> items = loader.call();
                main.post(() -> {
                    if (items != null) {
                        addAll(items);
                    }
                    try {
                        onDone();
                    } catch (RuntimeException e) {
                        Log.e("AsyncListTask", "onDone failed", e);
                    } finally {
                        onFinish();
                    }
                });
            } catch (Exception e) {
                Log.e("AsyncListTask", "loading failed", e);
                main.post(this::onFinish);
            }
        });
    }

    /** Called on the main thread once the list is filled. */
    protected void onDone() {
    }

    /** Called last, whether the list was filled or loading failed. */
    protected void onFinish() {
    }
}
