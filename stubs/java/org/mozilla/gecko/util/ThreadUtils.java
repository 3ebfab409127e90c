/*
 * Stand-in for GeckoView's ThreadUtils (the browser engine is not rebuilt here): runs work on the
 * main thread.
 */
package org.mozilla.gecko.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
