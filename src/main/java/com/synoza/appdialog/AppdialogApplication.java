package com.synoza.appdialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.synoza.util.Config;
import com.synoza.util.CrashHandler;
import com.synoza.util.CustomDialog;
import com.synoza.util.JSONParser;
import com.synoza.util.LocaleManager;
import com.synoza.util.NetWorkManager;
import com.synoza.util.NotificationHandler;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;
import com.synoza.util.SyncState;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.mozilla.gecko.util.ThreadUtils;

/**
 * The global application class of the container
 *
 */
public class AppdialogApplication extends Application implements LifecycleObserver {

    /**
     * Codes passed to stateChange and kept in applicationState, where 0 means idle. Every code
     * from 90 up is handled by the generic error branches through state >= STATE_ERROR, so a new
     * error code belongs at 90 or above and a new non-error code below it. The timeout events 1 to
     * 3 are not listed here; they live in the mutable STATE_TIMEOUT fields.
     */
    public static final int STATE_APPLYUPDATE = 15;
    public static final int STATE_CALLSERVERRESULT = 18;
    public static final int STATE_DOWNLOAD_NO = 14;
    public static final int STATE_DOWNLOAD_YES = 13;
    public static final int STATE_ERROR = 90;
    public static final int STATE_ERROR_CALLSERVER = 96;
    public static final int STATE_ERROR_DOWNLOADZIP = 97;
    public static final int STATE_ERROR_NOZIP = 98;
    public static final int STATE_ERROR_UNZIP = 99;
    public static final int STATE_NOSPACE = 16;
    public static final int STATE_SKIPSPLASH = 17;
    public static final int STATE_SYNCSTATEREADY = 10;
    public static final int STATE_UNZIPREADY = 12;
    public static final int STATE_ZIPREADY = 11;
    /**
     * Silent update modes, set from outside through setUpdateSilentMode. stateChange treats 2, 3
     * and 4 as silent: it hides toasts and spinners and uses the page's wake-up and local-loading
     * JavaScript hooks instead. STATE_ZIPREADY applies an update without asking for any value
     * above 0, so mode 1 also skips the apply dialog.
     */
    public static final int UPDATE_SILENT_MODE_BACKGROUND = 4;
    public static final int UPDATE_SILENT_MODE_NOPROMPTS = 1;
    public static final int UPDATE_SILENT_MODE_OFF = 0;
    public static final int UPDATE_SILENT_MODE_WAKEUP = 2;
    public static final int UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING = 3;
    /**
     * Return codes of wakeUp, which declares a long return type but only ever returns one of these
     * four values.
     */
    public static final int WAKEUP_STATUS_NONE = 0;
    public static final int WAKEUP_STATUS_NOTYET = 3;
    public static final int WAKEUP_STATUS_SYNC = 1;
    public static final int WAKEUP_STATUS_WAKEUP = 2;

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    private final String LOG_TAG = getClass().getName();

    /**
     * Updated by the process lifecycle callbacks onAppForegrounded and onAppBackgrounded;
     * startWebView and restartWebView do nothing while it is false.
     */
    private boolean isInForeground;
    /**
     * Set on every ON_STOP and cleared only through resetWakeUpSync, so callers can tell that the
     * app came back from the background.
     */
    private boolean needsWakeUpSync;

    /**
     * The splash screen hands over to the WebView at the end of stateChange only when
     * canStartWebView is true and stick2SplashScreen is false. initTimeouts sets the opposite
     * pair, TIMEOUT1 lifts the stick after about 2 s, and most sync outcomes set canStartWebView.
     */
    private boolean canStartWebView;
    private boolean stick2SplashScreen;

    private int updateSilentMode = UPDATE_SILENT_MODE_OFF; // indicates that no silent update is happening

    /**
     * Request for a deferred full sync; resetApplicationState consumes it by calling readSyncState
     * once the current state returns to idle.
     */
    private boolean needsSync = false;

    private ArrayList<String> productTokens;
    /**
     * Last value taken by useNonce, or null when the stored list was empty.
     */
    private String currentNonce;

    /**
     * 0 means idle. wakeUp refuses to start while it holds anything else, and
     * resetApplicationState sets it back to 0.
     */
    private int applicationState;

    /**
     * Server call in flight. callServer, callServerMultipart and callServerExternal refuse a new
     * call while it is set, and CallServerTaskHandler clears it only when the finished task is
     * this same object.
     */
    private CallServerTask callServerTask;
    /**
     * Calls added by callServerQueued while another call runs. resetApplicationState starts them
     * one at a time, oldest first, once the state is idle and no sync is pending.
     */
    private ArrayDeque<CallServerTask> callServerTasksQueue;
    private LazyLoadTask lazyLoadTask;
    /**
     * Size of the sync list when lazyLoad started; it is the denominator of the progress passed to
     * the page.
     */
    private int lazyLoadTotal;
    private DownloadZipTask downloadZipTask;
    private UnZipTask unZipTask;

    private NotificationManager downloadNotificationManager;
    private NotificationCompat.Builder downloadNotificationBuilder;
    private PendingIntent downloadNotificationPendingIntent;
    /**
     * One fixed id, so each progress update replaces the same notification and cancel removes it.
     */
    private final int downloadNotificationId = 1234;

    /**
     * Created in initTimeouts with the no-argument Handler constructor, which binds them to the
     * calling thread's Looper.
     */
    private Handler timerHandler;
    private Handler timerHandlerAutoRefresh;

    /**
     * Time of initTimeouts in epoch milliseconds; runnableTimeout measures the 2 s, 12 s and 18 s
     * thresholds from it.
     */
    private long startTime;
    /**
     * Mutable despite their names: each holds 1, 2 or 3 while that timeout is pending and 0 once
     * it has fired or was disarmed. stateChange compares incoming states against these current
     * values, so zeroing them both disarms the timer and stops those codes from being treated as
     * timeouts.
     */
    private int STATE_TIMEOUT1;
    private int STATE_TIMEOUT2;
    private int STATE_TIMEOUT3;

    /**
     * Activities registered through addActivity; finishAll finishes them and drops the list.
     */
    private List<Activity> activities;
    private boolean onTopActivityActive;

    /**
     * Epoch milliseconds until which lazyLoadNext takes no file from the list; null means lazy
     * loading is not suspended.
     */
    private Long lazyLoadSuspendUntil;

    public CrashHandler crashHandler;

    private OperationFileHelper operationFileHelper;
    private ServerXMLInfo serverXMLInfo;
    private SyncState syncState;
    /**
     * Set by the activities themselves through the setters. Many branches of stateChange choose
     * their reaction by which of these two is non-null and whether the WebView is visible.
     */
    private SplashScreenActivity splashScreenActivity;
    private WebViewActivity webViewActivity;
    private GoogleAuthenticator googleAuthenticator;
    /**
     * Created once by connectWebSocket and kept for later reconnects.
     */
    private Socket mSocket;
    /**
     * Filled asynchronously from onCreate or by setTokenFCM; sendFCMToken does nothing while it is
     * null.
     */
    private String tokenFCM;
    /**
     * One-shot target page: the visible-WebView STATE_UNZIPREADY branch loads it and sets it back
     * to null.
     */
    private String landingPage;
    /**
     * Language last taken from the server info. After an update it is compared to decide whether
     * the locale must be saved and reapplied.
     */
    private String lang;

    /**
     * Permission groups meant for hasPermissions, which takes them as varargs.
     */
    public static final String[] RUNTIME_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public static final String[] SMS_PERMISSIONS = {
            Manifest.permission.SEND_SMS,
    };

    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    public static final String[] RECORDING_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
    };

    public static final String[] FILEPICKER_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * READ_MEDIA_IMAGES exists only from Android 13 (API 33) on.
     */
    public static final String[] FILEPICKER_PERMISSIONS_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
    };

    public static final String[] POST_NOTIFICATIONS_PERMISSIONS = {
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * Return values of getNetworkState.
     */
    public static int NETWORKSTATE_OFFLINE = 0;
    public static int NETWORKSTATE_UMTS = 1;
    public static int NETWORKSTATE_WIFI = 2;

    @Override
    public void onCreate() {
        super.onCreate();

        // Firebase is initialized here, before the FirebaseMessaging token request further down
        // uses it.
        FirebaseApp.initializeApp(this);

        // Observing the process lifecycle drives onAppForegrounded and onAppBackgrounded for the
        // whole app rather than for a single activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Created before anything that reads the file folders, such as startup and
        // generateInternalJs.
        operationFileHelper = new OperationFileHelper(this);

        // the provider "Crypto" is gone from current Android: take the one that serves random numbers here
        System.setProperty("com.warrenstrange.googleauth.rng.algorithmProvider", new java.security.SecureRandom().getProvider().getName());

        googleAuthenticator = new GoogleAuthenticator();

        // Singleton crash handler bound to this context; stateChange reports error states through
        // it.
        crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

        // The token arrives asynchronously, so tokenFCM stays null until this listener runs. On
        // failure the error is only logged and the field keeps its previous value.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(LOG_TAG, "FCM getInstanceId failed", task.getException());
                            return;
                        }

                        // read firebase cloud messaging instance token
                        tokenFCM = Objects.requireNonNull(task.getResult());
                        Log.d(LOG_TAG, "Got FCM token from listener");
                    }
                });

        // Applies the saved locale to the application context; attachBaseContext has already
        // applied it to the base context.
        setLocale();


    }

    /**
     * start timer to catch timeout events 1,2,3
     */
    public void initTimeouts() {
        // Arms the three timeouts; runnableTimeout fires each of them once more than 2 s, 12 s and
        // 18 s have passed since startTime.
        STATE_TIMEOUT1 = 1;
        STATE_TIMEOUT2 = 2;
        STATE_TIMEOUT3 = 3;

        // Keeps the splash screen up until TIMEOUT1 fires, and blocks the WebView start until some
        // state sets canStartWebView.
        stick2SplashScreen = true;
        canStartWebView = false;

        startTime = System.currentTimeMillis();

        // The no-argument Handler uses the caller's Looper, so this must run on a thread that has
        // one, such as the UI thread.
        timerHandler = new Handler();
        // First check after 1 s; the runnable re-posts itself every second until TIMEOUT3 fires.
        timerHandler.postDelayed(runnableTimeout, 1000L);

        // The auto-refresh timer is started only when a silent auto-refresh value is configured.
        // It then checks every 60 s for as long as the process lives.
        if (getServerXMLInfo() != null && getServerXMLInfo().getAutoRefreshSilent() != null) {
            timerHandlerAutoRefresh = new Handler();
            timerHandlerAutoRefresh.postDelayed(runnableAutoRefresh, 60000);
        }
    }

    /**
     * Called on app startup after Splash Screen is displayed
     * Check if files are present, reinstall from the APK assets if install is missing or the packaged version is newer
     */
    public void startup() {
        // remove /upload folder content on app restart
        OperationFileHelper.RecursionDeleteFolder(operationFileHelper.getUploadFolder());

        // Any read failure is swallowed, so a missing or broken install falls through to the null
        // case below.
        try {
            readServerXMLInfo();
        } catch (Exception e) {
        }

        // No installed content: the app folder is copied from the APK assets into the file folder.
        if (serverXMLInfo == null) {
            try {
                if (splashScreenActivity != null) {
                    splashScreenActivity.showMessage(getResources().getString(R.string.app_startup));
                }
                OperationFileHelper.copyAssetDirToDataDir(this, "app", operationFileHelper.getFileFolder());
            } catch (Exception e) {
                // A copy failure is reported as lack of space. After a 3 s pause all activities
                // are finished and the process exits.
                showToast(getResources().getString(R.string.app_nospace));
                try {
                    Thread.sleep(3000);

                } catch (Exception f) {
                }
                finishAll();
                System.exit(0);
            }

            // Read again from the freshly copied files.
            readServerXMLInfo();

            // If the copied assets yield nothing readable either, the same 3 s pause and exit
            // follow, with a different message.
            if (serverXMLInfo == null) { // still no version
                showToast(getResources().getString(R.string.app_incompatible));
                try {
                    Thread.sleep(3000);

                } catch (Exception f) {
                }
                finishAll();
                System.exit(0);
            }
        } else {

            // Content is already installed. The sync stamp packaged in the APK is compared with
            // the installed date to decide whether the APK carries newer content; both are parsed
            // as yyyyMMddHHmmss in the default time zone.
            ServerXMLInfo apkXMLInfo = ServerXMLInfo.readFromAPK(this);

            if (apkXMLInfo != null) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date apkDate = sdf.parse(apkXMLInfo.getLfsync());
                    Date lastSync = sdf.parse(serverXMLInfo.getDate());
                    String user = serverXMLInfo.getUser();

                    // The APK copy overwrites the install only when the APK is newer and the
                    // installed info carries no user value. Any parse exception lands in the catch
                    // below and leaves the installed files as they are.
                    if (apkDate != null && lastSync != null && apkDate.after(lastSync) && user == null) {
                        // The startup message goes to the splash screen only while no WebView is
                        // visible.
                        if (splashScreenActivity != null && (webViewActivity == null || (webViewActivity != null && !webViewActivity.isActivityVisible()))) {
                            splashScreenActivity.showMessage(getResources().getString(R.string.app_startup));
                        }
                        OperationFileHelper.copyAssetDirToDataDir(this, "app", operationFileHelper.getFileFolder());
                    } else if (apkDate == null) {
                        OperationFileHelper.copyAssetDirToDataDir(this, "app", operationFileHelper.getFileFolder());
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Something went wrong while re-extracting package... maybe not enough space on device");
                }
            }
        }

        // generate internal.js
        generateInternalJs();

        // read init state file
        syncState = new SyncState(this);
    }

    /**
     * Creates the list on first use. The same activity can be added twice; finishAll skips those
     * already finishing.
     */
    public void addActivity(Activity act) {
        if (activities == null) {
            activities = new ArrayList<Activity>();
        }
        activities.add(act);
    }

    /**
     * Sent from SplashScreenActivity
     */
    public void setSplashScreenActivity(SplashScreenActivity splashScreenActivity) {
        this.splashScreenActivity = splashScreenActivity;
    }

    /**
     * Sent from WebViewActivity
     */
    public void setWebViewActivity(WebViewActivity webViewActivity) {
        this.webViewActivity = webViewActivity;
    }

    /**
     * Returns a reference to the WebViewActivity, if it exists
     */
    public WebViewActivity getWebViewActivity() {
        return webViewActivity;
    }

    /**
     * Finish all activities
     */
    public void finishAll() {
        // Finishes every registered activity, then the splash screen together with its task, then
        // the WebView. The references are cleared so later calls no longer reach finished
        // activities.
        if (activities != null) {
            for (Activity act : activities) {
                if (!act.isFinishing()) {
                    act.finish();
                }
            }
        }
        if (splashScreenActivity != null) {
            if (!splashScreenActivity.isFinishing()) {
                splashScreenActivity.finishAndRemoveTask();
            }
            splashScreenActivity = null;
        }
        if (webViewActivity != null) {
            if (!webViewActivity.isFinishing()) {
                webViewActivity.finish();
            }
            webViewActivity = null;
        }
        // addActivity creates a new list after this.
        activities = null;
    }

    /**
     * start the main activity with WebView
     * called from Splash Screen
     */
    public void startWebView() {
        Log.d(LOG_TAG, "startWebView called...");

        // do not launch webview if app has moved to background in meantime
        if (!isInForeground()) {
            return;
        }

        // Starting an activity from the Application context requires FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent();
        intent.setClass(this, WebViewActivity.class);
        // Earlier activities in the same task stack should be closed
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        // The splash screen is closed only after the WebView launch was requested, with its
        // animation stopped first.
        if (splashScreenActivity != null) {
            splashScreenActivity.stopAnimation();
            splashScreenActivity.finishAndRemoveTask();
            splashScreenActivity = null;
        }
    }

    /**
     * restart the main activity with WebView (in case it is already running)
     */
    public void restartWebView() {
        // do not launch webview if app has moved to background in meantime
        if (!isInForeground()) {
            return;
        }

        // An existing WebView first resets to its start page. The relaunch with CLEAR_TASK then
        // clears the task before the new WebViewActivity starts.
        if (webViewActivity != null) {
            Log.d(LOG_TAG, "webViewActivity is already existing - reusing it...");
            webViewActivity.showStartPage();

            Intent i = new Intent(this, WebViewActivity.class);
            // Earlier activities in the task should be cleared
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else {
            // No WebView yet: it is launched the same way as in startWebView, but here the splash
            // screen is left open.
            Intent intent = new Intent();
            intent.setClass(this, WebViewActivity.class);
            // Earlier activities in the same task stack should be closed
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * read the installed server XML info from the file folder
     */
    public void readServerXMLInfo() {
        // Replaces serverXMLInfo with whatever ServerXMLInfo.read gives for the installed file
        // folder; the rest of the class treats null as nothing installed.
        serverXMLInfo = ServerXMLInfo.read(this, operationFileHelper.getFileFolder());
    }

    /**
     * Check if background sync should be started
     *
     * @param force option to force update
     * @return 0 for no update, 1 for full sync, 2 for wakeup sync and 3 if a wake up is configured but not yet due
     */
    public long wakeUp(boolean force) {

        // Only logged here; the check below returns WAKEUP_STATUS_NONE in the same case.
        if (applicationState != 0) {
            Log.w(LOG_TAG, "Cannot start wakeUp, applicationState is " + applicationState);
        }

        // check for wake up / sync
        if (!NetWorkManager.isNetworkAvailable(this) || applicationState != 0) {
            return WAKEUP_STATUS_NONE;
        }

        Log.d(LOG_TAG, "Network available " + applicationState);

        Long autoRefresh = null;
        // The server info is read on demand if startup has not loaded it yet.
        if (getServerXMLInfo() == null) {
            readServerXMLInfo();
        }
        if (getServerXMLInfo() != null) {
            autoRefresh = getServerXMLInfo().getAutoRefreshAsLong();
        }
        // Refresh intervals are in minutes: the default 240 means a full sync once more than 240 ×
        // 60000 = 14,400,000 ms have passed. A value of -1 means every check after 5 s. A value of
        // 0 turns the full sync off unless the last sync date is missing.
        if (autoRefresh == null) {
            autoRefresh = 240L;
        }

        Long wakeUpRefresh = null;
        if (getServerXMLInfo() != null) {
            wakeUpRefresh = getServerXMLInfo().getWakeUpRefreshAsLong();
        }
        // A wake-up interval of 0 disables wake-up syncs; -1 and positive values work as they do
        // for autoRefresh.
        if (wakeUpRefresh == null) {
            wakeUpRefresh = 0L;
        }

        // A null value, from no stored date or one that does not parse, forces a full sync.
        // Example: autoRefresh 240 and 5 hours since the last sync gives 18,000,000 > 14,400,000,
        // so a full sync starts. With force set, any positive interval syncs at once.
        Long millisSinceLastSync = getMillisSinceLastSync();
        if (millisSinceLastSync == null
                || ((autoRefresh == -1L) && ((millisSinceLastSync > 5000L) || (force)))
                || ((autoRefresh > 0L) && ((millisSinceLastSync > 60000L * autoRefresh) || (force)))) {
            // The sync request starts as a side effect; the return value only tells the caller
            // which kind was started.
            readSyncState();
            return WAKEUP_STATUS_SYNC;
        } else if (millisSinceLastSync == null
                || ((wakeUpRefresh == -1L) && ((millisSinceLastSync > 5000L) || (force)))
                || ((wakeUpRefresh > 0L) && ((millisSinceLastSync > 60000L * wakeUpRefresh) || (force)))) {
            readSyncState("wakeup");
            return WAKEUP_STATUS_WAKEUP;
        }

        // A wake-up interval is configured but is not yet due.
        if (wakeUpRefresh != 0) {
            Log.d(LOG_TAG, "No need for wake up, just " + millisSinceLastSync / 1000L + " secs since last sync");
            return WAKEUP_STATUS_NOTYET;
        }

        return WAKEUP_STATUS_NONE;
    }

    public boolean hasWebViewActivity() {
        return webViewActivity != null;
    }

    /**
     * Runs an UnZipTask synchronously on the calling thread, with a fresh Handler on that thread
     * and no expected size, unlike the threaded unzips in stateChange.
     */
    public void unzip() {
        unZipTask = new UnZipTask();
        unZipTask.init(this, new Handler(), null);
        unZipTask.run();
    }

    /**
     * Central dispatcher. Branches are tested top to bottom and the first match wins, so the
     * visible-WebView variant of a state comes before the splash variant and before the fallback
     * without activities. synchronized serializes calls from the handlers, dialogs and timers.
     * Nested calls for STATE_APPLYUPDATE and STATE_SYNCSTATEREADY re-enter on the same thread.
     */
    public synchronized void stateChange(int state) {

        // ignore timeout states
        if (state != STATE_TIMEOUT1 && state != STATE_TIMEOUT2 && state != STATE_TIMEOUT3) {
            // Timeout events only toggle flags and do not overwrite the current application state.
            applicationState = state;
        }

        if (state == STATE_SYNCSTATEREADY && syncState.getState() == SyncState.STATE_INSYNC && webViewActivity != null && webViewActivity.isActivityVisible()) { //no need to sync, version ok

            // During silent modes the page's wake-up and local-loading indicators are hidden
            // instead of showing a toast. The script is queued into the init script if the page is
            // not ready yet.
            if (updateSilentMode == UPDATE_SILENT_MODE_WAKEUP || updateSilentMode == UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING || updateSilentMode == UPDATE_SILENT_MODE_BACKGROUND) {

                if (!webViewActivity.getIsWebViewReady()) {
                    webViewActivity.appendToScriptAppInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
                } else {
                    evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
                }

            } else {
                webViewActivity.showToast(getResources().getString(R.string.noneed_update), Toast.LENGTH_SHORT);
            }

            // recheck if there are information left to sync in the sync list
            operationFileHelper.readSyncList();
            // After the list is re-read, lazy loading resumes with any files still left from
            // earlier runs.
            lazyLoad();
            resetApplicationState();
        } else if (state == STATE_SYNCSTATEREADY && syncState.getState() == SyncState.STATE_INSYNC && splashScreenActivity != null) { //no need to sync, version ok, but no WebView activity
            splashScreenActivity.showMessage(getResources().getString(R.string.noneed_update));
            // The splash screen may now hand over; the final block of this method starts the
            // WebView once stick2SplashScreen is also cleared.
            canStartWebView = true;
            resetApplicationState();
        } else if (state == STATE_SYNCSTATEREADY && syncState.getState() == SyncState.STATE_INSYNC) { //no need to sync, version ok, WebView activity is gone
            resetApplicationState();
        } else if (state == STATE_SYNCSTATEREADY && syncState.getState() == SyncState.STATE_OFFLINE && webViewActivity != null && webViewActivity.isActivityVisible()) { // no connection

            // Offline: the user gets a toast, the state goes back to idle and the wake-up and
            // loading indicators are hidden.
            webViewActivity.showToast(getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT);
            resetApplicationState();

            if (!webViewActivity.getIsWebViewReady()) {
                webViewActivity.appendToScriptAppInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
            }
        } else if (state == STATE_SYNCSTATEREADY && syncState.getState() == SyncState.STATE_OFFLINE && this.splashScreenActivity != null) { // no connection, webViewActivity gone

            canStartWebView = true;
            resetApplicationState();
        } else if (state == STATE_SYNCSTATEREADY && syncState.getState() == SyncState.STATE_OFFLINE) { // no connection, webViewActivity gone

            resetApplicationState();
        } else if (state == STATE_SYNCSTATEREADY && syncState.getState() == SyncState.STATE_SOCKETERROR && webViewActivity != null) { // socket error

            // Unlike the other branches, the socket error case does not require the WebView to be
            // visible; the toast is suppressed in the silent modes.
            if (updateSilentMode != UPDATE_SILENT_MODE_BACKGROUND && updateSilentMode != UPDATE_SILENT_MODE_WAKEUP && updateSilentMode != UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) {
                webViewActivity.showToast(getResources().getString(R.string.socket_error), Toast.LENGTH_SHORT);
            }
            resetApplicationState();

            if (!webViewActivity.getIsWebViewReady()) {
                webViewActivity.appendToScriptAppInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
            }
        } else if (state == STATE_SYNCSTATEREADY && syncState.getState() == SyncState.STATE_SOCKETERROR && this.splashScreenActivity != null) { // socket error, webViewActivity gone

            splashScreenActivity.showMessage(getResources().getString(R.string.socket_error));
            canStartWebView = true;
            resetApplicationState();

            // With no WebView the else branch runs, and evaluateJavascript then does nothing.
            if (webViewActivity != null && !webViewActivity.getIsWebViewReady()) {
                webViewActivity.appendToScriptAppInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
            }
        } else if (state == STATE_SYNCSTATEREADY && syncState.getState() == SyncState.STATE_ERROR && webViewActivity != null && webViewActivity.isActivityVisible()) { // version check error

            webViewActivity.showToast(getResources().getString(R.string.versioncheck_error), Toast.LENGTH_SHORT);
            resetApplicationState();

            if (!webViewActivity.getIsWebViewReady()) {
                webViewActivity.appendToScriptAppInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
            }
        } else if (state == STATE_SYNCSTATEREADY && syncState.getState() == SyncState.STATE_ERROR && this.splashScreenActivity != null) { // version check error, webViewActivity gone

            splashScreenActivity.showMessage(getResources().getString(R.string.versioncheck_error));
            canStartWebView = true;
            resetApplicationState();
        } else if (state == STATE_SYNCSTATEREADY && syncState.getState() == SyncState.STATE_NEEDSYNC) { // we need to sync

            // data volume is too large
            if (operationFileHelper.getAvailableBytes() < syncState.getSizeAsLong()) {
                // The download would not fit. The warning goes to the splash screen if there is
                // one, else to the WebView, and the sync is dropped.
                if (this.splashScreenActivity != null) {
                    showNoSpaceWarning(splashScreenActivity);
                    canStartWebView = true;
                    resetApplicationState();
                } else {
                    showNoSpaceWarning(webViewActivity);
                    resetApplicationState();
                }
            } else { // sufficient space for data

                // True when Wi-Fi is connected, so the larger Wi-Fi limit applies; any other
                // connection uses the mobile limit.
                boolean wifiOnly = NetWorkManager.isWifiConnected(this);

                // Size limits in bytes above which the user is asked. The defaults are 1,048,576
                // (1 MiB) on mobile data and 3,145,728 (3 MiB) on Wi-Fi.
                long maxSizeUmts;
                if (this.serverXMLInfo.getAskUmtsAsLong() != null) {
                    maxSizeUmts = this.serverXMLInfo.getAskUmtsAsLong();
                } else {
                    maxSizeUmts = 1048576L;
                }

                long maxSizeWifi;
                if (this.serverXMLInfo.getAskWifiAsLong() != null) {
                    maxSizeWifi = this.serverXMLInfo.getAskWifiAsLong();
                } else {
                    maxSizeWifi = 3145728L;
                }

                long maxSize = (wifiOnly) ? (maxSizeWifi) : (maxSizeUmts);

                // A limit of 0 never asks, and a force value of "Y" skips the question. Example: a
                // 2,097,152-byte package on mobile data exceeds the default 1,048,576 and opens
                // the dialog. On Wi-Fi the same package stays under 3,145,728 and downloads
                // directly.
                if (maxSize != 0 && syncState.getSizeAsLong() > maxSize && (syncState.getForce() == null || !syncState.getForce().equals("Y"))) {
                    // ask whether the download should proceed
                    STATE_TIMEOUT1 = 0;
                    STATE_TIMEOUT2 = 0;
                    STATE_TIMEOUT3 = 0;
                    stick2SplashScreen = false; // allow WebView to be shown
                    // The dialog goes to the WebView when one exists, else to the splash screen.
                    // The pending timeouts were disarmed above, so they cannot fire while the
                    // question is open.
                    Activity activityToUse = (webViewActivity == null) ? this.splashScreenActivity : webViewActivity;
                    showDownloadSizeDialog(syncState.getSizeAsLong(), activityToUse);
                } else { // data volume ok --> proceed with download

                    // The background-sync toast is shown only for a visible WebView outside the
                    // silent modes.
                    if (webViewActivity != null && webViewActivity.isActivityVisible() && (updateSilentMode != UPDATE_SILENT_MODE_BACKGROUND && updateSilentMode != UPDATE_SILENT_MODE_WAKEUP && updateSilentMode != UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING)) {
                        webViewActivity.showToast(LocaleManager.getResourceString(this, R.string.sync_in_background), Toast.LENGTH_SHORT);
                    }

                    // The page's local-loading indicator is shown whenever a WebView exists,
                    // silent or not.
                    if (webViewActivity != null) {
                        evaluateJavascript("if (window.showLocalLoading) {showLocalLoading();}", null);
                    }

                    // Starts the download thread; its handler later reports STATE_ZIPREADY or
                    // STATE_ERROR_DOWNLOADZIP.
                    downloadZip();

                    // fall back on STATE_ZIPREADY below
                }
            }
        } else if (state == STATE_DOWNLOAD_NO && webViewActivity != null && webViewActivity.isActivityVisible()) {
            // The user declined the download: the state goes back to idle, and the next branch
            // lets the splash screen hand over if it is still showing.
            resetApplicationState();
        } else if (state == STATE_DOWNLOAD_NO && this.splashScreenActivity != null) {
            canStartWebView = true;
            resetApplicationState();
        } else if (state == STATE_DOWNLOAD_NO) {
            resetApplicationState();
        }else if (state == STATE_DOWNLOAD_YES) {
            // Download accepted: the splash screen says the download runs in the background and
            // lets the user touch to start meanwhile.
            if (splashScreenActivity != null) {
                splashScreenActivity.showAdditionalMessage(getResources().getString(R.string.download_in_background));
                splashScreenActivity.allowTouchToStart();
            }
            downloadZip();
        }

        else if (state == STATE_ZIPREADY && webViewActivity != null) {
            // The WebView cache is cleared before the new content is applied.
            webViewActivity.clearCache();

            // The update is applied without asking when it is forced, when any silent mode is set,
            // or when the WebView is not visible. Each path re-enters stateChange and returns, so
            // the final WebView-start block runs only in that nested call.
            if (syncState.getForce() != null && syncState.getForce().equals("Y")) {
                stateChange(STATE_APPLYUPDATE);
                return;
            } else if (updateSilentMode > 0) {
                stateChange(STATE_APPLYUPDATE);
                return;
            } else if (!webViewActivity.isActivityVisible()) {
                stateChange(STATE_APPLYUPDATE);
                return;
            } else {
                // Otherwise the user decides; the dialog either applies the update or returns to
                // idle.
                showApplyUpdateDialog(webViewActivity);
            }
        } else if (state == STATE_ZIPREADY && splashScreenActivity != null) {
            // On the splash screen the package is unzipped at once on a worker thread, with the
            // expected expanded size. UnZipTaskHandler turns the result into STATE_UNZIPREADY or
            // an error state.
            splashScreenActivity.showMessage(getResources().getString(R.string.one_moment));
            unZipTask = new UnZipTask();
            UnZipTaskHandler unZipTaskHandler = new UnZipTaskHandler(this);
            unZipTask.init(this, unZipTaskHandler, syncState.getExpandSizeAsLong());
            Thread unzipThread = new Thread(unZipTask);
            unzipThread.start();
        } else if (state == STATE_UNZIPREADY && webViewActivity != null && webViewActivity.isActivityVisible()) {
            // Obsolete files are removed first, then the UI is updated.
            operationFileHelper.deleteObsoleteFiles();

            // hide loading on webview
            webViewActivity.showLoading(false);

            // The language comparison uses the server info loaded before this unzip, since it is
            // re-read only further down. A changed language is saved and the locale reapplied.
            if (serverXMLInfo != null && serverXMLInfo.getLang() != null && !serverXMLInfo.getLang().equals(getLang())) {
                setLang(serverXMLInfo.getLang());
                LocaleManager.saveLang(this, getLang());
                setLocale();
            }

            // Page choice: a landing page set through setLandingPage wins and is consumed. Next
            // comes a non-empty landing page from the sync state. Otherwise a silent update
            // refreshes the current page in place and a normal update shows a toast.
            if (landingPage != null) {
                webViewActivity.loadPage(landingPage);
                landingPage = null;
            } else if (syncState.getLandingPage() != null && !syncState.getLandingPage().equals("")) {
                webViewActivity.loadPage(syncState.getLandingPage());
            } else {
                if (updateSilentMode == UPDATE_SILENT_MODE_BACKGROUND || updateSilentMode == UPDATE_SILENT_MODE_WAKEUP || updateSilentMode == UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) {
                    if (!webViewActivity.getIsWebViewReady()) {
                        webViewActivity.appendToScriptAppInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
                    } else {
                        evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
                    }
                    if (unZipTask != null) {
                        String currentPage = webViewActivity.getCurrentPage();
                        if (currentPage != null) {
                            // Only the last path segment is compared: a current page ending in
                            // /app/news.html gives news.html. The page is refreshed only if that
                            // name was among the unzipped entries.
                            String relativePage = currentPage.substring(currentPage.lastIndexOf("/") + 1);
                            if (unZipTask.inEntries(relativePage)) {
                                // first execute init script - then check for event function
                                if (syncState.getScript() != null && !syncState.getScript().equals("")) {
                                    // The init script is queued ahead of the refresh and cleared,
                                    // so the generic script step below does not run it a second
                                    // time.
                                    webViewActivity.appendToScriptAppInit(syncState.getScript());
                                    syncState.setScript(null);
                                }
                                evaluateJavascript("if (window.refreshCurrentPage) {refreshCurrentPage();}", null);
                                // silent update is finished
                            }
                        }
                    }
                } else {
                    Toast.makeText(webViewActivity, R.string.install_finish, Toast.LENGTH_LONG).show();
                }
            }

            // execute optional init script after update, if it was not already run on page loading event
            if (syncState.getScript() != null && !syncState.getScript().equals("")) {
                // Scripts not consumed above run here once and are then cleared.
                evaluateJavascript(syncState.getScript(), null);
                syncState.setScript(null);
            }

            // Order matters: the server info is re-read before internal.js is rebuilt, because
            // generateInternalJs writes UUID and user from it. Lazy loading then fetches the files
            // the new content lists.
            resetApplicationState();
            // reread serverXMLInfo
            readServerXMLInfo();

            // generate internal.js
            generateInternalJs();
            // lazy load new content
            lazyLoad();
        } else if (state == STATE_UNZIPREADY && this.splashScreenActivity != null) {
            // Same cleanup and refresh as above, without page handling; the splash screen may hand
            // over afterwards.
            canStartWebView = true;
            operationFileHelper.deleteObsoleteFiles();
            resetApplicationState();
            // reread serverXMLInfo
            readServerXMLInfo();

            // generate internal.js
            generateInternalJs();
            // lazy load new content
            lazyLoad();
        } else if (state == STATE_UNZIPREADY) {
            // No activity to update: only the file and state work is done.
            operationFileHelper.deleteObsoleteFiles();
            resetApplicationState();
            // reread serverXMLInfo
            readServerXMLInfo();

            // generate internal.js
            generateInternalJs();
            // lazy load new content
            lazyLoad();
        } else if (state == STATE_APPLYUPDATE && webViewActivity != null) {

            // The system spinner shows only outside the silent modes. The unzip then runs on a
            // worker thread, as in the splash-screen ZIPREADY branch.
            if (updateSilentMode != UPDATE_SILENT_MODE_BACKGROUND && updateSilentMode != UPDATE_SILENT_MODE_WAKEUP && updateSilentMode != UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) {
                webViewActivity.showLoading(true); // show system spinner
            }

            unZipTask = new UnZipTask();
            UnZipTaskHandler unZipTaskHandler = new UnZipTaskHandler(this);
            unZipTask.init(this, unZipTaskHandler, syncState.getExpandSizeAsLong());
            Thread unzipThread = new Thread(unZipTask);
            unzipThread.start();
        } else if (state == STATE_CALLSERVERRESULT && webViewActivity != null && callServerTask != null) {

            // The server answered with sync information, which replaces the current sync state.
            // When a size is given, the state is forced into the download path by re-entering
            // stateChange; without a size a minor-error toast appears.
            if (callServerTask.getSyncState() != null) { // server call wanted synchronization --> fall back into sync logic
                syncState = callServerTask.getSyncState();
                if (syncState.getSizeAsLong() != null) {
                    syncState.setState(SyncState.STATE_NEEDSYNC); // force sync
                    stateChange(STATE_SYNCSTATEREADY);
                } else {
                    webViewActivity.showToast(getResources().getString(R.string.minor_error), Toast.LENGTH_SHORT);
                }
                return; // forward into main sync chain
            }

            if (callServerTask.getLandingPage() != null) {
                String landingPage = callServerTask.getLandingPage();
                // Example: a landing page of list.html?tab=2#top is cut at the # to
                // list.html?tab=2. parseQueryStringParams then stores cli_tab = 2 and returns
                // list.html, which is loaded.
                if (landingPage.indexOf("#") > 0) {
                    landingPage = landingPage.substring(0, landingPage.indexOf("#"));
                }
                landingPage = parseQueryStringParams(landingPage);
                loadPage(landingPage);
            }

            // In this order, the server-side callback script runs, a server message appears as an
            // alert, and the client callback is called.
            if (callServerTask.getCallbackServer() != null && !callServerTask.getCallbackServer().equals("")) {
                evaluateJavascript(callServerTask.getCallbackServer(), null);
            }
            if (callServerTask.getMessage() != null) {
                showAlert(callServerTask.getMessage(), getResources().getString(R.string.js_title_message));
            }
            // The JSON is passed as a single-quoted string argument, as in callback('...');
            // without JSON, the callback text is evaluated as it is.
            if (callServerTask.getJson() != null) {
                evaluateJavascript(callServerTask.getCallbackClient() + "('" + callServerTask.getJson() + "')", null);
            } else if (callServerTask.getCallbackClient() != null) {
                evaluateJavascript(callServerTask.getCallbackClient(), null);
            }

            // to hide the loading animation
            resetApplicationState();
        } else if (state == STATE_CALLSERVERRESULT) {
            // Without a task or a WebView the result is dropped and the state goes back to idle.
            Log.w(LOG_TAG, "Call server result, but no callserverTask or webViewActivity gone");
            resetApplicationState();
        } else if (state == STATE_TIMEOUT3 && splashScreenActivity != null) {
            // give up on download- just start the app
            canStartWebView = true;
        } else if (state == STATE_TIMEOUT2 && splashScreenActivity != null) {
            // do download now in background and start when ready / wait on splash screen
            if (downloadZipTask != null && downloadZipTask.getProgress() < 70) {
                // The WebView may start only while the download is below 70 %. At 70 % or more the
                // splash screen keeps waiting for the unzip or for TIMEOUT3, and without a running
                // download nothing changes.
                canStartWebView = true;
            }
        } else if (state == STATE_TIMEOUT1) { // for keeping track of when we can autostart the webview
            // Ends the minimum splash time, letting canStartWebView take effect.
            stick2SplashScreen = false;
        } else if (state == STATE_SKIPSPLASH && splashScreenActivity != null) {
            // Skipping the splash only allows the hand-over; the final block below performs it
            // once the splash time is over.
            canStartWebView = true;
        } else if (state >= STATE_ERROR && splashScreenActivity != null) {
            // Codes from 90 up land here. The splash screen shows the version-check message and
            // may hand over, and the state code is sent through the crash handler.
            splashScreenActivity.showMessage(getResources().getString(R.string.versioncheck_error));
            canStartWebView = true;

            crashHandler.sendError("State change failure " + state);
            resetApplicationState();
        } else if (state >= STATE_ERROR && webViewActivity != null) {
            // With a WebView, the spinner is hidden and a toast replaces the splash message.
            webViewActivity.showLoading(false);
            webViewActivity.showToast(getResources().getString(R.string.versioncheck_error), Toast.LENGTH_SHORT);

            crashHandler.sendError("State change failure " + state);

            resetApplicationState();
        }

        // in case webview is not visible and timeout has been reached, start up webview - only works on first resume
        if (canStartWebView && !stick2SplashScreen && splashScreenActivity != null && webViewActivity == null) {
            // Hand-over from the splash screen: the timeouts are disarmed so they cannot fire
            // again, then the WebView is started.
            STATE_TIMEOUT1 = 0;
            STATE_TIMEOUT2 = 0;
            STATE_TIMEOUT3 = 0;

            startWebView();
        } else if (canStartWebView && !stick2SplashScreen && splashScreenActivity != null && webViewActivity != null
                && !webViewActivity.isActivityVisible()) { // case what if not onPause called before....
            // A WebView exists but is not visible, so it is restarted instead of started, again
            // with the timeouts disarmed.
            STATE_TIMEOUT1 = 0;
            STATE_TIMEOUT2 = 0;
            STATE_TIMEOUT3 = 0;

            restartWebView();
        }
    }

    /** Netzwerkabfrage ausführen
     *
     */
    public void readSyncState() {
        // Full sync with no mode; wakeUp passes "wakeup" through the other overload for its
        // wake-up case.
        readSyncState(null);
    }

    public void readSyncState(String syncMode) {
        // User feedback comes first. In the silent modes the page's wake-up indicator is shown,
        // plus local loading for mode 3; otherwise a toast appears, or a splash message when no
        // WebView is visible.
        if (webViewActivity != null && webViewActivity.isActivityVisible()) {
            if (updateSilentMode == UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) {
                if (!webViewActivity.getIsWebViewReady()) {
                    webViewActivity.appendToScriptAppInit("if (window.showWakeUpNotification) {showWakeUpNotification();} if (window.showLocalLoading) {showLocalLoading();}");
                } else {
                    evaluateJavascript("if (window.showWakeUpNotification) {showWakeUpNotification();} if (window.showLocalLoading) {showLocalLoading();}", null);
                }
            } else if (updateSilentMode == UPDATE_SILENT_MODE_WAKEUP || updateSilentMode == UPDATE_SILENT_MODE_BACKGROUND) {
                if (!webViewActivity.getIsWebViewReady()) {
                    webViewActivity.appendToScriptAppInit("if (window.showWakeUpNotification) {showWakeUpNotification();}");
                } else {
                    evaluateJavascript("if (window.showWakeUpNotification) {showWakeUpNotification();}", null);
                }
            } else {
                webViewActivity.showToast(getResources().getString(R.string.connect_server), Toast.LENGTH_SHORT);
            }
        } else if (splashScreenActivity != null) {
            splashScreenActivity.showMessage(getResources().getString(R.string.connect_server));
        }

        // A fresh SyncState replaces the old one before the request, so later stateChange calls
        // read its result rather than the previous one.
        syncState = new SyncState(this);
        if (serverXMLInfo == null) {
            // The server info is loaded on demand because the request is built from it.
            readServerXMLInfo();
        }

        // read sync state from server
        syncState.getSyncStateAsync(serverXMLInfo, syncMode);
    }

    public ServerXMLInfo getServerXMLInfo() {
        return serverXMLInfo;
    }

    public SyncState getSyncState() {
        return syncState;
    }

    public void setUpdateSilentMode(int updateSilentMode) {
        this.updateSilentMode = updateSilentMode;
    }

    public OperationFileHelper getOperationFileHelper() {
        return operationFileHelper;
    }

    public void setLastSyncDate(String lastSyncDate) {
        // Stored as a string in the activity preferences; getMillisSinceLastSync parses it as UTC
        // yyyyMMddHHmmss. apply writes asynchronously.
        SharedPreferences sharedPreferences = Config.getActivityPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("lastSync", lastSyncDate);
        editor.apply();
    }

    public String getLastSyncDate() {
        return Config.getActivityPreferences(this).getString("lastSync", null);
    }

    public void setNonces(String nonces) {
        // Stores the semicolon-separated list that useNonce consumes from the front.
        SharedPreferences sharedPreferences = Config.getActivityPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("nonces", nonces);
        editor.apply();
    }

    /**
     * Returns the nonce that was requested in last syncState
     */
    public String getCurrentNonce() {
        return currentNonce;
    }

    /**
     * Gets (and deletes) the next nonce - called from server request if no fixed nonce has been set
     */
    public String useNonce() {
        // Example: a stored a;b;c returns a and leaves b;c. A stored c returns c and leaves an
        // empty string. A null or empty list gives null.
        SharedPreferences sharedPreferences = Config.getActivityPreferences(this);
        String nonces = sharedPreferences.getString("nonces", null);

        if (nonces != null && nonces.indexOf(";") > 0) {
            currentNonce = nonces.substring(0, nonces.indexOf(";"));
            nonces = nonces.substring(nonces.indexOf(";") + 1);
        } else if (nonces != null && nonces.length() > 0) {
            currentNonce = nonces;
            nonces = "";
        } else {
            currentNonce = null;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("nonces", nonces);
        editor.apply();

        return currentNonce;
    }

    public Long getMillisSinceLastSync() {
        String lastSyncString = getLastSyncDate();

        // The stored date is taken as UTC. parse(null) for a missing date throws and, like any
        // unparsable value, ends in null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        long currentTime = System.currentTimeMillis();

        try {
            Date lastSync = sdf.parse(lastSyncString);

            // Example: a stored stamp 90 seconds before now gives 90000.
            return currentTime - lastSync.getTime();
        } catch (Exception e) {
            return null;
        }
    }

    public int getApplicationState() {
        return applicationState;
    }

    public void resetApplicationState() {
        // Back to idle. A pending sync request takes priority; otherwise the oldest queued server
        // call is started on a new thread, so a queued call waits while needsSync is set.
        applicationState = 0;
        if (needsSync) {
            needsSync = false;
            readSyncState();
        } else if (callServerTasksQueue != null && !callServerTasksQueue.isEmpty()) {
            // The polled task becomes callServerTask, so callServer keeps refusing other calls
            // until it finishes.
            callServerTask = callServerTasksQueue.pollFirst();
            Thread callServerThread = new Thread(callServerTask);
            callServerThread.start();
        }
    }

    public void setProductTokens(ArrayList<String> productTokens) {
        this.productTokens = productTokens;
    }

    public void setLandingPage(String landingPage) {
        this.landingPage = landingPage;
    }

    public String getLandingPage() {
        return this.landingPage;
    }

    public ArrayList<String> getProductTokens() {
        return productTokens;
    }

    /**
     * Creates the internal.js file based on installed container version
     */
    public void generateInternalJs() {
        // Rewrites internal.js in the file folder from scratch each time, one JavaScript variable
        // per line. It holds a fixed container version, the UUID and user only when known, the
        // default locale's language, and the device manufacturer and model.
        if (operationFileHelper != null) {
            File file = null;
            FileOutputStream fos = null;

            try {
                file = new File(operationFileHelper.getFileFolder() + "/internal.js");
                fos = new FileOutputStream(file);

                String content = "var INTERNAL_CONTAINERVERSION = 6.6\n";
                fos.write(content.getBytes());

                if (serverXMLInfo != null && serverXMLInfo.getUuid() != null) {
                    content = "var INTERNAL_UUID = \"" + serverXMLInfo.getUuid() + "\"\n";
                    fos.write(content.getBytes());
                }

                if (serverXMLInfo != null && serverXMLInfo.getUser() != null) {
                    // Double quotes in the user are escaped with a backslash so the string literal
                    // stays intact; in manufacturer and model below they become single quotes
                    // instead.
                    content = "var INTERNAL_USER = \"" + serverXMLInfo.getUser().replace("\"", "\\\"") + "\"\n";
                    fos.write(content.getBytes());
                }

                content = "var INTERNAL_LANG = \"" + Locale.getDefault().getLanguage() + "\"\n";
                fos.write(content.getBytes());

                content = "var INTERNAL_MANUFACTURER_MODEL = \"" + Build.MANUFACTURER.replace("\"", "'") + " " + Build.MODEL.replace("\"", "'") + "\"\n";
                fos.write(content.getBytes());

                fos.close();
            } catch (IOException e) {
                // Failures are only logged.
                Log.e("Exception", "internal.js generation failed: " + e.toString());
            }
        } else {
            Log.e("Exception", "internal.js generation failed - no operationFileHelper");
        }
    }


    /**
     * Parse query string parameters, store them as preferences and return target page
     */
    public String parseQueryStringParams(String landingPage) {
        // Example: page.html?a=1&b=x%20y stores cli_a = 1 and cli_b = x y in the preferences and
        // returns page.html. A ? at position 0, or no ? at all, leaves the string untouched.
        // Parsing stops once the rest has no = after at least one key character.
        SharedPreferences sharedPreferences = Config.getActivityPreferences(this);

        if (landingPage != null && landingPage.indexOf("?") > 0) {
            String params = landingPage.substring(landingPage.indexOf("?") + 1);
            landingPage = landingPage.substring(0, landingPage.indexOf("?"));

            while (params.indexOf("=") > 0) {
                String key = params.substring(0, params.indexOf("="));
                String value;
                if (params.indexOf("&") > 0) {
                    value = params.substring(params.indexOf("=") + 1, params.indexOf("&"));
                    params = params.substring(params.indexOf("&") + 1);
                } else {
                    value = params.substring(params.indexOf("=") + 1);
                    params = "";
                }

                // Each pair is written and applied with its own editor, under a cli_ prefix.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                try {
                    editor.putString("cli_" + key, URLDecoder.decode(value, "UTF-8"));
                    editor.apply();
                } catch (UnsupportedEncodingException e) {
                    Log.w(LOG_TAG, "Unsupported query string encoding for " + value + ": " + e.getLocalizedMessage());
                }
            }
        }

        return landingPage;
    }

    /**
     * Navigate to a specified page inside the WebView
     */
    public void loadPage(String page) {
        // Does nothing when no WebView exists.
        if (webViewActivity != null) {
            webViewActivity.loadPage(page);
        }
    }

    /**
     * Execute javascript code in WebView, executes in UI Thread
     */
    public synchronized void evaluateJavascript(final String script, final String callback) {
        // The WebView is checked again inside the UI-thread runnable because it may have been
        // cleared in between. A page that is not ready yet gets the script appended to its init
        // script rather than losing it. synchronized covers only the posting, not the later run on
        // the UI thread.
        if (webViewActivity != null) {
            try {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // run script or add to init script
                        if (webViewActivity != null && webViewActivity.getIsWebViewReady()) {
                            webViewActivity.evaluateJavascript(script, callback);
                        } else if (webViewActivity != null) {
                            webViewActivity.appendToScriptAppInit(script);
                        }
                    }
                });
            } catch (Exception e) {
                // A failure while posting is shown as a minor-error toast.
                showToast(getResources().getString(R.string.minor_error));
            }
        }
    }

    /**
     * Show toast on current activity
     */
    public void showToast(String text) {
        // Prefers the WebView. With only the splash screen the text goes there; with neither it is
        // dropped.
        if (webViewActivity != null) {
            webViewActivity.showToast(text, Toast.LENGTH_SHORT);
        } else if (splashScreenActivity != null) {
            splashScreenActivity.showToast(text);
        }
    }

    /**
     * Show toast with duration on current activity
     */
    public void showToast(String text, int duration) {
        if (webViewActivity != null) {
            webViewActivity.showToast(text, duration);
        } else if (splashScreenActivity != null) {
            // The splash screen has no duration option, so the duration is ignored there.
            splashScreenActivity.showToast(text);
        }
    }

    /**
     * Show alert on current activity
     */
    public void showAlert(String text, String title) {
        // Alerts need a WebView; otherwise nothing is shown.
        if (webViewActivity != null) {
            webViewActivity.showAlert(text, title);
        }
    }


    private void downloadZip() {

        // The progress notification starts right away only for a visible WebView.
        // DownloadZipTaskHandler creates it later, on a progress message, if a WebView exists.
        if (webViewActivity != null && webViewActivity.isActivityVisible()) {
            startDownloadNotification();
        }

        downloadZipTask = new DownloadZipTask();
        // This handler uses the no-argument constructor, so the Looper of the calling thread
        // receives the progress, done and error messages.
        DownloadZipTaskHandler downloadZipTaskHandler = new DownloadZipTaskHandler(this);
        downloadZipTask.init(this, downloadZipTaskHandler, syncState);
        Thread downloadThread = new Thread(downloadZipTask);

        downloadThread.start();
    }

    public void callServer(String json, String f_callback) {
        if (webViewActivity == null) {
            return;
        }
        // Only one call at a time: a second one is rejected with a toast rather than queued.
        if (callServerTask != null) {
            webViewActivity.showToast("Another request is still pending. Please wait until finished.", Toast.LENGTH_SHORT);
            return;
        }

        callServerTask = new CallServerTask();

        // The handler posts to the main Looper, so results reach stateChange on the UI thread
        // whichever worker thread sends them.
        CallServerTaskHandler callServerTaskHandler = new CallServerTaskHandler(this);
        callServerTask.init(this, callServerTaskHandler, json, f_callback);

        Thread callServerThread = new Thread(callServerTask);

        callServerThread.start();
    }

    public void callServerMultipart(String json, String[] files, String f_callback) {
        if (webViewActivity == null) {
            return;
        }
        if (callServerTask != null) {
            webViewActivity.showToast("Another request is still pending. Please wait until finished.", Toast.LENGTH_SHORT);
            return;
        }

        callServerTask = new CallServerTask();

        CallServerTaskHandler callServerTaskHandler = new CallServerTaskHandler(this);
        // Same as callServer, with files added to the request.
        callServerTask.init(this, callServerTaskHandler, json, files, f_callback);

        Thread callServerThread = new Thread(callServerTask);

        callServerThread.start();
    }

    public void callServerQueued(String json, String f_callbackServer) {
        if (webViewActivity == null) {
            return;
        }

        // One handler serves both the immediate and the queued case.
        CallServerTaskHandler callServerTaskHandler = new CallServerTaskHandler(this);

        if (callServerTask != null) { // another call runs: this one waits in the queue
            if (callServerTasksQueue == null) {
                callServerTasksQueue = new ArrayDeque<CallServerTask>();
            }
            CallServerTask callServerTaskNext = new CallServerTask();
            callServerTaskNext.init(this, callServerTaskHandler, json, f_callbackServer);

            // resetApplicationState starts it after the running call's result has been handled.
            callServerTasksQueue.addLast(callServerTaskNext);
        } else { // run call directly if no queue exists
            callServerTask = new CallServerTask();

            callServerTask.init(this, callServerTaskHandler, json, f_callbackServer);

            Thread callServerThread = new Thread(callServerTask);

            callServerThread.start();
        }
    }

    public void callServerExternal(String url, String json, String f_callback) {
        if (webViewActivity == null) {
            return;
        }
        if (callServerTask != null) {
            webViewActivity.showToast("Another request is still pending. Please wait until finished.", Toast.LENGTH_SHORT);
            return;
        }

        callServerTask = new CallServerTask();

        CallServerTaskHandler callServerTaskHandler = new CallServerTaskHandler(this);
        // Same single-call rule as callServer, but the request goes to the given URL.
        callServerTask.init(this, callServerTaskHandler, url, json, f_callback);

        Thread callServerThread = new Thread(callServerTask);

        callServerThread.start();
    }

    public void lazyLoad() {
        // Records the total for progress reporting and starts the chain. Each successful file
        // makes LazyLoadTaskHandler call lazyLoadNext again until the list is empty.
        if (operationFileHelper.getSyncList() != null) {
            lazyLoadTotal = operationFileHelper.getSyncList().size();
            lazyLoadNext();
        }
    }

    public void lazyLoadNext() {
        // The list is saved before the next file is taken out, so the saved list still contains
        // the file that is about to load.
        operationFileHelper.persistSyncList();

        // while suspended the next file stays in the list
        if (lazyLoadSuspendUntil == null || lazyLoadSuspendUntil < System.currentTimeMillis()) {
            String file = operationFileHelper.popSyncList();
            if (file != null) {
                if (webViewActivity != null) {
                    // Progress is the number of files taken so far over the total: with 10 at the
                    // start and 7 left after this pop, the page is told 3 of 10.
                    if(operationFileHelper.getSyncList() != null)
                        evaluateJavascript("if (window.showLazyLoadNotification) {showLazyLoadNotification("+(lazyLoadTotal-operationFileHelper.getSyncList().size())+", "+lazyLoadTotal+");}", null);
                }

                LazyLoadTaskHandler lazyLoadTaskHandler = new LazyLoadTaskHandler(this);
                lazyLoadTask = new LazyLoadTask();

                lazyLoadTask.init(this, lazyLoadTaskHandler, file);

                Thread lazyLoadThread = new Thread(lazyLoadTask);

                lazyLoadThread.start();
            }
        }
    }

    public void lazyLoadSuspend() {
        if (webViewActivity != null) {
            evaluateJavascript("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}", null);
        }
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, fits in int before it is added to the long
        // time. Until then lazyLoadNext takes no file.
        lazyLoadSuspendUntil = System.currentTimeMillis() + (24 * 60 * 60 * 1000);
    }

    public void lazyLoadResume() {
        // Clears the suspension and recounts the list, so progress restarts from the remaining
        // files.
        lazyLoadSuspendUntil = null;
        lazyLoad();
    }

    public void startDownloadNotification() {
        String notiTitle = "Sample App";
        String notiText = getResources().getString(R.string.update_title);

        //open activity from notification
        Bitmap bmIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
        Intent intent = new Intent(this, WebViewActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later.
        // FLAG_UPDATE_CURRENT updates an existing matching PendingIntent instead of creating a new
        // one.
        downloadNotificationPendingIntent = PendingIntent.getActivity(this, 0, intent,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        downloadNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id comes from NotificationHandler. The builder is kept so
        // DownloadZipTaskHandler can update its progress bar later.
        downloadNotificationBuilder = new NotificationCompat.Builder(this, NotificationHandler.defaultChannel(downloadNotificationManager));
        downloadNotificationBuilder.setContentTitle(notiTitle)
                .setContentText(notiText)
                .setTicker(notiTitle)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(downloadNotificationPendingIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(bmIcon)
                .setProgress(100, 0, false);

        // Posted with the fixed id, starting at 0 of 100.
        downloadNotificationManager.notify(downloadNotificationId, downloadNotificationBuilder.build());
    }

    /**
     * Ask if user wants to download files larger than size limit
     * on the specified activity
     */
    private void showDownloadSizeDialog(long downloadSize, Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String message;
            // The division by 1024 is done on longs first, so fractions of a kilobyte are dropped.
            // Example: 5,000,000 bytes gives 4882 kB, which is over 1024 and becomes 4.77 MB,
            // formatted with no decimals as 5 MB.
            double size = downloadSize / 1024L;
            String unit = "kB";

            if (size > 1024) {
                size = size / 1024.0;
                unit = "MB";
            }

            String sizeStr = String.format("%.0f", size);

            // The size text fills the format argument of the update_warning resource string.
            message = String.format(this.getResources().getString(R.string.update_warning), sizeStr + " " + unit);

            builder.setTitle(R.string.warning_title);
            builder.setMessage(message);
            builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Declining goes back through stateChange, which returns to idle and may let
                    // the splash screen hand over.
                    stateChange(STATE_DOWNLOAD_NO);
                }
            });

            builder.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(LOG_TAG, "confirm to download zip file");
                    dialog.dismiss();
                    // Accepting starts the download through the STATE_DOWNLOAD_YES branch.
                    stateChange(STATE_DOWNLOAD_YES);
                }
            });

            Dialog noticeDialog = builder.create();
            noticeDialog.show();
        }
    }

    /**
     * Show apply update dialog on the specified activity
     */
    private void showApplyUpdateDialog(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            final CustomDialog dialog = new CustomDialog(activity);
            View mView = LayoutInflater.from(activity).inflate(R.layout.dialog_toast, null);
            dialog.setCustomDialog(mView, R.id.positiveButton, R.id.negativeButton, R.id.toast_title);
            // Touches outside the dialog do not close it.
            dialog.setCanceledOnTouchOutside(false);

            String bt_no = getResources().getString(R.string.download_toast_bt_n);
            String bt_yes = getResources().getString(R.string.yes_btn);
            String title = getResources().getString(R.string.download_toast_info);

            dialog.setOnTitleText(title);
            dialog.setOnNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Declining leaves the downloaded package unapplied and returns to idle.
                    resetApplicationState();
                }
            });
            dialog.setOnNegativeButtonText(bt_no);
            dialog.setOnPositiveButtonText(bt_yes);
            dialog.setOnPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // stateChange runs before dismiss, so the unzip starts while the dialog is
                    // still open.
                    stateChange(STATE_APPLYUPDATE);
                    dialog.dismiss();
                }
            });
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.show();
        }
    }

    /**
     * Show confirmation dialog on the current activity
     */
    public void showConfirmationDialog(String message, String title, String callback) {
        if (webViewActivity != null && !webViewActivity.isFinishing()) {
            webViewActivity.showConfirmation(message, title, callback);
        }
    }

    private void showNoSpaceWarning(Activity activity) {
        // Only informs: the caller resets the state right after showing it, and the button just
        // closes the dialog.
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String message;
            message = getResources().getString(R.string.not_enough_space_on_device);

            builder.setTitle(R.string.warning_title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            Dialog noticeDialog = builder.create();
            noticeDialog.show();
        }
    }

    /**
     * Receives UnZipTask results on the Looper of the thread that created it and maps them to
     * states. The application is held through a WeakReference, and messages are dropped once it is
     * gone.
     */
    private static class UnZipTaskHandler extends Handler {

        private final WeakReference<AppdialogApplication> mAppdialogApplication;

        public UnZipTaskHandler(AppdialogApplication appdialogApplication) {
            mAppdialogApplication = new WeakReference<AppdialogApplication>(appdialogApplication);
        }

        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication appdialogApplication = mAppdialogApplication.get();

            if (appdialogApplication != null) {
                if (msg.what == UnZipTask.UNZIP_OK) {
                    // stateChange runs first and re-reads the server info itself; the read after
                    // it loads the info once more.
                    appdialogApplication.stateChange(STATE_UNZIPREADY);
                    appdialogApplication.readServerXMLInfo();
                } else if (msg.what == UnZipTask.UNZIP_NO_SPACE){ // not enough space after unzip
                    appdialogApplication.stateChange(STATE_NOSPACE);
                } else if (msg.what == UnZipTask.UNZIP_ERROR_NOZIP){ // could not open zip file
                    appdialogApplication.stateChange(STATE_ERROR_NOZIP);
                } else { // generic unzip error
                    appdialogApplication.stateChange(STATE_ERROR_UNZIP);
                }
            }
        }
    }

    /**
     * Bound to the main Looper. A successful file continues the chain with lazyLoadNext; a failure
     * ends the chain with a toast, and the rest of the list waits for the next lazyLoad call.
     */
    private static class LazyLoadTaskHandler extends Handler {

        private final WeakReference<AppdialogApplication> mAppdialogApplication;

        public LazyLoadTaskHandler(AppdialogApplication appdialogApplication) {
            super(Looper.getMainLooper());
            mAppdialogApplication = new WeakReference<AppdialogApplication>(appdialogApplication);
        }

        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication appdialogApplication = mAppdialogApplication.get();

            if (appdialogApplication != null) {
                if (msg.what == LazyLoadTask.RESULT_OK) {
                    appdialogApplication.lazyLoadTask = null;
                    appdialogApplication.evaluateJavascript("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}", null);
                    appdialogApplication.lazyLoadNext();
                } else {
                    appdialogApplication.lazyLoadTask = null;
                    appdialogApplication.evaluateJavascript("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}", null);
                    appdialogApplication.showToast(appdialogApplication.getResources().getString(R.string.versioncheck_error));
                }
            }
        }
    }

    /**
     * Uses the creating thread's Looper, which for downloadZip is the thread that called
     * stateChange.
     */
    private static class DownloadZipTaskHandler extends Handler {

        private final WeakReference<AppdialogApplication> mAppdialogApplication;

        public DownloadZipTaskHandler(AppdialogApplication appdialogApplication) {
            mAppdialogApplication = new WeakReference<AppdialogApplication>(appdialogApplication);
        }

        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication appdialogApplication = mAppdialogApplication.get();

            if (appdialogApplication != null) {
                if (msg.what == DownloadZipTask.MSG_DONE) { //download finished
                    // The state change comes before downloadZipTask is cleared, so it still sees
                    // the task; the notification is removed afterwards.
                    appdialogApplication.stateChange(STATE_ZIPREADY);
                    if (appdialogApplication.downloadNotificationManager != null) {
                        appdialogApplication.downloadNotificationManager.cancel(appdialogApplication.downloadNotificationId);
                    }
                    if (appdialogApplication.downloadZipTask != null) {
                        appdialogApplication.downloadZipTask = null;
                    }
                } else if (msg.what == DownloadZipTask.MSG_PROGRESS) { //just one message update of progress
                    // Progress goes to the splash screen while no WebView is visible. Otherwise it
                    // updates the notification, creating it on first use, and the page's
                    // setLoadingPercent hook.
                    if (appdialogApplication.downloadZipTask != null && (appdialogApplication.webViewActivity == null || (appdialogApplication.webViewActivity != null && !appdialogApplication.webViewActivity.isActivityVisible()))
                            && appdialogApplication.splashScreenActivity != null) {
                        appdialogApplication.splashScreenActivity.showProgress(appdialogApplication.downloadZipTask.getProgress());
                    } else {
                        if (appdialogApplication.downloadNotificationManager == null && appdialogApplication.downloadZipTask != null && appdialogApplication.webViewActivity != null) {
                            appdialogApplication.startDownloadNotification();
                        }
                        if (appdialogApplication.downloadNotificationManager != null && appdialogApplication.downloadZipTask != null && appdialogApplication.webViewActivity != null) {
                            appdialogApplication.downloadNotificationBuilder.setProgress(100, appdialogApplication.downloadZipTask.getProgress(), false);
                            appdialogApplication.downloadNotificationManager.notify(appdialogApplication.downloadNotificationId, appdialogApplication.downloadNotificationBuilder.build());
                        }
                        if (appdialogApplication.webViewActivity != null && appdialogApplication.downloadZipTask != null) {
                            String progressValue = appdialogApplication.downloadZipTask.getProgress() + "";
                            appdialogApplication.evaluateJavascript("if (window.setLoadingPercent) {window.setLoadingPercent(" + progressValue + ");}", null);
                        }
                    }
                } else { //download error, assume wrong .zip was downloaded
                    // Any other message is a download error, code 97, handled by the generic error
                    // branches of stateChange.
                    appdialogApplication.stateChange(STATE_ERROR_DOWNLOADZIP);
                    if (appdialogApplication.downloadNotificationManager != null) {
                        appdialogApplication.downloadNotificationManager.cancel(appdialogApplication.downloadNotificationId);
                    }
                    if (appdialogApplication.downloadZipTask != null) {
                        appdialogApplication.downloadZipTask = null;
                    }
                }
            }
        }
    }

    /**
     * Bound to the main Looper. A what of 1 means success, and msg.obj is compared with
     * callServerTask before that field is cleared.
     */
    private static class CallServerTaskHandler extends Handler {

        private final WeakReference<AppdialogApplication> mAppdialogApplication;

        public CallServerTaskHandler(AppdialogApplication appdialogApplication) {
            super(Looper.getMainLooper());
            mAppdialogApplication = new WeakReference<AppdialogApplication>(appdialogApplication);
        }

        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication appdialogApplication = mAppdialogApplication.get();

            if (appdialogApplication != null) {
                if (msg.what == 1) { //call success
                    // stateChange runs before the task is cleared because the
                    // STATE_CALLSERVERRESULT branch reads its results from callServerTask.
                    appdialogApplication.stateChange(STATE_CALLSERVERRESULT);
                    // a queued call may have started meanwhile
                    if (appdialogApplication.callServerTask == msg.obj) appdialogApplication.callServerTask = null;
                    // If the result forced a sync that is now downloading, applicationState is
                    // still STATE_SYNCSTATEREADY with NEEDSYNC, and the loading indicator stays up
                    // for the download.
                    if (!(appdialogApplication.getApplicationState() == STATE_SYNCSTATEREADY && appdialogApplication.getSyncState() != null && appdialogApplication.getSyncState().getState() == SyncState.STATE_NEEDSYNC)) { // no further sync in progress
                        appdialogApplication.evaluateJavascript("if (window.hideLoading) {hideLoading();}", null);
                    }
                } else { // call failure
                    // Failure maps to code 96, which the error branches report and then reset.
                    appdialogApplication.stateChange(STATE_ERROR_CALLSERVER);
                    if (appdialogApplication.callServerTask == msg.obj) appdialogApplication.callServerTask = null;
                    appdialogApplication.evaluateJavascript("if (window.hideLoading) {hideLoading();}", null);
                    appdialogApplication.showToast(appdialogApplication.getResources().getString(R.string.versioncheck_error));
                }
            }
        }
    }

    // Socket.io client
    public synchronized void connectWebSocket (String domain) {
        // Created once. The domain and UUID go into the query of the first connection, and later
        // calls only reconnect the existing socket, so a different domain does not take effect.
        if (mSocket == null) {
            try {

                // Websocket-only transport, endless reconnect attempts with delays from 1 s up to
                // 5 s and 0.5 randomization, and a 20 s connect timeout. The path is the
                // configured socket path plus /socket.io.
                IO.Options options = IO.Options.builder()
                        // IO factory options
                        .setForceNew(true)
                        .setMultiplex(true)

                        // low-level engine options
                        .setTransports(new String[]{"websocket"})
                        .setUpgrade(true)
                        .setRememberUpgrade(true)
                        .setPath(getSocketServerPath() + "/socket.io")
                        .setQuery("domain="+domain+"&uuid="+((serverXMLInfo != null) ? (serverXMLInfo.getUuid()) : ""))
                        .setExtraHeaders(null)

                        // Manager options
                        .setReconnection(true)
                        .setReconnectionAttempts(Integer.MAX_VALUE)
                        .setReconnectionDelay(1000)
                        .setReconnectionDelayMax(5000)
                        .setRandomizationFactor(0.5)
                        .setTimeout(20000)

                        // Socket options
                        .setAuth(null)

                        .build();


                mSocket = IO.socket(getSocketServerUrl(), options);
                mSocket.connect();

                // Each payload's toString is inserted as it is into a webSocketEvent call, so a
                // JSON object arrives as an object literal argument. The call goes through
                // evaluateJavascript and therefore runs on the UI thread.
                mSocket.on("message", new Emitter.Listener() {

                    @Override
                    public void call(final Object... args) {
                        // push message to WebView
                        evaluateJavascript("if (window.webSocketEvent) {webSocketEvent("+args[0].toString()+")}", null);
                        Log.d(LOG_TAG, "websocket 'message' event: " + args[0].toString());

                    }
                });

            } catch (URISyntaxException e) {
                // mSocket stays null on a bad URL, so the next call tries again.
                Log.w(LOG_TAG, "Socket URL error");
            }
        } else if (!mSocket.connected()) {
            mSocket.connect();
        }
    }

    public void disconnectWebSocket () {
        // The socket object is kept after disconnecting, so reconnectWebSocket and
        // connectWebSocket can reuse it.
        if (mSocket != null && mSocket.connected()) {

            mSocket.disconnect();

        }
    }

    public void reconnectWebSocket () {

        if (mSocket != null && !mSocket.connected()) {
            mSocket.connect();
        }
    }

    public GoogleAuthenticator getGoogleAuthenticator() {
        return this.googleAuthenticator;
    }

    public String getServerRequestUrl() {
        // All four parts must be non-empty, or the built-in default URL is returned. The parts are
        // concatenated without separators, so any slashes must be part of the stored values.
        if (serverXMLInfo != null && serverXMLInfo.getServerProtocol() != null && !serverXMLInfo.getServerProtocol().equals("") &&
                serverXMLInfo.getServerName() != null && !serverXMLInfo.getServerName().equals("") &&
                serverXMLInfo.getServerPath() != null && !serverXMLInfo.getServerPath().equals("") &&
                serverXMLInfo.getServerFile() != null && !serverXMLInfo.getServerFile().equals("")) {
            return serverXMLInfo.getServerProtocol() + serverXMLInfo.getServerName() + serverXMLInfo.getServerPath() + serverXMLInfo.getServerFile();
        } else {
            return "https://sync.cloudsync.example/app/app.php";
        }
    }

    public String getServerUrl() {
        // Protocol and name only, with the same fallback rule.
        if (serverXMLInfo != null && serverXMLInfo.getServerProtocol() != null && !serverXMLInfo.getServerProtocol().equals("") &&
                serverXMLInfo.getServerName() != null && !serverXMLInfo.getServerName().equals("")) {
            return serverXMLInfo.getServerProtocol() + serverXMLInfo.getServerName();
        } else {
            return "https://sync.cloudsync.example";
        }
    }

    public String getSocketServerUrl() {
        // Falls back to a built-in URL when the server info has none.
        if (serverXMLInfo != null && serverXMLInfo.getSocketServerUrl() != null && !serverXMLInfo.getSocketServerUrl().equals("")) {
            return serverXMLInfo.getSocketServerUrl();
        } else {
            return "https://io.cloudsync.example";
        }
    }

    public String getSocketServerPath() {
        // Default path when none is configured; connectWebSocket appends /socket.io to it.
        if (serverXMLInfo != null && serverXMLInfo.getSocketServerPath() != null && !serverXMLInfo.getSocketServerPath().equals("")) {
            return serverXMLInfo.getSocketServerPath();
        } else {
            return "/chat";
        }
    }

    public Long getMaxUploadSize() {
        // Null server info or no configured value falls back to the default below, 5,242,880
        // bytes.
        if (serverXMLInfo != null && serverXMLInfo.getMaxUploadSizeAsLong() != null) {
            return serverXMLInfo.getMaxUploadSizeAsLong();
        } else {
            // default 5 MB
            return 5L*1024L*1024L;
        }
    }

    public String getMaxUploadSizeLabel() {
        Long size = getMaxUploadSize();

        // Rounded to one decimal: 500 gives 500 Bytes, 1536 gives 1.5 kB and 5,242,880 gives 5.0
        // MB.
        if (size < 1024L) {
            return size + " Bytes";
        } else if (size < 1024L * 1024L) {
            return (Math.round((size/1024.0)*10)) /10.0 + " kB";
        } else {
            return (Math.round((size/1024.0/1024.0)*10)) /10.0 + " MB";
        }
    }

    public void setOnTopActivityActive(boolean onTopActivityActive) {
        this.onTopActivityActive = onTopActivityActive;
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    public boolean getOnTopActivityActive() {
        return this.onTopActivityActive;
    }

    public static int getNetworkState(Context context){
        int result = NETWORKSTATE_OFFLINE;

        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // From Android 6.0 on, the active network's capabilities are used; older versions use
        // NetworkInfo types. In both, Wi-Fi wins over cellular, and any other transport or no
        // active network reports offline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (connectivityManager != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(
                        connectivityManager.getActiveNetwork());
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        result = NETWORKSTATE_WIFI;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        result = NETWORKSTATE_UMTS;
                    }
                }
            }
        } else {
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        result = NETWORKSTATE_WIFI;
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                        result = NETWORKSTATE_UMTS;
                    }
                }
            }
        }
        return result;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        // ON_STOP of the process lifecycle fires when the whole app leaves the foreground, not on
        // single activity changes; it also flags that a wake-up sync is wanted on return.
        isInForeground = false;
        needsWakeUpSync = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        isInForeground = true;
    }

    public boolean isInForeground() {
        return isInForeground;
    }

    public boolean needsWakeUpSync() {
        return needsWakeUpSync;
    }

    public void resetWakeUpSync() {
        needsWakeUpSync = false;
    }

    /**
     * self-made checker for permissions
     */
    public static boolean hasPermissions(Context context, String... permissions) {

        // Returns true below Android 6.0, for a null context, a null list or an empty list.
        // Otherwise it returns false at the first permission not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void showImage(String image) {
        if (webViewActivity != null) {
            // check if file exists on device
            File file = new File(getOperationFileHelper().getFileFolder(), image);
            // A local copy is shown from disk. Otherwise, when online, the image is fetched from
            // the server request URL with action=file, the app id, the UUID, a current TOTP code
            // from the OTP key and the URL-encoded image id. Offline, a fixed message is shown.
            if (file.exists()) {
                Intent intent = new Intent(webViewActivity, ImageViewActivity.class);
                intent.putExtra("file", file.getAbsolutePath());
                setOnTopActivityActive(true);
                webViewActivity.startActivity(intent);
            } else if (NetWorkManager.isNetworkAvailable(webViewActivity)) {

                Intent intent = new Intent(webViewActivity, ImageViewActivity.class);

                String otp = "";
                if (getServerXMLInfo() != null && getServerXMLInfo().getOtpKey() != null && getGoogleAuthenticator() != null) {
                    // The TOTP code stays empty when no OTP key or authenticator is available.
                    otp = getGoogleAuthenticator().getTotpPassword(getServerXMLInfo().getOtpKey()) + "";
                }

                String uuid = "";
                if (getServerXMLInfo() != null) {
                    uuid = getServerXMLInfo().getUuid();
                }

                String app = getServerXMLInfo() != null ? getServerXMLInfo().getAppId() : "";

                intent.putExtra("url", getServerRequestUrl() + "?action=file&app="+app+"&uuid=" + uuid + "&otp=" + otp + "&id=" + URLEncoder.encode(image));
                setOnTopActivityActive(true);
                webViewActivity.startActivity(intent);
            } else {
                showToast("Aktion nur online m\u00f6glich");
            }
        }
    }

    public void startVideoMeet(String host, String room, String userName, boolean startAudioOnly, String token) {
        if (webViewActivity != null) {
            try {
                String url = "appdialogconnect://" + host + "/" + URLEncoder.encode(room, "utf-8");
                if (token != null) {
                    url += "?jwt=" + URLEncoder.encode(token, "utf-8");
                }
                if (userName != null) {
                    url += "#userInfo.displayName=%22" + URLEncoder.encode(userName, "utf-8") + "%22";
                }
                if (startAudioOnly) {
                    url += (userName != null) ? ("&") : ("#");
                    url += "config.startAudioOnly=true";
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                webViewActivity.startActivity(intent);
            } catch (Exception e) {
                // Any failure, such as no app handling the URL, is only logged.
                Log.w(LOG_TAG, "Could not create video meet url");
            }
        }
    }

    public void requestReview() {
        if (webViewActivity != null) {
            // Play In-App Review: the flow is requested first and launched on the WebView only if
            // the request succeeds; the outcome of the flow is ignored.
            ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(webViewActivity, reviewInfo);
                    flow.addOnCompleteListener(task2 -> {
                        // The flow has finished; continue regardless of the result.
                    });
                } else {
                    // There was some problem, continue regardless of the result.
                    int reviewErrorCode = ((ReviewException) task.getException()).getErrorCode();
                }
            });
        }
    }


    // Firebase cloud messaging token
    public String getTokenFCM() {
        return tokenFCM;
    }

    public void setTokenFCM(String tokenFCM) {
        this.tokenFCM = tokenFCM;
    }

    public void sendFCMToken() {

        // Nothing is sent until the token has arrived.
        if( tokenFCM != null) {

            // send to server
            // Creating JSON Parser instance
            JSONParser jsonParser = new JSONParser();

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("token", tokenFCM);
            params.put("app", serverXMLInfo != null ? serverXMLInfo.getAppId() : "");

            // Same URL rule as getServerRequestUrl. Action, method, versions and the default
            // locale's language are then appended as query parameters, while the token, the app id
            // and, when known, the UUID go in the POST body.
            String serverShareUrl = "";
            if (serverXMLInfo != null && serverXMLInfo.getServerProtocol() != null && !serverXMLInfo.getServerProtocol().equals("") &&
                    serverXMLInfo.getServerName() != null && !serverXMLInfo.getServerName().equals("") &&
                    serverXMLInfo.getServerPath() != null && !serverXMLInfo.getServerPath().equals("") &&
                    serverXMLInfo.getServerFile() != null && !serverXMLInfo.getServerFile().equals("")) {
                serverShareUrl = serverXMLInfo.getServerProtocol() + serverXMLInfo.getServerName() + serverXMLInfo.getServerPath() + serverXMLInfo.getServerFile();
            } else {
                serverShareUrl = "https://sync.cloudsync.example/app/app.php";
            }
            serverShareUrl += "?action=fcm&method=share&app_version=6.6&os_version="+ Config.VALUE_OS_VERSION+"&os_lang="+Locale.getDefault().getLanguage();

            if (serverXMLInfo != null && serverXMLInfo.getUuid() != null) {
                params.put("uuid", serverXMLInfo.getUuid());
            }

            // sending FCM id to server on a background thread
            try {

                final String finalServerShareUrl = serverShareUrl;

                // The POST runs on its own thread, and the response is only logged.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String response = jsonParser.makeHttpRequest(
                                    finalServerShareUrl, "POST", params);
                            Log.d(LOG_TAG, "response from server: " + response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();


            } catch (Exception e) {
                Log.w(LOG_TAG, "The JSON call to store reg id failed");
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The saved locale is applied to the base context before any resources of the application
        // are resolved.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The saved locale is applied again after each configuration change.
        LocaleManager.setLocale(this);
    }

    public void setLocale() {
        LocaleManager.setLocale(this);
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getLang() {
        return this.lang;
    }

    public void showAppSettings() {
        // Opens the system details page for this package; NEW_TASK is needed when starting from
        // the application context.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Runner for checking if syncState needs to be refreshed
     */
    private Runnable runnableAutoRefresh = new Runnable() {
        @Override
        public void run() {
            // The silent auto-refresh interval is in minutes. A missing value does nothing, -1
            // syncs on every 60 s tick, 0 syncs only when no last sync date is known, and a
            // positive value syncs once that many minutes have passed; for example, 30 syncs after
            // more than 1,800,000 ms. Silent mode is switched off first, so this sync shows the
            // normal prompts.
            Long autoRefresh = null;
            if (getServerXMLInfo() != null) {
                autoRefresh = getServerXMLInfo().getAutoRefreshSilentAsLong();
            }

            Long millisSinceLastSync = getMillisSinceLastSync();

            if (autoRefresh != null && ((millisSinceLastSync == null) || ((autoRefresh == -1L) || ((autoRefresh != 0L) && (millisSinceLastSync > 60000L * autoRefresh))))) {
                setUpdateSilentMode(UPDATE_SILENT_MODE_OFF);
                readSyncState();
            }
            // Re-posts itself every 60 s whether or not a sync started.
            timerHandlerAutoRefresh.postDelayed(this, 60000);
        }
    };

    /**
     * Timer Runner for observing application state timeout events
     */
    private Runnable runnableTimeout = new Runnable() {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();

            // Later thresholds are checked first. On a late tick, earlier pending timeouts fire in
            // order before the later one, each only once, since its field is set to 0.
            if (STATE_TIMEOUT3 > 0 && currentTime - startTime > 18000) {
                // fire pending earlier timeouts first
                if (STATE_TIMEOUT1 != 0) {
                    stateChange(STATE_TIMEOUT1);
                    STATE_TIMEOUT1 = 0;
                }
                if (STATE_TIMEOUT2 != 0) {
                    stateChange(STATE_TIMEOUT2);
                    STATE_TIMEOUT2 = 0;
                }

                stateChange(STATE_TIMEOUT3);
                // There is no re-post after TIMEOUT3, so the timer stops here.
                STATE_TIMEOUT3 = 0;
            } else if (STATE_TIMEOUT2 > 0 && currentTime - startTime > 12000) {
                // fire pending earlier timeout first
                if (STATE_TIMEOUT1 != 0) {
                    stateChange(STATE_TIMEOUT1);
                    STATE_TIMEOUT1 = 0;
                }

                stateChange(STATE_TIMEOUT2);
                STATE_TIMEOUT2 = 0;
                timerHandler.postDelayed(this, 1000L);
            } else if (STATE_TIMEOUT1 > 0 && currentTime - startTime > 2000) {
                stateChange(STATE_TIMEOUT1);
                STATE_TIMEOUT1 = 0;
                timerHandler.postDelayed(this, 1000L);
            } else {
                // Nothing is due yet, or all timeouts are disarmed: check again in 1 s.
                timerHandler.postDelayed(this, 1000L);
            }
        }
    };
}
