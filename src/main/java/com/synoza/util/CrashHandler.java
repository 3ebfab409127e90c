/*
 * Process-wide singleton: init installs it as the default uncaught exception handler and keeps the
 * previous handler to pass each crash on to. Both crashes and sendError end in report(), which
 * posts the text with the app and device identifiers through JSONParser on the calling thread. A
 * crash reports on the crashing thread before the previous handler runs, while sendError starts a
 * new thread first.
 */
package com.synoza.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reports errors to the server (action=error): uncaught exceptions, with the app_crashed toast,
 * and the errors that the container's own code sends.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String LOG_TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();

    /**
     * Set by init; reports go out only when it is the AppdialogApplication, otherwise they are
     * just logged.
     */
    private Context mContext;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context;
        // Skips a repeated init, which would otherwise store this instance as the previous handler
        // and pass each crash back to itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(LOG_TAG, "Uncaught exception in " + thread.getName(), ex);
        // The toast is posted to the main looper, since the crashing thread may have none.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, R.string.app_crashed, Toast.LENGTH_LONG).show();
            }
        });
        report("Crash in thread " + thread.getName() + ":\n" + Log.getStackTraceString(ex));
        if (defaultHandler != null) {
            // Handing on after reporting lets the platform's usual crash handling follow.
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /** Reports the text to the server off the calling thread. */
    public void sendError(final String text) {
        // A new thread, because Android refuses network calls on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                report(text);
            }
        }, "sendError").start();
    }

    private void report(String text) {
        if (!(mContext instanceof AppdialogApplication)) {
            Log.w(LOG_TAG, "Not reported, no application: " + text);
            return;
        }
        AppdialogApplication application = (AppdialogApplication) mContext;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", "error");
        params.put("app_version", "6.6");
        params.put("os_version", Config.VALUE_OS_VERSION);
        params.put("os_lang", Locale.getDefault().getLanguage());
        params.put("message", text);
        ServerXMLInfo info = application.getServerXMLInfo();
        if (info != null) {
            params.put("app", info.getAppId());
            params.put("uuid", info.getUuid());
        }
        try {
            // The answer is ignored; failures are only logged, so a failed report does not throw.
            new JSONParser().makeHttpRequest(application.getServerRequestUrl(), "POST", params);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not report error: " + e.getLocalizedMessage());
        }
    }
}
