/*
 * Bridges the web page shown in the app's WebView to native Android features such as dialogs,
 * preferences, file access, server calls, notifications, location and push settings. A bridge
 * message is a JSON object with a command name, a params object and usually the name of a
 * JavaScript callback. dispatch reads those fields and calls the matching method; for queries it
 * passes the result to callback, which runs the named function in the WebView with a one-field
 * JSON string. Most lasting state lives in the WebViewActivity and in the AppdialogApplication
 * taken from it: sync state, server info, the FCM token and network access. File commands resolve
 * names against the app's file, sync or data folder and pass the result through isWithin before
 * touching disk.
 */
package com.synoza.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.work.Data;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.BuildConfig;
import com.synoza.appdialog.R;
import com.synoza.appdialog.ResetActivity;
import com.synoza.appdialog.SplashScreenActivity;
import com.synoza.appdialog.SyncFileTask;
import com.synoza.appdialog.WebViewActivity;
import com.synoza.appdialog.fcm.FcmRegisterManager;
import com.synoza.appdialog.iab.IaBActivity;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits from Activity, which supplies the runOnUiThread used in getLocationData. The object is
 * built directly with its constructor, and all visible UI work goes through webViewActivity and
 * appdialogApplication.
 */
public class WebViewJavaScriptInterface extends Activity {

    /**
     * Uses the runtime class name, so a subclass logs under its own name rather than this class's.
     */
    private final String LOG_TAG = this.getClass().getName();

    private final WebViewActivity webViewActivity;
    private final Resources res;
    private final AppdialogApplication appdialogApplication;
    private String fileChooserCallback;
    private String fileChooserMode;

    /**
     * The Resources are used only for toast texts. The cast means the activity must run inside an
     * AppdialogApplication, or construction fails with a ClassCastException.
     */
    public WebViewJavaScriptInterface(WebViewActivity webViewActivity, Resources res) {
        this.webViewActivity = webViewActivity;
        this.res = res;
        this.appdialogApplication = (AppdialogApplication) webViewActivity.getApplication();
    }

    /**
     * Routes one bridge message: a "command" key picks a native action, and otherwise a "callback"
     * key carries a page's answer to an earlier native request. Required fields are read with
     * getString or getJSONObject, which throw JSONException when absent; the catch at the end then
     * aborts the rest of that case without calling back. Optional fields go through
     * getNullableJSONString and become null. Several cases read the callback only after the
     * action, so an action such as deleteSyncFile still runs when the callback field is missing.
     */
    @JavascriptInterface
    public void dispatch(JSONObject message) {
        try {
            // A message carrying both keys is treated as a command; its "callback" field then only
            // names the function to answer.
            if (message.has("command")) {
                Log.d("MessageDelegate", "Found command: " + message.get("command"));
                switch (message.getString("command")) {
                    case "alert":
                        alert(message.getJSONObject("params").getString("text"),
                                getNullableJSONString(message.getJSONObject("params"), "type"));
                        break;
                    case "callServer":
                        callServer(message.getJSONObject("params").getString("params"),
                                getNullableJSONString(message, "callback"));
                        break;
                    case "callServerExternal":
                        callServerExternal(
                                getNullableJSONString(message.getJSONObject("params"), "url"),
                                message.getJSONObject("params").getString("params"),
                                getNullableJSONString(message, "callback"));
                        break;
                    case "callServerMultipart":
                        callServerMultipart(message.getJSONObject("params").getString("params"),
                                message.getJSONObject("params").getJSONArray("files"),
                                getNullableJSONString(message, "callback"));
                        break;
                    case "callServerQueued":
                        callServerQueued(message.getJSONObject("params").getString("params"),
                                getNullableJSONString(message, "callback"));
                        break;
                    case "cancelLazyLoad":
                        cancelLazyLoad();
                        break;
                    case "clearAllValues":
                        clearAllValues();
                        // A null name makes callback run the function with no arguments, as a bare
                        // completion signal.
                        callback(getNullableJSONString(message, "callback"), null, null,
                                "clearAllValues");
                        break;
                    case "checkNotificationPermission":
                        // Booleans cross the bridge as "Y" or "N" strings, matching the other
                        // yes/no queries.
                        callback(getNullableJSONString(message, "callback"), "permission",
                                checkNotificationPermission() ? "Y" : "N",
                                "checkPermission");
                        break;
                    case "close":
                        close();
                        break;
                    case "confirm":
                        confirm(message.getJSONObject("params").getString("message"),
                                getNullableJSONString(message.getJSONObject("params"), "title"),
                                message.getString("callback"));
                        break;
                    case "connectWebSocket":
                        connectWebSocket(message.getJSONObject("params").getString("domain"));
                        break;
                    case "crashlog":
                        // The two fields are joined into one report, e.g. type "js" and message
                        // "boom" give "js failure:\nboom".
                        appdialogApplication.crashHandler.sendError(
                                message.getJSONObject("params").getString("type") + " failure:\n"
                                        + message.getJSONObject("params").getString("message"));
                        break;
                    case "delegateFile":
                        delegateFile(message.getJSONObject("params").getString("url"),
                                getNullableJSONString(message.getJSONObject("params"), "mode"));
                        break;
                    case "deleteNotification":
                        deleteNotification(message.getJSONObject("params").getString("id"));
                        break;
                    case "deleteSyncFile":
                        deleteSyncFile(message.getJSONObject("params").getString("filename"));
                        // The page always gets {"fileExists":""} back, whatever deleteSyncFile
                        // did.
                        callback(message.getString("callback"), "fileExists", "", "deleteSyncFile");
                        break;
                    case "deleteSyncFolder":
                        deleteSyncFolder();
                        callback(message.getString("callback"), null, null, "deleteSyncFolder");
                        break;
                    case "fileExists":
                        // fileExists resolves the name against the sync folder, not the file
                        // folder.
                        callback(message.getString("callback"), "fileExists",
                                fileExists(message.getJSONObject("params").getString("url"))
                                        ? "Y" : "N",
                                "fileExists");
                        break;
                    case "getAppState":
                        callback(message.getString("callback"), "appState", getAppState(),
                                "getAppState");
                        break;
                    case "getContainerVersion":
                        callback(message.getString("callback"), "containerVersion",
                                getContainerVersion(),
                                "getContainerVersion");
                        break;
                    case "getFilesList":
                        callback(message.getString("callback"), "filesList", getFilesList(),
                                "getFilesList");
                        break;
                    case "getHTML":
                        callback(message.getString("callback"), "value",
                                getHTML(message.getJSONObject("params").getString("page")),
                                "getHTML");
                        break;
                    case "getLastNonce":
                        callback(message.getString("callback"), "lastNonce", getLastNonce(),
                                "getLastNonce");
                        break;
                    case "getOTP":
                        callback(message.getString("callback"), "OTP", getOTP(), "getOTP");
                        break;
                    case "getIsAbleToLocate":
                        // The answer does not come back here; webViewActivity gets the callback
                        // name and reports the permission result itself.
                        getIsAbleToLocate(message.getString("callback"));
                        break;
                    case "getLastSyncDate":
                        callback(message.getString("callback"), "lastSyncDate", getLastSyncDate(),
                                "getLastSyncDate");
                        break;
                    case "getLocationData":
                        getLocationData(message.getString("callback"));
                        break;
                    case "getSyncFolderSize":
                        // The byte count is sent as a decimal string because callback only takes
                        // string values.
                        callback(message.getString("callback"), "syncFolderSize",
                                Long.toString(getSyncFolderSize()), "getSyncFolderSize");
                        break;
                    case "getPushState":
                        callback(message.getString("callback"), "pushState", getPushState(),
                                "getPushState");
                        break;
                    case "getUser":
                        callback(message.getString("callback"), "user", getServerUser(), "getUser");
                        break;
                    case "getUuid":
                        callback(message.getString("callback"), "uuid", getUuid(), "getUuid");
                        break;
                    case "getValue":
                        callback(message.getString("callback"), "value",
                                getValue(message.getJSONObject("params").getString("key")),
                                "getValue");
                        break;
                    case "isOnline":
                        callback(message.getString("callback"), "isOnline", isOnline() ? "Y" : "N",
                                "isOnline");
                        break;
                    case "isAppInstalled":
                        callback(message.getString("callback"), "isAppInstalled",
                                isAppInstalled(message.getJSONObject("params")
                                        .getString("packageName")) ? "Y" : "N",
                                "isAppInstalled");
                        break;
                    case "openVideoMeeting":
                        // Every meeting field is required; a missing startAudioOnly or token
                        // aborts the command through the JSONException handler.
                        launchVideoMeet(message.getJSONObject("params").getString("serverURL"),
                                message.getJSONObject("params").getString("room"),
                                message.getJSONObject("params").getString("userName"),
                                message.getJSONObject("params").getBoolean("startAudioOnly"),
                                message.getJSONObject("params").getString("token"));
                        break;
                    case "loadPage":
                        webViewActivity
                                .loadPage(message.getJSONObject("params").getString("url"));
                        break;
                    case "moveFile":
                        // All four path parts are required. moveFile may refuse and return early,
                        // but the callback below still runs, so the page cannot tell a refused
                        // move from a done one.
                        moveFile(message.getJSONObject("params").getString("fromPath"),
                                message.getJSONObject("params").getString("fromFileName"),
                                message.getJSONObject("params").getString("toPath"),
                                message.getJSONObject("params").getString("toFileName"));
                        callback(message.getString("callback"), null, null, "moveFile");
                        break;
                    case "removeNotification":
                        // Takes an int id for notify-style notifications, unlike
                        // deleteNotification, which takes the string id of a scheduled reminder.
                        removeNotification(message.getJSONObject("params").getInt("id"));
                        break;
                    case "onload":
                        webViewActivity.onload();
                        break;
                    case "requestReview":
                        requestReview();
                        break;
                    case "requestNotificationPermission":
                        requestNotificationPermission(
                                getNullableJSONString(message, "callback"));
                        break;
                    case "requestToken":
                        requestToken();
                        break;
                    case "reset":
                        reset();
                        break;
                    case "resumeLazyLoad":
                        resumeLazyLoad();
                        break;
                    case "scheduleNotification":
                        // Only id, title and body are required; a missing datetime reaches
                        // scheduleNotification as null and nothing is scheduled.
                        scheduleNotification(message.getJSONObject("params").getString("id"),
                                message.getJSONObject("params").getString("title"),
                                message.getJSONObject("params").getString("body"),
                                getNullableJSONString(message.getJSONObject("params"),
                                        "landingPage"),
                                getNullableJSONString(message.getJSONObject("params"),
                                        "datetime"),
                                getNullableJSONString(message.getJSONObject("params"),
                                        "frequency"));
                        break;
                    case "setCurrentPage":
                        setCurrentPage(message.getJSONObject("params").getString("page"));
                        break;
                    case "setLang":
                        setLang(message.getJSONObject("params").getString("lang"));
                        break;
                    case "setValue":
                        setValue(message.getJSONObject("params").getString("key"),
                                getNullableJSONString(message.getJSONObject("params"), "value"));
                        break;
                    case "shareText":
                        shareText(message.getJSONObject("params").getString("text"),
                                message.getJSONObject("params").getString("subject"));
                        break;
                    case "showAppSettings":
                        showAppSettings();
                        break;
                    case "showFileChooser":
                        // maxFiles is checked with getNullableJSONString first so an absent value
                        // becomes null rather than an exception; getInt then also accepts a
                        // numeric string, so "3" and 3 both give 3.
                        showFileChooser(message.getString("callback"),
                                getNullableJSONString(message.getJSONObject("params"), "mode"),
                                getNullableJSONString(message.getJSONObject("params"),
                                        "resizeTo"),
                                getNullableJSONString(message.getJSONObject("params"), "maxFiles") == null
                                        ? null
                                        : message.getJSONObject("params").getInt("maxFiles"));
                        break;
                    case "showImage":
                        showImage(message.getJSONObject("params").getString("image"));
                        break;
                    case "showNotification":
                        showNotification(message.getJSONObject("params").getInt("id"),
                                message.getJSONObject("params").getBoolean("sticky"),
                                message.getJSONObject("params").getString("title"),
                                message.getJSONObject("params").getString("text"),
                                getNullableJSONString(message.getJSONObject("params"), "landingPage"),
                                message.getJSONObject("params").getInt("timeoutMs"),
                                message.getJSONObject("params").getString("channelId"),
                                message.getJSONObject("params").getString("channelName"),
                                getNullableJSONString(message.getJSONObject("params"), "channelDescription"));
                        break;
                    case "showToast":
                        showToast(message.getJSONObject("params").getString("text"));
                        break;
                    case "syncFile":
                        String syncFileCallback = message.getString("callback");
                        // SyncFileTask expects a callable expression, so a bare name is completed:
                        // "done" becomes "done()", while "done()" stays as it is.
                        if (syncFileCallback != null && !syncFileCallback.endsWith("()")) {
                            syncFileCallback = syncFileCallback + "()";
                        }
                        syncFile(message.getJSONObject("params").getString("url"), syncFileCallback,
                                message.getJSONObject("params").getString("filename"));
                        break;
                    case "syncFileAuth":
                        String callback = message.getString("callback");
                        // Same completion as for syncFile; the name must be a function the page
                        // can call with no arguments.
                        if (callback != null && !callback.endsWith("()")) {
                            callback = callback + "()";
                        }
                        syncFileAuth(message.getJSONObject("params").getString("url"), callback,
                                message.getJSONObject("params").getString("filename"));
                        break;
                    case "update":
                        // The params field "value" becomes the mode of update(String, String),
                        // e.g. "silent", "background" or "apply".
                        update(getNullableJSONString(message.getJSONObject("params"), "landingPage"),
                                getNullableJSONString(message.getJSONObject("params"), "value"));
                        break;
                    case "vibrate":
                        // The duration is passed as an int straight to webViewActivity.vibrate.
                        webViewActivity.vibrate(message.getJSONObject("params").getInt("duration"));
                        break;
                    default:
                        // An unknown command is only logged; no callback is run, so a page waiting
                        // for one gets no answer.
                        Log.w("MessageDelegate", "Command not found: " + message.get("command"));
                }
            } else if (message.has("callback")) {
                Log.d("MessageDelegate", "Found command: " + message.get("callback"));
                switch (message.getString("callback")) {
                    case "gotCurrentPageType":
                        // The page type is stored first so that the back handling triggered next
                        // can act on it.
                        webViewActivity.setCurrentPageType(message.getString("value"));
                        webViewActivity.backPressed();
                        break;
                    default:
                        Log.w("MessageDelegate", "Callback not found: " + message.get("callback"));
                }
            } else {
                Log.w(LOG_TAG, "Got bridge message without command or callback");
            }
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "Invalid JSON", ex);
        }
    }

    /**
     * Builds a JavaScript call and runs it in the WebView. For callback "onDone", name "uuid" and
     * value "abc" the script is onDone(JSON.stringify({"uuid":"abc"})), so the page function
     * receives a string it must parse itself. With a null name the script is just onDone(). A null
     * value makes JSONObject.put drop the key, so the function gets "{}". The caller argument is
     * used only to name the requester in the warning logged when no callback was given.
     */
    public void callback(String callback, String name, String value, String caller) {
        if (callback != null && !callback.equals("")) {
            try {
                if (name == null) {
                    // The callback name is inserted as raw script text, so it must be a valid
                    // JavaScript function expression.
                    webViewActivity.evaluateJavascript(callback + "()", null);
                } else {
                    JSONObject retJSON = new JSONObject();
                    retJSON.put(name, value);
                    webViewActivity.evaluateJavascript(
                            callback + "(JSON.stringify(" + retJSON.toString() + "))", null);
                }
            } catch (JSONException ex) {
                Log.e(LOG_TAG, "Invalid JSON when applying callback", ex);
            }
        } else {
            Log.w(LOG_TAG, "No callback provided to " + caller);
        }
    }

    @JavascriptInterface
    public String getHTML(String fileName) {
        try {
            File fileFolder = appdialogApplication.getOperationFileHelper().getFileFolder();
            // Resolving first lets isWithin catch names such as "../prefs.xml" that would climb
            // out of the folder.
            if (!isWithin(fileFolder, new File(fileFolder, fileName))) {
                Log.e(LOG_TAG, "Could not get file " + fileName + ": outside of file folder");
                return null;
            }
            // The file is read by the same folder plus "/" plus name path that the check above
            // resolved.
            return OperationFileHelper
                    .getStringFromFile(
                            appdialogApplication.getOperationFileHelper().getFileFolder() + "/"
                                    + fileName);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Could not get file " + fileName + ": " + ex.getLocalizedMessage());
            return null;
        }
    }

    @JavascriptInterface
    public void update() {
        appdialogApplication.setUpdateSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_OFF);
        update(null, false);
    }

    @JavascriptInterface
    public void update(String landingPage) {
        appdialogApplication.setUpdateSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_OFF);
        update(landingPage, false);
    }

    @JavascriptInterface
    public void update(String landingPage, boolean silent) {
        if (silent) {
            update(landingPage, "silent");
        } else {
            update(landingPage, "");
        }
    }

    @JavascriptInterface
    public void update(String landingPage, String mode) {
        if (mode != null && (mode.equals("silent") || mode.equals("background"))) {
            if (mode.equals("background")) {
                appdialogApplication.setUpdateSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_BACKGROUND);
            } else {
                appdialogApplication.setUpdateSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_NOPROMPTS);
            }
            // A state other than 0 means another process is running; instead of starting a second
            // one, needsSync is set so the check is retried later.
            if (appdialogApplication.getApplicationState() != 0) {
                appdialogApplication.setNeedsSync(true);
                Log.i(LOG_TAG,
                        "Cannot check for update because other process is running" + " - will try later...");
            } else {
                // The string "null" counts as no landing page, since a JavaScript null can arrive
                // as that text.
                if (landingPage != null && !landingPage.equals("null")) {
                    appdialogApplication.setLandingPage(landingPage);
                }
                // readSyncState is what actually starts the sync check in this class; this path
                // and the dialog's Yes button both end here.
                appdialogApplication.readSyncState();
            }
        } else {
            if (mode != null && mode.equals("apply")) {
                appdialogApplication.setUpdateSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_NOPROMPTS);
            } else {
                appdialogApplication.setUpdateSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_OFF);
            }
            // The dialog is shown only when a network is available; offline, the user gets a toast
            // and nothing else happens.
            boolean isOnline = NetWorkManager.isNetworkAvailable(webViewActivity);
            if (isOnline) {
                showVersioncheckDialog(landingPage);
            } else {
                Toast.makeText(webViewActivity, res.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @JavascriptInterface
    public void reset() {
        showResetDialog();
    }

    @JavascriptInterface
    public void setCurrentPage(String page) {
        webViewActivity.setCurrentPage(page);
    }

    /**
     * Shows the push settings dialog when online, otherwise only a no-internet toast.
     */
    @JavascriptInterface
    public void gcmsetting() {
        boolean isOnline = NetWorkManager.isNetworkAvailable(webViewActivity);
        if (isOnline) {
            showGCMSettingDialog();
        } else {
            Toast.makeText(webViewActivity, res.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the user to confirm a download-and-update. It refuses with a toast while the
     * application state is not 0, the same busy test that update uses. Yes stores the landing page
     * and calls readSyncState; Later only closes the dialog.
     */
    public void showVersioncheckDialog(final String landingPage) {
        if (appdialogApplication.getApplicationState() != 0) {
            Toast.makeText(webViewActivity, res.getString(R.string.sync_in_progress),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                webViewActivity, R.style.myAlertDialogStyle);
        builder.setTitle(R.string.versioncheck_dialog_title);
        builder.setMessage(R.string.versioncheck_dialog_info);
        LayoutInflater inflater = LayoutInflater.from(webViewActivity);
        // The progress layout is inflated into the dialog body alongside the message.
        View v = inflater.inflate(R.layout.softupdate_progress, null);
        builder.setView(v);
        builder.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Log.i(LOG_TAG, "download zip file and update");
                try {
                    if (landingPage != null && !landingPage.equals("null")) {
                        appdialogApplication.setLandingPage(landingPage);
                    }
                    // Errors from starting the sync are logged and close the dialog; otherwise the
                    // dialog stays on screen while the update runs.
                    appdialogApplication.readSyncState();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(LOG_TAG, e.getMessage());
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.later_btn, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * Confirms a reset; Yes starts ResetActivity, which does the reset itself, and Later closes
     * the dialog.
     */
    public void showResetDialog() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                webViewActivity, R.style.myAlertDialogStyle);
        builder.setTitle(R.string.reset_menuitem);
        builder.setMessage(R.string.reset);

        builder.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Log.i(LOG_TAG, "Resetting app...");
                try {
                    Intent resetIntent = new Intent(webViewActivity, ResetActivity.class);
                    webViewActivity.startActivity(resetIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton(R.string.later_btn, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * Shows the push-message switch in a CustomDialog that can be closed by touching outside it.
     */
    public void showGCMSettingDialog() {
        final CustomDialog dialog = new CustomDialog(webViewActivity);
        View mView = LayoutInflater.from(webViewActivity)
                .inflate(R.layout.demo_gcm_setting, null);
        dialog.setContentView(mView);
        dialog.setCanceledOnTouchOutside(true);
        Switch gcmswitch = (Switch) mView.findViewById(R.id.gcm_msg_on);
        // The switch starts from isActiveRegID, which always returns true, so it always opens
        // checked.
        if (isActiveRegID()) {
            gcmswitch.setChecked(true);
        } else {
            gcmswitch.setChecked(false);
        }
        // Toggling logs the new state and shows a short toast; active and deactive are separate
        // bridge methods.
        gcmswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.v("Switch State=", "" + isChecked);
                if (isChecked) {
                    Toast.makeText(webViewActivity, "on", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(webViewActivity, "ff", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    @JavascriptInterface
    public String getProdID() {
        return "YOUR_FCM_SENDER_ID";
    }

    @JavascriptInterface
    public String getAppID() {
        // Read from the server info the application has loaded, not from info.xml on each call.
        return appdialogApplication.getServerXMLInfo().getAppId();
    }

    @JavascriptInterface
    public boolean isActiveRegID() {
        return true;
    }

    @JavascriptInterface
    public long getSyncFolderSize() {
        // The size comes from OperationFileHelper.folderSize over the sync folder; dispatch sends
        // it as a string.
        return OperationFileHelper
                .folderSize(appdialogApplication.getOperationFileHelper().getSyncFolder());
    }

    @JavascriptInterface
    public String getPushState() {
        String uuid = appdialogApplication.getServerXMLInfo().getUuid();
        String registerId = appdialogApplication.getTokenFCM();
        String activeState;
        boolean isOnline = NetWorkManager.isNetworkAvailable(webViewActivity);
        if (isOnline) {
            if (registerId != null) {
                activeState = FcmRegisterManager.getActiveState(webViewActivity, uuid, registerId);
                // Only an explicit "N" stores the flag as off; a null or any other reply stores it
                // as on.
                if (activeState != null && activeState.equals("N")) {
                    FcmRegisterManager.setFcmState(webViewActivity, false);
                } else {
                    FcmRegisterManager.setFcmState(webViewActivity, true);
                }
            } else {
                activeState = null;
                Toast.makeText(webViewActivity, res.getString(R.string.fcm_not_available),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            activeState = FcmRegisterManager.getFcmState(webViewActivity) ? "Y" : "N";
        }
        return activeState;
    }

    @JavascriptInterface
    public int active() {
        boolean isOnline = NetWorkManager.isNetworkAvailable(webViewActivity);
        if (isOnline) {
            String uuid = appdialogApplication.getServerXMLInfo().getUuid();
            String registerId = appdialogApplication.getTokenFCM();
            String response;

            if (registerId != null) {
                response = FcmRegisterManager
                        .setActiveState(true, webViewActivity, uuid, registerId);
                if (response != null && response.equals("success")) {
                    Log.d(LOG_TAG, "active response is success");
                    Toast.makeText(webViewActivity, res.getString(R.string.gcm_message_active),
                            Toast.LENGTH_SHORT).show();
                    return 1;
                } else {
                    Log.d(LOG_TAG, "active response is not success");
                    return 0;
                }
            } else {
                Toast.makeText(webViewActivity, res.getString(R.string.fcm_not_available),
                        Toast.LENGTH_SHORT).show();
                return 2;
            }
        } else {
            Toast.makeText(webViewActivity, res.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT).show();
            return 2;
        }
    }

    @JavascriptInterface
    public int deactive() {
        boolean isOnline = NetWorkManager.isNetworkAvailable(webViewActivity);
        if (isOnline) {
            String uuid = appdialogApplication.getServerXMLInfo().getUuid();
            String registerId = appdialogApplication.getTokenFCM();
            String response;
            if (registerId != null) {
                response = FcmRegisterManager
                        .setActiveState(false, webViewActivity, uuid, registerId);

                if (response != null && response.equals("success")) {
                    Log.d(LOG_TAG, "deactive response is success");
                    Toast.makeText(webViewActivity, res.getString(R.string.gcm_message_deactive),
                            Toast.LENGTH_SHORT).show();
                    return 1;
                } else {
                    Log.d(LOG_TAG, "deactive response is not success");
                    return 0;
                }
            } else {
                Toast.makeText(webViewActivity, res.getString(R.string.fcm_not_available),
                        Toast.LENGTH_SHORT).show();
                return 2;
            }
        } else {
            Toast.makeText(webViewActivity, res.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT).show();
            return 2;
        }
    }

    @JavascriptInterface
    public boolean getBuildMode() {
        return BuildConfig.DEBUG;
    }

    @JavascriptInterface
    public void config() {
        showDemoSettingDialog();
    }

    /**
     * Lets the user change the app id stored in the local info.xml. The field is filled from the
     * current local version info. Saving a non-empty id writes it into the "app" element, sets
     * "full" and "date" to "0", then reloads the server info and runs readSyncState so the check
     * uses the new id.
     */
    public void showDemoSettingDialog() {
        final File fileFolder = appdialogApplication.getOperationFileHelper().getFileFolder();
        final CustomDialog dialog = new CustomDialog(webViewActivity);
        View mView = LayoutInflater.from(webViewActivity)
                .inflate(R.layout.demo_setting_dialog, null);
        dialog.setCustomDialog(mView, R.id.demosaveButton, R.id.democancelButton,
                R.id.setting_title);
        ServerXMLInfo serverXmlInfo = new ServerXMLInfo();
        ServerXMLInfo versionInfo = serverXmlInfo
                .getLocalVersionInfo(webViewActivity, fileFolder, null);
        final EditText appid = (EditText) mView.findViewById(R.id.demo_setting_appid);
        appid.setText(versionInfo.getAppId());
        // Outside touches do not close this dialog, so a half-typed id is not lost by accident.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnPositiveListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String app_id = appid.getText().toString();
                // An empty field skips all file work; the dialog just closes below.
                if (!app_id.equals("")) {
                    Log.d(LOG_TAG, "edit text : " + app_id);

                    File localversionfile = new File(fileFolder, "info.xml");
                    File localinfofile = new File(fileFolder, "info.xml");
                    int returnCode = OperationFileHelper.updateXMLFile(localversionfile,
                            "app", app_id);

                    // Only a return code of 1 from the "app" update goes on to reset the other
                    // fields and reload.
                    if (returnCode == 1) {
                        int resetlfsync = OperationFileHelper.updateXMLFile(localinfofile,
                                "full", "0");
                        OperationFileHelper.updateXMLFile(localinfofile,
                                "date",
                                "0");

                        // The success toast and reload depend on the "full" update returning
                        // nonzero; the "date" update's result is not checked.
                        if (resetlfsync != 0) {
                            Toast.makeText(webViewActivity, R.string.demo_setting_appid_changed,
                                    Toast.LENGTH_LONG).show();

                            try {
                                // the check asks for the app id now in info.xml
                                appdialogApplication.readServerXMLInfo();
                                appdialogApplication.readSyncState();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(LOG_TAG, e.getMessage());
                                dialog.dismiss();
                            }

                        } else {
                            Toast.makeText(webViewActivity, R.string.demo_setting_appid_nochanged,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(webViewActivity, R.string.demo_setting_appid_nochanged, Toast.LENGTH_LONG)
                                .show();
                    }

                }
                // Closes the dialog after every save attempt, whatever the outcome.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @JavascriptInterface
    public void setting() {
        showGCMSettingDialog();
    }

    @JavascriptInterface
    public void showNoInternetText() {
        Toast.makeText(webViewActivity, R.string.no_internet, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public boolean isOnline() {
        // Answers from NetWorkManager.isNetworkAvailable; dispatch turns it into "Y" or "N".
        return NetWorkManager.isNetworkAvailable(webViewActivity);
    }

    @JavascriptInterface
    public void setLang(String data) {
        LocaleManager.saveLang(webViewActivity, data);
        if (null != appdialogApplication) {
            appdialogApplication.setLocale();
        }
    }

    @JavascriptInterface
    public void setValue(String key, String value) {
        final String putValue = value != null && value.equals("null") ? null : value;
        SharedPreferences sharedPreferences = Config.getActivityPreferences(webViewActivity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("cli_" + key, putValue);
        editor.apply();
    }

    @JavascriptInterface
    public String getValue(String key) {
        SharedPreferences sharedPreferences = Config.getActivityPreferences(webViewActivity);
        return sharedPreferences.getString("cli_" + key, "");
    }

    @JavascriptInterface
    public void clearAllValues() {
        final SharedPreferences sharedPreferences = Config.getActivityPreferences(webViewActivity);
        final Map<String, ?> keys = sharedPreferences.getAll();
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if (null != entry.getKey() && entry.getKey().startsWith("cli_")) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    @JavascriptInterface
    public void syncFile(String url, String callback, String filename) {
        SyncFileTask task = new SyncFileTask(webViewActivity, url, callback, filename);
        task.execute();
    }

    @JavascriptInterface
    public void syncFileAuth(String url, String callback, String filename) {
        SyncFileTask task = new SyncFileTask(webViewActivity, url, callback, filename, true);
        task.execute();
    }

    @JavascriptInterface
    public void deleteSyncFile(String filename) {
        File syncFolder = appdialogApplication.getOperationFileHelper().getSyncFolder();
        if (!isWithin(syncFolder, new File(syncFolder, filename))) {
            Log.w(LOG_TAG, "Not deleting file outside of sync folder: " + filename);
            return;
        }
        appdialogApplication.getOperationFileHelper().deleteSyncFile(filename);
    }

    @JavascriptInterface
    public void deleteSyncFolder() {
        appdialogApplication.getOperationFileHelper().clearSyncFolder();
    }

    @JavascriptInterface
    public boolean fileExists(String url) {
        boolean fileExists = false;
        String path = appdialogApplication.getOperationFileHelper().getSyncFolder()
                .getAbsolutePath();
        File file = new File(path, url);
        if (isWithin(new File(path), file) && file.exists()) {
            fileExists = true;
        }
        return fileExists;
    }

    @JavascriptInterface
    public void showToast(String text) {
        appdialogApplication.showToast(text);
    }

    @JavascriptInterface
    public void callServer(String params, String callback) {
        if (callback != null && callback.equals("null")) {
            callback = null;
        }
        boolean isOnline = NetWorkManager.isNetworkAvailable(webViewActivity);
        if (isOnline) {
            appdialogApplication.callServer(params, callback);
        }
    }

    @JavascriptInterface
    public void callServerQueued(String params, String callback) {
        if (callback != null && callback.equals("null")) {
            callback = null;
        }
        boolean isOnline = NetWorkManager.isNetworkAvailable(webViewActivity);
        if (isOnline) {
            appdialogApplication.callServerQueued(params, callback);
        }
    }

    @JavascriptInterface
    public void callServerMultipart(String params, JSONArray files, String callback) {
        if (callback != null && callback.equals("null")) {
            callback = null;
        }
        boolean isOnline = NetWorkManager.isNetworkAvailable(webViewActivity);
        if (isOnline) {
            String[] filesArray = new String[files.length()];
            for (int i = 0; i < filesArray.length; i++) {
                filesArray[i] = files.optString(i);
            }
            appdialogApplication.callServerMultipart(params, filesArray, callback);
        }
    }

    @JavascriptInterface
    public void callServerExternal(String url, String params, String callback) {
        if (callback != null && callback.equals("null")) {
            callback = null;
        }
        boolean isOnline = NetWorkManager.isNetworkAvailable(webViewActivity);
        if (isOnline) {
            appdialogApplication.callServerExternal(url, params, callback);
        }
    }

    @JavascriptInterface
    public void cancelLazyLoad() {
        appdialogApplication.lazyLoadSuspend();
    }

    @JavascriptInterface
    public void resumeLazyLoad() {
        appdialogApplication.lazyLoadResume();
    }

    @JavascriptInterface
    public void shareText(String message, String subject) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
        webViewActivity
                .startActivity(Intent.createChooser(sharingIntent, res.getString(R.string.share_using)));
    }

    @JavascriptInterface
    public void delegateFile(String filename, String mimetype) {
        String pathToFile = appdialogApplication.getOperationFileHelper().getFileFolder()
                .getAbsolutePath();
        String fileName, path;
        File file;

        if (filename.startsWith("sync/")) {
            pathToFile = appdialogApplication.getOperationFileHelper().getSyncFolder()
                    .getAbsolutePath();
            filename = filename.substring(5);
        }
        if (filename.lastIndexOf("/") >= 0) {
            fileName = filename.substring(filename.lastIndexOf("/") + 1);
        } else {
            fileName = filename;
        }
        if (filename.lastIndexOf("/") >= 0) {
            path = filename.substring(0, filename.lastIndexOf("/"));
        } else {
            path = "";
        }
        file = new File(pathToFile + "/" + path, fileName);
        if (!isWithin(new File(pathToFile), file) || !file.exists()) {
            Toast.makeText(webViewActivity, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        // Guesses a MIME type only when the page gave none. The checks test substrings in a fixed
        // order and the first match wins, so "notes.pdf.doc" counts as a PDF. Names matching no
        // entry keep the value that came in.
        if (mimetype == null || mimetype.equals("undefined")) {
            if (fileName.contains(".pdf")) {
                mimetype = "application/pdf";
            } else if (fileName.contains(".doc")) {
                mimetype = "application/msword";
            } else if (fileName.contains(".xls")) {
                mimetype = "application/vnd.ms-excel";
            } else if (fileName.contains(".ppt")) {
                mimetype = "application/vnd.ms-powerpoint";
            } else if (fileName.contains(".mp3")) {
                mimetype = "audio/mpeg";
            } else if (fileName.contains(".jpg") || fileName.contains(".jpeg")) {
                mimetype = "image/jpeg";
            } else if (fileName.contains(".png")) {
                mimetype = "image/png";
            } else if (fileName.contains(".bmp")) {
                mimetype = "image/bmp";
            } else if (fileName.contains(".gif")) {
                mimetype = "image/gif";
            }
        }
        try {
            // The URI authority is the package name plus ".fileprovider", which must match the
            // FileProvider declared for the app, or getUriForFile throws and the error toast is
            // shown.
            Uri fileUri = FileProvider
                    .getUriForFile(webViewActivity, webViewActivity.getPackageName()
                            + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, mimetype);
            // The read grant lets the receiving app open the content URI, which it could not read
            // otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PackageManager packageManager = webViewActivity.getPackageManager();
            // Checking for a handler first avoids the exception startActivity throws when no app
            // can open the type.
            if (intent.resolveActivity(packageManager) != null) {
                webViewActivity.startActivity(intent);
            } else {
                Toast.makeText(webViewActivity, R.string.no_app_for_file, Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) {
            Toast.makeText(webViewActivity, R.string.file_open_error, Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public String getLastSyncDate() {
        return appdialogApplication.getLastSyncDate();
    }

    @JavascriptInterface
    public String getUuid() {
        return appdialogApplication.getServerXMLInfo().getUuid();
    }

    @JavascriptInterface
    public String getServerUser() {
        return appdialogApplication.getServerXMLInfo().getUser();
    }

    @JavascriptInterface
    public String getAppState() {
        boolean isOnline = NetWorkManager.isNetworkAvailable(webViewActivity);
        if (!isOnline) {
            return ("offline");
        }

        int state = appdialogApplication.getApplicationState();
        if (state == 0) {
            return ("fresh");
        } else {
            return ("pending");
        }
    }

    @JavascriptInterface
    public void alert(final String text, String type) {

        try {
            if (type == null || type.equals("null") || type.equals("undefined")) {
                type = LocaleManager.getResourceString(appdialogApplication,
                        R.string.js_title_message);
            } else if (type.equals("WARN")) {
                type = LocaleManager.getResourceString(appdialogApplication,
                        R.string.js_title_warn);
            } else if (type.equals("ERROR")) {
                type = LocaleManager.getResourceString(appdialogApplication,
                        R.string.js_title_error);
            } else if (type.equals("SUCCESS")) {
                type = LocaleManager.getResourceString(appdialogApplication,
                        R.string.js_title_success);
            }

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(webViewActivity,
                    R.style.myAlertDialogStyle);
            mBuilder.setTitle(type)
                    .setMessage(text)
                    .setCancelable(true)
                    .setPositiveButton(webViewActivity.getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

            AlertDialog mDialog = mBuilder.create();
            mDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void confirm(String text, String title, final String callback) {
        appdialogApplication.showConfirmationDialog(text, title, callback);
    }

    @JavascriptInterface
    public void close() {
        // Closes every activity the application tracks, not just the WebView screen.
        appdialogApplication.finishAll();
    }

    @JavascriptInterface
    public void isSMSAllowed(String callback) {
        webViewActivity.isSMSAllowed(callback);
    }

    @JavascriptInterface
    public String sendSMS(String num, String msg) {
        boolean result = this.webViewActivity.sendSMS(num, msg);
        if (result) return "Y";
        return "N";
    }

    @JavascriptInterface
    public void getPhoneNo(String callback) {
        TelephonyManager tMgr = (TelephonyManager) webViewActivity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @JavascriptInterface
    public String getLastNonce() {
        // Returns the nonce currently held by the application.
        return appdialogApplication.getCurrentNonce();
    }

    @JavascriptInterface
    public String getOTP() {
        if (appdialogApplication == null || appdialogApplication.getServerXMLInfo() == null || appdialogApplication.getServerXMLInfo().getOtpKey() == null) {
            return null;
        }
        return String.valueOf(appdialogApplication.getGoogleAuthenticator().getTotpPassword(appdialogApplication.getServerXMLInfo().getOtpKey()));
    }

    @JavascriptInterface
    public void launchPurchase(String skuId) {
        try {

            Intent i = new Intent(webViewActivity, IaBActivity.class);
            i.putExtra("method", "launchPurchase");
            i.putExtra("sku", skuId);
            this.webViewActivity.startActivity(i);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void connectWebSocket(String domain) {
        appdialogApplication.connectWebSocket(domain);
    }

    @JavascriptInterface
    public String getContainerVersion() {
        return "6.6";
    }

    @JavascriptInterface
    public void showFileChooser(String callback, String mode, String resizeTo, Integer maxFiles) {
        Integer resize = resizeTo == null ? null : Integer.parseInt(resizeTo);
        this.webViewActivity.showFileChooser(callback, mode, resize, maxFiles);
    }

    @JavascriptInterface
    public void moveFile(String fromPath, String fromFileName, String toPath, String toFileName) {
        File dataFolder = new File("" + appdialogApplication.getOperationFileHelper().getDataFolder());
        // The check uses the same data folder plus "/" plus fromPath string that the move uses.
        if (!isWithin(dataFolder, new File(dataFolder + "/" + fromPath, fromFileName))) {
            Log.w(LOG_TAG, "Not moving file outside of data folder: " + fromPath + "/" + fromFileName);
            return;
        }
        if (toPath != null && toPath.equals("sync")) {
            File syncFolder = appdialogApplication.getOperationFileHelper().getSyncFolder();
            if (!isWithin(syncFolder, new File(syncFolder, toFileName))) {
                Log.w(LOG_TAG, "Not moving file outside of sync folder: " + toFileName);
                return;
            }
            OperationFileHelper
                    .move(appdialogApplication.getOperationFileHelper().getDataFolder()
                            + "/" + fromPath, fromFileName, appdialogApplication
                            .getOperationFileHelper().getSyncFolder().toString(), toFileName);
        } else {
            File fileFolder = appdialogApplication.getOperationFileHelper().getFileFolder();
            if (!isWithin(fileFolder, new File(fileFolder + "/" + toPath, toFileName))) {
                Log.w(LOG_TAG, "Not moving file outside of file folder: " + toPath + "/" + toFileName);
                return;
            }
            OperationFileHelper
                    .move(appdialogApplication.getOperationFileHelper().getDataFolder()
                            + "/" + fromPath, fromFileName, appdialogApplication
                            .getOperationFileHelper().getFileFolder() + "/" + toPath, toFileName);
        }
    }

    @JavascriptInterface
    public void requestReview() {
        appdialogApplication.requestReview();
    }

    @JavascriptInterface
    public void requestToken() {
        appdialogApplication.sendFCMToken();
    }

    @JavascriptInterface
    public void showImage(String src) {
        appdialogApplication.showImage(src);
    }

    @JavascriptInterface
    public void getIsAbleToLocate(final String callback) {
        webViewActivity.isLocationAllowed(callback);
    }

    @JavascriptInterface
    public void getLocationData(final String callback) {
        final LocationTracker locationTracker = new FallbackLocationTracker(webViewActivity);
        locationTracker.start(new LocationTracker.LocationUpdateListener() {
            @Override
            public void onUpdate(Location oldLoc, long oldTime, Location newLoc, long newTime) {

                double latitude = newLoc.getLatitude();
                double longitude = newLoc.getLongitude();

                // Stopping before the slow geocoder call keeps later fixes from starting more
                // lookups and callbacks.
                locationTracker.stop();

                Geocoder gCoder = new Geocoder(webViewActivity, Locale.getDefault());
                String addressString = "";

                try {
                    // Reverse-geocodes to at most one address; with no result or an IOException,
                    // desc stays the empty string.
                    List<Address> listAddresses = gCoder.getFromLocation(latitude, longitude, 1);
                    if (null != listAddresses && listAddresses.size() > 0) {
                        addressString = listAddresses.get(0).getAddressLine(0);
                    }
                } catch (IOException ex) {
                    Log.w(LOG_TAG, "Geocoder failed with IOException in getLocation: "
                            + ex.getLocalizedMessage());
                }

                final JSONObject retJSON = new JSONObject();
                JSONObject locJSON = new JSONObject();
                try {
                    locJSON.put("longitude", longitude);
                    locJSON.put("latitude", latitude);
                    locJSON.put("desc", addressString);
                    retJSON.put("location", locJSON.toString());
                } catch (JSONException e) {
                    Log.w(LOG_TAG, "JSON Exception in getLocation: " + e.getLocalizedMessage());
                }

                // evaluateJavascript must run on the WebView's UI thread, and this listener may
                // run elsewhere.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            webViewActivity
                                    .evaluateJavascript(callback + "(JSON.stringify(" + retJSON
                                            .toString() + "))", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });
    }

    /**
     * Blocking variant without a callback and not exposed to JavaScript. When GPSTracker can
     * locate, it returns the location JSON string directly, with the same fields as the callback
     * version. Otherwise it opens the settings alert and returns an error object.
     */
    public String getLocationData() {
        GPSTracker gps = new GPSTracker(webViewActivity);

        if (gps.canGetLocation()) {
            double latitude = gps.getLatitude();
            double longitude = gps.getLongitude();

            Geocoder gCoder = new Geocoder(webViewActivity, Locale.getDefault());
            String addressString = "";

            try {
                List<Address> listAddresses = gCoder.getFromLocation(latitude, longitude, 1);
                if (null != listAddresses && listAddresses.size() > 0) {
                    addressString = listAddresses.get(0).getAddressLine(0);
                }
            } catch (IOException ex) {
                Log.w(LOG_TAG, "Geocoder failed with IOException in getLocation: "
                        + ex.getLocalizedMessage());
            }

            JSONObject locJSON = new JSONObject();
            try {
                locJSON.put("longitude", longitude);
                locJSON.put("latitude", latitude);
                locJSON.put("desc", addressString);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "JSON Exception in getLocation: " + e.getLocalizedMessage());
            }

            return locJSON.toString();
        } else {
            gps.showSettingsAlert();
        }

        return "{\"error\":\"Location not available\"}";
    }

    @JavascriptInterface
    public void getRecordingPermission(String callback) {
        webViewActivity.isRecordingAllowed(callback);
    }

    @JavascriptInterface
    public void scheduleNotification(String id, String title, String text, String landingPage,
            String datetime) {
        scheduleNotification(id, title, text, landingPage, datetime, "none");
    }

    @JavascriptInterface
    public void scheduleNotification(String id, String title, String text, String landingPage,
            String datetime, String freq) {
        if (datetime == null) {
            Log.w(LOG_TAG, "Cannot schedule notification without datetime");
            return;
        }
        // Removing the "T" turns "yyyyMMddTHHmm" into 12 digits; "00" seconds are then added so
        // the text always fits the 14-digit pattern. A value that already has seconds is left at
        // 14 digits.
        String currentDateandTime = datetime.replace("T", "");
        if (currentDateandTime.length() == 12) {
            currentDateandTime = currentDateandTime + "00";
        }
        // The parse uses the device's default time zone, so the time is read as local time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date;
        try {
            date = sdf.parse(currentDateandTime);
        } catch (ParseException ex) {
            Log.v("Exception", ex.getLocalizedMessage());
            return;
        }

        // A time already past gives a negative delay; what that means is left to
        // NotificationHandler.
        long initialDelayMS = date.getTime() - System.currentTimeMillis();

        // The int notification id is the string id's hashCode, while the reminder itself is keyed
        // by the string id so deleteNotification can cancel it with the same text.
        Data notificationData = new Data.Builder().putString("title", title)
                .putString("text", text)
                .putString("landingpage", landingPage)
                .putInt("id", id.hashCode())
                .build();

        // Only one-time notifications are scheduled; without a frequency it is one-time
        if (freq == null || freq.equals("none")) {
            NotificationHandler.scheduleReminder(initialDelayMS, notificationData, id);
        }
    }

    @JavascriptInterface
    public void deleteNotification(String id) {
        NotificationHandler.cancelReminder(id);
    }

    @JavascriptInterface
    public void showNotification(int id, boolean sticky, String title, String text,
            String landingPage,
            int timeout, String channelId, String channelName, String channelDescription) {

        if (appdialogApplication != null) {
            // Channels exist only from Android 8.0. The channel is created on every call; creating
            // it again with an existing id changes only things like its name and description, not
            // its importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(channelId, channelName,
                        importance);
                channel.setDescription(channelDescription);
                channel.setSound(null, null);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this

                NotificationManager notificationManager = appdialogApplication
                        .getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }

            // Looks up an optional "noti_icon" mipmap by name; getIdentifier returns 0 when there
            // is none, and the app icon is used instead.
            int dedicatedIcon = appdialogApplication.getResources()
                    .getIdentifier("noti_icon", "mipmap",
                            appdialogApplication.getPackageName());
            int standardIcon = R.mipmap.icon;

            int smallIcon = dedicatedIcon > 0 ? dedicatedIcon : standardIcon;

            Intent intent = new Intent(appdialogApplication, SplashScreenActivity.class);
            // NEW_TASK with CLEAR_TASK makes a tap start a fresh task rooted at the splash screen
            // instead of stacking on screens still open.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            intent.putExtra("landingPage", landingPage);

            // The request code comes from the low 28 bits of the current time, so notifications
            // posted at different moments get separate PendingIntents and FLAG_UPDATE_CURRENT does
            // not overwrite the landing page of an earlier one.
            int uniqueInt = (int) (System.currentTimeMillis() & 0xfffffff);
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(appdialogApplication, uniqueInt, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(appdialogApplication,
                    channelId)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSound(null)
                    .setOngoing(sticky)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setTimeoutAfter(timeout)
                    .setContentIntent(pendingIntent);

            NotificationManagerCompat notificationManager = NotificationManagerCompat
                    .from(appdialogApplication);

            // A SecurityException from notify is ignored, so in that case the call shows nothing
            // and reports nothing.
            try {
                notificationManager.notify(id, builder.build());
            } catch (SecurityException ex) {
            }
        }
    }

    @JavascriptInterface
    public void removeNotification(int id) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat
                .from(appdialogApplication);
        notificationManager.cancel(id);
    }

    @JavascriptInterface
    public void launchBrowser(String url, String title, String toolbarPosition) {
    }

    @JavascriptInterface
    public void launchBrowser(String url, String title) {
    }

    @JavascriptInterface
    public void launchBrowser(String url) {
    }

    @JavascriptInterface
    public boolean checkNotificationPermission() {
        return AppdialogApplication
                .hasPermissions(webViewActivity, Manifest.permission.POST_NOTIFICATIONS);
    }

    @JavascriptInterface
    public void requestNotificationPermission(final String callback) {
        webViewActivity.getPostNotificationsPermissions(callback);
    }

    @JavascriptInterface
    public void showAppSettings() {
        appdialogApplication.showAppSettings();
    }

    @JavascriptInterface
    public void launchVideoMeet(String serverURL, String room, String userName,
            boolean startAudioOnly, String token) {
        appdialogApplication.startVideoMeet(serverURL, room, userName, startAudioOnly,
                token);
    }

    @JavascriptInterface
    public boolean isAppInstalled(String packageName) {
        PackageManager p = appdialogApplication.getPackageManager();
        try {
            return p.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @JavascriptInterface
    public String getFilesList() {
        try {
            JSONArray json = new JSONArray();
            File folder = this.appdialogApplication.getOperationFileHelper().getFileFolder();
            File[] listOfFiles = folder.listFiles();

            for (File file : listOfFiles) {
                if (file.getName() != null && file.getName().startsWith("file_")) {
                    json.put(file.getName());
                }
            }
            return json.toString();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not create filesList " + e.getLocalizedMessage());
            return "{}";
        }
    }

    /**
     * Tells whether target lies inside base or is base itself. Canonical paths resolve ".." and
     * symbolic links before comparing. The separator is appended so that a sibling with a longer
     * name does not match: base "/x/files" accepts "/x/files/a" but not "/x/files2/a". If a path
     * cannot be resolved, the IOException gives false, so it is treated as outside.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the attribute as a string, or null when it is absent or JSON null. getString
     * converts other values, e.g. a number 5 becomes "5". Any other failure is logged and also
     * yields null, so callers need only a null check.
     */
    private String getNullableJSONString(JSONObject jsonObj, String attr) {
        try {
            if (!jsonObj.isNull(attr)) {
                return jsonObj.getString(attr);
            }
        } catch (Exception ex) {
            Log.w(LOG_TAG, "Could not get nullable JSON string: " + ex.getLocalizedMessage());
        }
        return null;
    }

}
