/*
 * Hosts a GeckoView session that shows locally stored HTML pages and connects them to native
 * Android features such as file picking, permissions, SMS, dialogs and vibration. onCreate sets
 * the language, layout, photo-picker launchers and session delegates, then installs a built-in web
 * extension; once that succeeds the session is opened and startUp chooses which page to load.
 * Native code reaches the page only through evaluateJavascript, which posts a JSON message on the
 * extension port kept in mPort, while messages from the page arrive on that port and go to
 * WebViewJavaScriptInterface.dispatch. Features that finish later store a JavaScript callback name
 * in a field and call it from onActivityResult, onRequestPermissionsResult or a dialog button. A
 * new request of the same kind overwrites the stored name, so only one request per kind can be
 * pending.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.synoza.util.BasicGeckoViewPrompt;
import com.synoza.util.Config;
import com.synoza.util.LocaleManager;
import com.synoza.util.NetWorkManager;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.Utility;
import com.synoza.util.WebViewJavaScriptInterface;

import droidninja.filepicker.FilePickerBuilder;
import droidninja.filepicker.models.sort.SortingTypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Request codes given to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult; the values are distinct powers of two, so each result can be
     * told apart. MY_FILEPICKER_PERMISSIONS is also handed to the prompt delegate as its
     * file-picker request code.
     */
    public static final int MY_SMS_PERMISSIONS = 2;
    public static final int MY_LOCATION_PERMISSIONS = 4;
    public static final int MY_RECORDING_PERMISSIONS = 8;
    public static final int MY_FILEPICKER_PERMISSIONS = 16;
    public static final int MY_POST_NOTIFICATIONS_PERMISSIONS = 32;

    final private String LOG_TAG = getClass().getName();

    /**
     * Static, so it is shared by every instance of this activity; onPause sets it false, onResume
     * sets it true, and isActivityVisible reports it.
     */
    private static boolean activityVisible;

    private GeckoView geckoWebView;
    private Context mContext;
    private Resources res;

    /**
     * Static runtime reused by later onCreate calls while it is set; onDestroy shuts it down and
     * nulls it, so the next onCreate obtains a new one through GeckoRuntime.getDefault.
     */
    private static GeckoRuntime sGeckoRuntime;
    private GeckoSession geckoSession;
    /**
     * Name of the page function that receives the file chooser result; onActivityResult builds a
     * call to it with a JSON string argument, and showFileChooser and setFileChooserCallback
     * replace it.
     */
    private String fileChooserCallback;
    /**
     * These callback names are concatenated straight into script text, so each must be a plain
     * JavaScript expression naming a function; a null name ends up as the text null in the script.
     */
    private String isLocationAllowedCallback;
    private String isRecordingAllowedCallback;
    private String pushNotificationPermissionRequestCallback;
    private String isSMSAllowedCallback;
    private String confirmationCallback;
    /**
     * Mode, resize size and maximum count of the last showFileChooser call, kept so the
     * MY_FILEPICKER_PERMISSIONS result can call showFileChooser again with the same arguments;
     * onActivityResult also reads fileChooserResizeTo to decide whether images are scaled.
     */
    private String fileChooserMode;
    private Integer fileChooserResizeTo;
    private Integer fileChooserMaxCount;
    /**
     * Broadcast actions and extra key for the PendingIntents built in sendSMS; the extra carries
     * the index of the message part.
     */
    private static final String ACTION_SMS_SENT = "SMS_SENT";
    private static final String ACTION_SMS_DELIVERED = "SMS_DELIVERED";
    private static final String EXTRA_MESSAGE_PART = "msg_part";
    /**
     * Path or URL of the page most recently loaded; startUp falls back to the start page only
     * while this is still null, so a new intent without a landing page keeps the current page.
     */
    private String currentPage;

    /**
     * Both codes are routed to the same Uri and ClipData branch of onActivityResult; the photo
     * picker launchers pass PHOTOPICKER_REQUEST_CODE_IMAGE themselves, and only that code enables
     * image resizing for content Uris.
     */
    private static final int PHOTOPICKER_REQUEST_CODE_IMAGE = 335;
    private static final int NATIVE_FILEPICKER_REQUEST_CODE_DOC = 334;

    private AppdialogApplication appdialogApplication;

    /**
     * index and indexLang are set in onCreate for showStartPage; newsPage and newsPageLang are
     * filled in by showLandingPage when it has to fall back.
     */
    private File newsPage;
    private File newsPageLang;
    private File index;
    private File indexLang;

    /**
     * Time of the last back press that showed the exit toast; a second press on the index page
     * within 2000 ms of it closes the app.
     */
    private long exitTime = 0;
    /**
     * Page type reported by the page; only the value index makes back presses count toward
     * exiting, any other value navigates back instead.
     */
    private String currentPageType = "index";
    /**
     * Scripts waiting for the next onload; each runs once there and is then cleared, the app
     * script before the page script.
     */
    private String scriptPageInit = null;
    private String scriptAppInit = null;
    private WebViewJavaScriptInterface webViewJavaScriptInterface;
    private boolean isPaused = false;
    /**
     * Counter of pauses made with the screen off, kept only below Android Q; onResume runs its
     * wake-up handling only while it is zero or more.
     */
    private int screenLockStack = 0;

    /**
     * True when the activity was relaunched from recents, in which case the intent extras are old
     * and startUp ignores them.
     */
    private boolean isLaunchedFromHistory = false;
    /**
     * False while a page load is in flight and after onDestroy; onload sets it back to true.
     */
    protected boolean isWebViewReady = false;

    /**
     * Port to the built-in web extension; it is null until the extension connects and again after
     * that port disconnects, and evaluateJavascript drops scripts while it is null.
     */
    private WebExtension.Port mPort;

    public void setFileChooserCallback(String fileChooserCallback) {
        this.fileChooserCallback = fileChooserCallback;
    }

    /**
     * Order matters here: the language is settled before indexLang is built from it, and the
     * result launchers must be registered during onCreate because AndroidX only allows
     * registerForActivityResult before the activity is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        appdialogApplication = (AppdialogApplication) getApplication();
        appdialogApplication.setWebViewActivity(this);
        mContext = this;

        // A language saved under the lang preference wins; an empty or missing preference falls
        // back to the system language.
        String systemLang = Locale.getDefault().getLanguage();
        SharedPreferences localPreferences = Config.getActivityPreferences(mContext);
        String localLang = localPreferences.getString("lang","");
        if (!localLang.equals("")) {
            appdialogApplication.setLang(localLang);
        } else {
            appdialogApplication.setLang(systemLang);
        }

        // When a sync state exists and the server info names a different language, that language
        // replaces the one chosen above and is saved and applied through LocaleManager.
        if (appdialogApplication.getSyncState() != null
            && appdialogApplication.getServerXMLInfo().getLang() != null
            && !appdialogApplication.getServerXMLInfo().getLang().equals(appdialogApplication.getLang()))
        {
            appdialogApplication.setLang(appdialogApplication.getServerXMLInfo().getLang());
            LocaleManager.saveLang(this, appdialogApplication.getLang());
            appdialogApplication.setLocale();
        }

        // A layout failure is logged and thrown again, so the activity still fails to start.
        try {
            setContentView(R.layout.activity_main_view);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreate => setContentView",e);
            throw(e);
        }

        // With the server flag set, the window uses sticky immersive fullscreen with the
        // navigation bar hidden; the layout flags keep content from jumping when the bars show
        // briefly.
        if (appdialogApplication != null && appdialogApplication.getServerXMLInfo() != null && appdialogApplication.getServerXMLInfo().getHideSoftbuttons()) {
            getWindow().getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            android.view.View.SYSTEM_UI_FLAG_FULLSCREEN |
                            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        // The callback gets a null Uri when the picker is closed; the empty intent is still passed
        // as RESULT_OK, onActivityResult then finds neither data nor clip data, and the page
        // callback is not called.
        pickMedia =
                registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                    // Callback is invoked after the user selects a media item or closes the
                    // photo picker.
                    Intent pickMediaIntent = new Intent();
                    if (uri != null) {
                        pickMediaIntent.setData(uri);
                    }
                    onActivityResult(PHOTOPICKER_REQUEST_CODE_IMAGE, Activity.RESULT_OK, pickMediaIntent);
                });
        // Multi-select results are packed into ClipData so onActivityResult can treat them like a
        // multi-select document pick; with three Uris the ClipData holds three items, the first
        // from newUri and the rest appended in order.
        pickMediaMulti5 =
                registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(5), uris -> {
                    // Callback is invoked after the user selects a media item or closes the
                    // photo picker.
                    Intent pickMediaIntent = new Intent();
                    if (!uris.isEmpty()) {
                        ClipData clipData = ClipData.newUri(getContentResolver(), "dummy", uris.get(0));
                        for (int i = 1; i < uris.size(); i++) {
                            clipData.addItem(new ClipData.Item(uris.get(i)));
                        }
                        pickMediaIntent.setClipData(clipData);
                    }
                    onActivityResult(PHOTOPICKER_REQUEST_CODE_IMAGE, Activity.RESULT_OK, pickMediaIntent);
                });
        // Same packing as above with a picker limit of ten items instead of five.
        pickMediaMulti10 =
                registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(10), uris -> {
                    Intent pickMediaIntent = new Intent();
                    if (!uris.isEmpty()) {
                        ClipData clipData = ClipData.newUri(getContentResolver(), "dummy", uris.get(0));
                        for (int i = 1; i < uris.size(); i++) {
                            clipData.addItem(new ClipData.Item(uris.get(i)));
                        }
                        pickMediaIntent.setClipData(clipData);
                    }
                    onActivityResult(PHOTOPICKER_REQUEST_CODE_IMAGE, Activity.RESULT_OK, pickMediaIntent);
                });

        // The language page name is made by replacing .html: with language de, index.html becomes
        // index_de.html in the file folder.
        res = getResources();
        String fileFolder = appdialogApplication.getOperationFileHelper().getFileFolder().getAbsolutePath();
        index = new File(fileFolder,"index.html");
        indexLang = new File(fileFolder,"index.html".replace(".html", "_" + appdialogApplication.getLang() + ".html"));

        // A new session is created only when the layout's view has none.
        geckoWebView = findViewById(R.id.activity_main);
        if (geckoWebView.getSession() == null) {
            geckoSession = new GeckoSession();
        }

        // Receives the JSON messages that the port delegate dispatches from the page.
        webViewJavaScriptInterface = new WebViewJavaScriptInterface(this,res);


        if (sGeckoRuntime == null) {
            sGeckoRuntime = GeckoRuntime.getDefault(this);
        }
        // JavaScript is enabled on both the session and the runtime, as the pages depend on it for
        // every native call.
        geckoSession.getSettings().setAllowJavascript(true);
        geckoSession.getSettings().setUserAgentOverride("Mozilla 5.0 Android appdialog-geckoview-81.0.20200930150533");
        sGeckoRuntime.getSettings().setJavaScriptEnabled(true);

        if ("PROD".equals("DEV")) sGeckoRuntime.getSettings().setRemoteDebuggingEnabled(true);

        // The prompt delegate handles prompts raised by the page and uses
        // MY_FILEPICKER_PERMISSIONS as its file-picker request code.
        BasicGeckoViewPrompt prompt = new BasicGeckoViewPrompt(WebViewActivity.this);
        prompt.filePickerRequestCode = MY_FILEPICKER_PERMISSIONS;
        geckoSession.setPromptDelegate(prompt);

        // After a content process crash or kill, the same session is reopened on the static
        // runtime; no page is reloaded here.
        geckoSession.setContentDelegate(new GeckoSession.ContentDelegate() {
            @Override
            public void onCrash(GeckoSession session) {
                Log.w(LOG_TAG, "Gecko crashed");
                session.open(sGeckoRuntime);
            }
            @Override
            public void onKill(GeckoSession session) {
                Log.w(LOG_TAG, "Gecko was killed");
                session.open(sGeckoRuntime);
            }
        });

        // Decides each load by the first matching URI rule; tel:, sms: and mailto: start a dialer
        // or messaging intent and then still reach the final ALLOW.
        geckoSession.setNavigationDelegate(new GeckoSession.NavigationDelegate() {

            @Override
            public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
                if (request != null && request.uri != null && request.uri.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(request.uri));
                    startActivity(intent);
                } else if (request != null && request.uri != null && request.uri.startsWith("sms:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(request.uri));
                    startActivity(intent);
                } else if (request != null && request.uri != null && request.uri.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(request.uri));
                    startActivity(intent);
                } else if (request != null && request.uri != null && request.uri.contains("://") && !request.uri.startsWith("file://") && !request.uri.contains("load_internal=true")) {
                    Intent i = new Intent("android.intent.action.VIEW");
                    i.setData(Uri.parse(request.uri));
                    startActivity(i);
                    return GeckoResult.fromValue(AllowOrDeny.DENY);
                } else if (request != null && request.uri != null && request.uri.contains("file_")) {
                    File f;
                    try {
                        // toURI decodes percent escapes into the real file name; if the URI is not
                        // valid the raw URL path is used, which keeps any escapes.
                        URL fileUrl = new URL(request.uri);
                        try {
                            f = new File(fileUrl.toURI());
                        } catch (URISyntaxException e) {
                            f = new File(fileUrl.getPath());
                        }
                        if (!f.exists()) {
                            showToast(getResources().getString(R.string.file_not_found),Toast.LENGTH_SHORT);
                            return GeckoResult.fromValue(AllowOrDeny.DENY);
                        }
                    } catch (Exception e) {
                    }
                } else if (request != null && request.uri != null && request.uri.startsWith("file://") && request.uri.contains(".html")) {
                    File f;
                    try {
                        URL fileUrl = new URL(request.uri);
                        try {
                            f = new File(fileUrl.toURI());
                        } catch (URISyntaxException e) {
                            f = new File(fileUrl.getPath());
                        }
                        if (!f.exists()) {
                            showToast(getResources().getString(R.string.page_not_found),Toast.LENGTH_SHORT);
                            return GeckoResult.fromValue(AllowOrDeny.DENY);
                        }
                    } catch (Exception e) {
                    }
                }

                // Every request that no rule above denied is allowed, including the tel:, sms: and
                // mailto: ones.
                return GeckoResult.fromValue(AllowOrDeny.ALLOW);
            }
        });



        // Messages from the extension arrive here; only JSONObject messages are dispatched to the
        // JavaScript interface, anything else is just logged.
        final WebExtension.PortDelegate portDelegate = new WebExtension.PortDelegate() {
            public WebExtension.Port port = null;
            @Override
            public void onPortMessage(final Object message, final WebExtension.Port port) {
                Log.d("PortDelegate", "Received message from WebExtension: " + message);
                if (message instanceof JSONObject) {
                    final JSONObject msg = (JSONObject) message;
                    webViewJavaScriptInterface.dispatch(msg);

                } else {
                    Log.e(LOG_TAG, "Not a JSON message: " + message.toString());
                }
            }

            // Only the port stored in mPort is cleared, so a late disconnect of an older port
            // cannot drop a newer connection.
            @Override
            public void onDisconnect(WebExtension.Port port) {
                if (port == mPort) {
                    mPort = null;
                }
            }
        };

        // Each new connection replaces mPort and gets the port delegate, so native scripts go to
        // the most recently connected port.
        final WebExtension.MessageDelegate messageDelegate = new WebExtension.MessageDelegate() {
            @Override
            public void onConnect(WebExtension.Port port) {
                mPort = port;
                mPort.setDelegate(portDelegate);

            }
        };

        // Consuming the long click keeps the view from its default long-press handling and lets
        // the page react through longPress when it defines that function.
        geckoWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                evaluateJavascript("if (typeof longPress === 'function') setTimeout(window.longPress(), 100);", null);
                return true;
            }
        });


        // Installs the extension bundled in the app assets; on success the message delegate is set
        // and the session opened and attached on the UI thread, and startUp is called after that
        // work is posted.
        sGeckoRuntime.getWebExtensionController()
                .ensureBuiltIn("resource://android/assets/messaging/", "messaging@example.com").accept(extension -> {
                    runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        extension.setMessageDelegate(messageDelegate, "browser");
                                        geckoSession.open(sGeckoRuntime);
                                        geckoWebView.setSession(geckoSession);
                                    }
                    });
                    startUp();
                }, error -> {
                    Log.e("MessageDelegate", "Error registering WebExtension", error);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);

                    dialogBuilder.setTitle("Wir haben ein Problem!")
                            .setMessage("Die App kann nicht gestartet werden - bitte neu starten")
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int whichButton) {
                                    d.dismiss();
                                    finish();
                                }
                            });
                    AlertDialog mDialog = dialogBuilder.create();
                    mDialog.show();
                });
    }

    /**
     * Picks the landing page in this priority: the intent's landingPage extra, the application's
     * pending landing page, then the sync state's landing page. The intent extra and the
     * application value are cleared once taken, so each is shown only once. Runs once the
     * extension is ready and again from onNewIntent.
     */
    public void startUp() {

        Intent intent = getIntent();
        // A relaunch from recents replays the original intent, so its extras are skipped to avoid
        // showing an old landing page or alert again.
        isLaunchedFromHistory = (intent != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);

        String landingPage = null;
        if (isLaunchedFromHistory == false) {
            landingPage = getIntent().getStringExtra("landingPage");
            getIntent().removeExtra("landingPage");
        }
        if (landingPage == null) {
            landingPage = appdialogApplication.getLandingPage();
            if (landingPage != null) {
                appdialogApplication.setLandingPage(null);
            }
        }
        if (landingPage == null && appdialogApplication.getSyncState() != null && appdialogApplication.getSyncState().getLandingPage() != null && !appdialogApplication.getSyncState().getLandingPage().equals("")) {
            landingPage = appdialogApplication.getSyncState().getLandingPage();
        }

        // The last sync time is read as yyyyMMddHHmmss and the retention in days is added as
        // milliseconds: a retention of 7 adds 604,800,000 ms. If that moment has passed,
        // force-sync.html replaces any other choice; a parse failure keeps the earlier choice.
        if (appdialogApplication.getServerXMLInfo() != null && appdialogApplication.getServerXMLInfo().getOfflineRetention() != null) {
            DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date date = format.parse(appdialogApplication.getLastSyncDate());
                Date onlineDate = new Date(date.getTime() + appdialogApplication.getServerXMLInfo().getOfflineRetentionAsLong() * 1000 * 60 * 60 * 24);
                if (onlineDate.before(new Date())) {
                    landingPage = "force-sync.html";
                }
            } catch (Exception e) {}
        }

        // A non-empty landing page is shown; otherwise the start page is loaded only when no page
        // has been loaded yet.
        if (landingPage != null && !landingPage.equals("")) {
            showLandingPage(landingPage);
        } else if (currentPage == null) {
            showStartPage();
        }
        // The sync state's script is moved into scriptAppInit and cleared on the sync state, so it
        // runs once at the next onload; a script extra handled below replaces it rather than
        // adding to it.
        if (appdialogApplication.getSyncState() != null && appdialogApplication.getSyncState().getScript() != null && !appdialogApplication.getSyncState().getScript().equals("")) {
            this.scriptAppInit = appdialogApplication.getSyncState().getScript();
            Log.d(LOG_TAG, "passing sync state script: " + this.scriptAppInit);
            appdialogApplication.getSyncState().setScript(null);
        }

        if (isLaunchedFromHistory == false) {
            handleIntentExtras(getIntent());
        }

    }

    /**
     * Applies the script, message and title extras of the launching intent; a script extra
     * replaces scriptAppInit rather than being appended to it.
     */
    private void handleIntentExtras(Intent intent) {
        if (intent != null) {
            String script = intent.getStringExtra("script");
            if (script != null && !script.equals("")) {
                this.scriptAppInit = script;
                Log.d(LOG_TAG, "passing intent script: " + script);
            }
            String message = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");
            if (message != null && !message.equals("")) {

                // The alert type is read from getIntent(), which is the same intent in both
                // callers here. A null type or alert shows a dialog with the title, or the
                // gcm_message string when there is no title; toast shows the title and message on
                // two lines; any other type is only logged.
                String alertType = getIntent().getStringExtra("alert");
                if (alertType != null && alertType.equals("alert") || alertType == null) {
                    showAlert(message,title != null ? title : mContext.getString(R.string.gcm_message));
                } else if (alertType.equals("toast")) {
                    showToast(title + "\n" + message, Toast.LENGTH_SHORT);
                }
                Log.d(LOG_TAG, "intent alert: " + alertType + " with msg " + message + "/" + title);
            }
        }
    }

    @Override
    protected void onPause(){
        super.onPause();

        Log.d(LOG_TAG, "activity is paused with screenLockStack " + screenLockStack);

        activityVisible = false;
        appdialogApplication.disconnectWebSocket();
        this.isPaused = true;

        // Track screen state on Android 9 and lower
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
            boolean isScreenOn = pm.isScreenOn();

            if(isScreenOn){
                screenLockStack++;
                if (screenLockStack > 0) {
                    screenLockStack = 0;
                }
            } else {
                screenLockStack--;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Wake-up handling runs only when screenLockStack is not negative, a wake-up sync is due or
     * the intent carries an action, the view exists, and no on-top activity such as a file chooser
     * or permission dialog is active.
     */
    @Override
    protected void onResume(){
        super.onResume();

        Log.d(LOG_TAG, "activity is resumed with screenLockStack " + screenLockStack);

        activityVisible = true;

        Intent intent = getIntent();

        if (appdialogApplication != null && appdialogApplication.getServerXMLInfo() == null) {
            appdialogApplication.readServerXMLInfo();
        }

        Log.d(LOG_TAG, "onResume with " + (appdialogApplication.needsWakeUpSync() ? "needsSync " : "no sync needed ") + (appdialogApplication.getOnTopActivityActive() ? "onTopActive " : "no onTopActive "));

        if (appdialogApplication != null && screenLockStack >= 0 && (appdialogApplication.needsWakeUpSync() || (intent != null && intent.getAction() != null)) && geckoWebView != null && !appdialogApplication.getOnTopActivityActive()) {

            // An intent with an action selects the local-loading wake-up mode; a plain resume that
            // only needs a sync uses the normal wake-up mode.
            if (intent != null && intent.getAction() != null) {
                appdialogApplication.setUpdateSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING);
            } else {
                appdialogApplication.setUpdateSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP);
            }
            appdialogApplication.resetWakeUpSync();

            // The intent's action is cleared after its landing page is shown, so later resumes do
            // not show it again.
            if (getIntent().getAction() != null) {
                String landingPage = getIntent().getStringExtra("landingPage");
                if (landingPage != null && !landingPage.equals("")) {
                    showLandingPage(landingPage);
                }
                getIntent().setAction(null);
            }

            // On WAKEUP or SYNC the method returns early after resetting the flags and
            // reconnecting the web socket, and only WAKEUP also asks the page to show its wake-up
            // notice; any other result falls through to the common path below.
            long wakeUpResult = appdialogApplication.wakeUp(intent != null && intent.getAction() != null);
            Log.d(LOG_TAG, "wakeUpResult = " + wakeUpResult);

            if (wakeUpResult == AppdialogApplication.WAKEUP_STATUS_WAKEUP) {
                isPaused = false;
                appdialogApplication.setOnTopActivityActive(false);
                activityVisible = true;
                appdialogApplication.reconnectWebSocket();
                evaluateJavascript("if (window.showWakeUpNotification) {showWakeUpNotification();}",null);
                return;
            } else if (wakeUpResult == AppdialogApplication.WAKEUP_STATUS_SYNC) {
                isPaused = false;
                appdialogApplication.setOnTopActivityActive(false);
                activityVisible = true;
                appdialogApplication.reconnectWebSocket();
                return;
            }
        }

        // Common path, also reached when the wake-up branch is skipped: it clears the on-top flag,
        // shows a landing page from an intent that still carries an action, clears that action and
        // reconnects the web socket.
        isPaused = false;
        if (appdialogApplication != null) {
            appdialogApplication.setOnTopActivityActive(false);
        }

        Log.d(LOG_TAG, "geckoWebView is " + (geckoWebView == null ? "null" : "not null"));
        Log.d(LOG_TAG, "geckoRuntime is " + (sGeckoRuntime == null ? "null" : "not null"));
        Log.d(LOG_TAG, "geckoSession is " + (geckoSession == null ? "null" : "not null"));

        if (geckoWebView != null && getIntent().getAction() != null) {
                String landingPage = getIntent().getStringExtra("landingPage");
                if (landingPage != null && !landingPage.equals("")) {
                    showLandingPage(landingPage);
                }
                getIntent().setAction(null);
        }

        activityVisible = true;
        appdialogApplication.reconnectWebSocket();

        Log.d(LOG_TAG, "End of webViewActivity.onResume");
    }


    /**
     * Closes the session and shuts down the static runtime, setting it to null so a later onCreate
     * gets a new one; isWebViewReady is reset because no page is loaded any more.
     */
    @Override
    protected void onDestroy(){
        Log.d(LOG_TAG,"onDestroy() is called");

        if (geckoSession != null) {
            geckoSession.close();
        }
        if (sGeckoRuntime != null) {
            sGeckoRuntime.shutdown();
            sGeckoRuntime = null;
        }

        if (geckoWebView != null) {
            geckoWebView.removeAllViews();
            geckoWebView = null;
        }
        isWebViewReady = false;
        super.onDestroy();
    }

    /**
     * Collects picked files either as paths (request 233 with a SELECTED_PHOTOS list, 234 with a
     * SELECTED_DOCS list) or as Uris (photo picker and ACTION_OPEN_DOCUMENT). Each file is copied,
     * or resized, into the upload folder, and the page callback gets names relative to that
     * folder. Any failure shows a message and returns, so the callback is not called for that
     * pick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)   {

        super.onActivityResult(requestCode, resultCode, data);

        ArrayList<String> filePaths = new ArrayList<String>();
        ArrayList<Uri> fileUris = new ArrayList<Uri>();

        switch (requestCode) {
            case 233:
                if (resultCode == Activity.RESULT_OK && data != null){
                    filePaths.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
                    if (filePaths.size() == 0) {
                        return;
                    }
                }
                break;
            case 234:
                if (resultCode == Activity.RESULT_OK && data != null){
                    filePaths.addAll(data.getStringArrayListExtra("SELECTED_DOCS"));
                    if (filePaths.size() == 0) {
                        return;
                    }
                }
                break;
            case NATIVE_FILEPICKER_REQUEST_CODE_DOC:
            case PHOTOPICKER_REQUEST_CODE_IMAGE:
                // Clip data is preferred because multi-select returns it; a single pick arrives
                // only as the intent's data Uri.
                if (resultCode == Activity.RESULT_OK && data != null){
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item path = clipData.getItemAt(i);
                            fileUris.add(path.getUri());
                        }
                        break;
                    } else if (data.getData() != null) {
                        Uri fileUri = data.getData();
                        fileUris.add(fileUri);
                    }
                }
                break;
        }

        // For paths, images are resized only when fileChooserResizeTo is positive; other images
        // and all other files go through the size checks and are copied unchanged.
        if (filePaths.size() > 0) {
            ArrayList<HashMap<String, String>> fileInfos = new ArrayList<HashMap<String, String>>();
            String fileType = "";
            for (String filepath : filePaths) {
                String filePath = "";

                File file = new File(filepath);

                String filename = file.getAbsolutePath();
                fileType = OperationFileHelper.getMimeType(filename);
                Log.i(LOG_TAG, "Got file from chooser: " + filename + " with file type " + fileType);

                if (fileType != null && fileType.substring(0, 5).equals("image")) {
                    // The target width is scaled for portrait images so the longer side ends at
                    // fileChooserResizeTo. With a limit of 1000, a 3000x4000 image gets destWidth
                    // 1000*3000/4000 = 750, a ratio of 4.0 and a height of 1000; a 4000x3000 image
                    // gets width 1000 and height 750. An 800x600 image is not larger than 1000 and
                    // is copied unchanged.
                    if (fileChooserResizeTo != null && fileChooserResizeTo > 0) {
                        // Image resize is active
                        Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if (b == null) {
                            Log.w(LOG_TAG, "Could not create image from " + filename);
                            showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                            return;
                        }
                        int origWidth = b.getWidth();
                        int origHeight = b.getHeight();

                        // A missing or unreadable EXIF block leaves the orientation at normal, so
                        // no rotation is applied.
                        ExifInterface ei = null;
                        try {
                            ei = new ExifInterface(file.getAbsolutePath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Integer orientation = ExifInterface.ORIENTATION_NORMAL;
                        if (ei != null) {
                            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        }

                        int destWidth = fileChooserResizeTo;

                        if (origWidth < origHeight) {
                            destWidth = (destWidth * origWidth) / origHeight;
                        }

                        // Resize lager side with fileChooserResizeTo
                        if (origWidth > destWidth) {
                            // Resize image
                            int destHeight;
                            float ratio = origWidth / (float)destWidth; // fraction
                            destHeight = (int)(origHeight / ratio);

                            b = Bitmap.createScaledBitmap(b, destWidth, destHeight, false);
                            if (b == null) {
                                Log.w(LOG_TAG, "Could not create resized image " + filename);
                                showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                                return;
                            }
                            //rotate if needed
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(90);
                                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(180);
                                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(270);
                                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                            }
                            // The scaled image is written as JPEG at quality 75 under the source
                            // file name, overwriting any file with that name in the upload folder.
                            // copyExif is then called from the source file with the length, width
                            // and orientation tag names.
                            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                            b.compress(Bitmap.CompressFormat.JPEG, 75, outStream);

                            File f = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), file.getName());
                            try {
                                f.createNewFile();
                                FileOutputStream fo = new FileOutputStream(f);
                                fo.write(outStream.toByteArray());
                                fo.close();
                                filePath = f.getName();
                                OperationFileHelper.copyExif(file.getAbsolutePath(), f.getAbsolutePath(), new String[] { ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_ORIENTATION});
                            } catch (Exception e) {
                                Log.w(LOG_TAG, "Could not create resized image " + filename + " in upload folder");
                                showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                                return;
                            }
                        } else {
                            // Just copy images smaller than leading dimension to app upload dir
                            File fileSrc = new File(filename);
                            File fileNew = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), file.getName());

                            filePath = fileNew.getName();
                            try {
                                OperationFileHelper.copy(fileSrc, fileNew);
                            } catch (Exception e) {
                                // TODO: Do we want to skip files which can't be copied and report them in the result?
                                Log.w(LOG_TAG, "Could not copy file for upload: " + filename);
                                showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                                return;
                            }
                        }

                    } else {
                        // Just check if file is not too big and copy to app upload dir
                        File fileSrc = new File(filename);
                        // Size rules for unscaled files: above getMaxUploadSize shows an alert
                        // with the size label, and a length of 0 shows the zero-size alert; both
                        // stop the whole pick before anything is copied.
                        if (fileSrc.length() > appdialogApplication.getMaxUploadSize()) {
                            Log.w(LOG_TAG, "Upload file size is too big: " + filename);
                            showAlert(String.format(mContext.getString(R.string.filechooser_size_error_hint), appdialogApplication.getMaxUploadSizeLabel()), mContext.getString(R.string.filechooser_size_error_big));
                            return;
                        }
                        if (fileSrc.length() == 0) {
                            Log.w(LOG_TAG, "Upload file size is 0: " + filePath);
                            showAlert(mContext.getString(R.string.filechooser_size_error_zero), mContext.getString(R.string.filechooser_error));
                            return;
                        }

                        // Just copy file to app upload dir
                        File fileNew = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), file.getName());
                        filePath = fileNew.getName();
                        try {
                            OperationFileHelper.copy(fileSrc, fileNew);
                        } catch (Exception e) {
                            // TODO: Do we want to skip files which can't be copied and report them in the result?
                            Log.w(LOG_TAG, "Could not copy file for upload: " + filename);
                            showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                            return;
                        }
                    }
                } else {
                    // Just check if file is not too big and copy to app upload dir
                    File fileSrc = new File(filename);
                    if (fileSrc.length() > appdialogApplication.getMaxUploadSize()) {
                        Log.w(LOG_TAG, "Upload file size is too big: " + filename);
                        showAlert(String.format(mContext.getString(R.string.filechooser_size_error_hint), appdialogApplication.getMaxUploadSizeLabel()), mContext.getString(R.string.filechooser_size_error_big));
                        return;
                    }
                    if (fileSrc.length() == 0) {
                        Log.w(LOG_TAG, "Upload file size is 0: " + filePath);
                        showAlert(mContext.getString(R.string.filechooser_size_error_zero), mContext.getString(R.string.filechooser_error));
                        return;
                    }

                    // Just copy file to app upload dir
                    File fileNew = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), file.getName());
                    filePath = fileNew.getName();
                    try {
                        OperationFileHelper.copy(fileSrc, fileNew);
                    } catch (Exception e) {
                        // TODO: Do we want to skip files which can't be copied and report them in the result?
                        Log.w(LOG_TAG, "Could not copy file for upload: " + filename);
                        showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                        return;
                    }
                }
                // One entry per accepted file; filePath is the name inside the upload folder and
                // fileType is the MIME type found for the source path.
                HashMap <String, String> fileInfo = new HashMap<String, String>();
                fileInfo.put("filePath", filePath);
                fileInfo.put("fileType", fileType);
                fileInfos.add(fileInfo);

            }

            // One file is passed as a JSON object, several as a JSON array, inside a single-quoted
            // string argument. For a.jpg of type image/jpeg the script is cb('{"filePath":"a.jpg",
            // "fileType":"image/jpeg"}'); with two files the objects are joined by a comma and
            // space inside [ ].
            if (fileInfos.size() == 1) {
                evaluateJavascript(fileChooserCallback + "('{\"filePath\":" + jsonInScript(fileInfos.get(0).get("filePath")) + ", \"fileType\":\"" + fileInfos.get(0).get("fileType") + "\"}');", null);
            } else {
                String callbackValue = fileChooserCallback + "('[";
                int cnt = 0;
                for (HashMap<String, String> fileInfo : fileInfos) {
                    if (cnt > 0) {
                        callbackValue += ", ";
                    }
                    callbackValue += "{\"filePath\":" + jsonInScript(fileInfo.get("filePath")) + ", \"fileType\":\"" + fileInfo.get("fileType") + "\"}";
                    cnt++;
                }
                callbackValue += "]');";
                evaluateJavascript(callbackValue, null);
            }
        } else if (fileUris.size() > 0) {
            // For Uris, content Uris are opened, named and measured through the content resolver
            // before copying; file Uris are rejected.
            ArrayList<HashMap<String, String>> fileInfos = new ArrayList<HashMap<String, String>>();
            for (Uri fileUri : fileUris) {
                String filePath = "";
                if (fileUri.getScheme().equals("content")) {
                    InputStream iStream = null;
                    String fileName = null;
                    Long fileSize = Long.valueOf(0);
                    try {
                        iStream = mContext.getContentResolver().openInputStream(fileUri);
                        // The provider's display name and size come from the first cursor row; a
                        // null cursor throws AssertionError.
                        Cursor returnCursor = mContext.getContentResolver().query(fileUri, null, null, null, null);
                        if (returnCursor == null) {
                            throw new AssertionError();
                        }
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                        returnCursor.moveToFirst();
                        fileName = returnCursor.getString(nameIndex);
                        fileSize = returnCursor.getLong(sizeIndex);
                        returnCursor.close();

                        // The provider-reported size is checked before any copy, using the same
                        // limit and zero rules as the path branch.
                        if (fileSize > appdialogApplication.getMaxUploadSize()) {
                            Log.w(LOG_TAG, "Upload file size is too big: " + filePath);
                            showAlert(String.format(mContext.getString(R.string.filechooser_size_error_hint), appdialogApplication.getMaxUploadSizeLabel()), mContext.getString(R.string.filechooser_size_error_big));
                            return;
                        }
                        if (fileSize == 0) {
                            Log.w(LOG_TAG, "Upload file size is 0: " + filePath);
                            showAlert(mContext.getString(R.string.filechooser_size_error_zero), mContext.getString(R.string.filechooser_error));
                            return;
                        }

                        // Keep only the last path segment of the provider's display name
                        fileName = new File(fileName).getName();

                        // The display name is reduced to its last segment, so a name such as
                        // dir/sub/photo.jpg is stored as photo.jpg in the upload folder.
                        File file;
                        // Resizing applies only to photo picker results with a positive
                        // fileChooserResizeTo; documents from ACTION_OPEN_DOCUMENT are always
                        // copied as they are.
                        if (requestCode == PHOTOPICKER_REQUEST_CODE_IMAGE && fileChooserResizeTo != null && fileChooserResizeTo > 0) {

                            file = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), fileName);

                            Bitmap b = BitmapFactory.decodeStream(iStream);
                            if (b == null) {
                                Log.w(LOG_TAG, "Could not create image from " + fileName);
                                showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                                return;
                            }
                            int origWidth = b.getWidth();
                            int origHeight = b.getHeight();

                            ExifInterface ei = null;
                            try {
                                // Below Android N no EXIF is read here, so the orientation stays
                                // normal and no rotation is applied.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    // decodeStream has read iStream to its end
                                    ei = new ExifInterface(mContext.getContentResolver().openInputStream(fileUri));
                                 }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            Integer orientation = ExifInterface.ORIENTATION_NORMAL;
                            if (ei != null) {
                                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            }

                            int destWidth;

                            // Same sizing rule as the path branch: with a limit of 800, a
                            // 1200x1600 image gets destWidth 800*1200/1600 = 600, a ratio of 2.0
                            // and a height of 800.
                            if (origWidth >= origHeight) {
                                destWidth = fileChooserResizeTo;
                            } else {
                                destWidth = (fileChooserResizeTo * origWidth) / origHeight;
                            }

                            // Resize lager side with fileChooserResizeTo
                            if (origWidth > destWidth) {
                                // Resize image
                                int destHeight;
                                final float ratio = origWidth / (float) destWidth; // fraction
                                destHeight = (int) (origHeight / ratio);

                                b = Bitmap.createScaledBitmap(b, destWidth, destHeight, false);
                                if (b == null) {
                                    Log.w(LOG_TAG, "Could not create resized image " + fileName);
                                    showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                                    return;
                                }
                                //rotate if needed
                                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(90);
                                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(180);
                                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(270);
                                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                                }
                                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                                b.compress(Bitmap.CompressFormat.JPEG, 75, outStream);

                                // The JPEG goes to the same upload file that copyExif is given as
                                // its source and destination.
                                File f = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), file.getName());
                                try {
                                    f.createNewFile();
                                    FileOutputStream fo = new FileOutputStream(f);
                                    fo.write(outStream.toByteArray());
                                    fo.close();
                                    filePath = f.getName();
                                    OperationFileHelper.copyExif(file.getAbsolutePath(), f.getAbsolutePath(), new String[] { ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_ORIENTATION});

                                } catch (Exception e) {
                                    Log.w(LOG_TAG, "Could not create resized image " + fileName + " in upload folder");
                                    showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                                    return;
                                }
                            } else {
                                // Just copy images smaller than fileChooserResizeTo to app dir
                                File fileNew = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), file.getName());

                                filePath = fileNew.getName();
                                // A fresh stream is opened because decodeStream has already read
                                // iStream to its end.
                                OperationFileHelper.copyInputStreamToFile(mContext.getContentResolver().openInputStream(fileUri), fileNew);
                            }
                        } else {
                            File fileNew = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), fileName);
                            filePath = fileNew.getName();
                            // Unscaled content is copied straight from the stream opened above.
                            OperationFileHelper.copyInputStreamToFile(iStream, fileNew);
                        }

                        // The written file is measured again because the provider size can differ
                        // from what was actually copied or encoded; an oversized or empty copy is
                        // deleted before the alert.
                        File fileNew = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), filePath);
                        if (fileNew.length() > appdialogApplication.getMaxUploadSize()) {
                            Log.w(LOG_TAG, "Upload file size is too big: " + filePath);
                            showAlert(String.format(mContext.getString(R.string.filechooser_size_error_hint), appdialogApplication.getMaxUploadSizeLabel()), mContext.getString(R.string.filechooser_size_error_big));
                            if (fileNew.exists()) {
                                fileNew.delete();
                            }
                            return;
                        }
                        if (fileNew.length() == 0) {
                            Log.w(LOG_TAG, "Upload file size is 0: " + filePath);
                            showAlert(mContext.getString(R.string.filechooser_size_error_zero), mContext.getString(R.string.filechooser_error));
                            if (fileNew.exists()) {
                                fileNew.delete();
                            }
                            return;
                        }
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "Could not copy file for upload");
                        showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                        return;
                    }

                } else if (fileUri.getScheme().equals("file")) {
                    Log.w(LOG_TAG, "No handling for file:// file picker results...");
                    showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                    return;
                }

                HashMap <String, String> fileInfo = new HashMap<String, String>();
                fileInfo.put("filePath", filePath);
                // Unlike the path branch, the type here is derived from the stored upload file
                // name.
                fileInfo.put("fileType", OperationFileHelper.getMimeType(filePath));
                fileInfos.add(fileInfo);
            }

            if (fileInfos.size() == 1) {
                evaluateJavascript(fileChooserCallback + "('{\"filePath\":" + jsonInScript(fileInfos.get(0).get("filePath")) + ", \"fileType\":\"" + fileInfos.get(0).get("fileType") + "\"}');", null);
            } else {
                String callbackValue = fileChooserCallback + "('[";
                int cnt = 0;
                for (HashMap<String, String> fileInfo : fileInfos) {
                    if (cnt > 0) {
                        callbackValue += ", ";
                    }
                    callbackValue += "{\"filePath\":" + jsonInScript(fileInfo.get("filePath")) + ", \"fileType\":\"" + fileInfo.get("fileType") + "\"}";
                    cnt++;
                }
                callbackValue += "]');";
                evaluateJavascript(callbackValue, null);
            }
        }
    }

    /** A file name as a JSON string, written inside the callback script's single-quoted string. */
    private static String jsonInScript(String value) {
        // JSONObject.quote makes a JSON string, then backslashes are doubled and apostrophes
        // escaped, so the single-quoted script literal turns back into that JSON text. For
        // it's.pdf, quote gives "it's.pdf" and the result is "it\'s.pdf".
        return JSONObject.quote(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * The new intent replaces the stored one, so startUp and onResume read its extras and action;
     * startUp then picks a landing page again without recreating the session.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Log.d(LOG_TAG,"new intent is called");
        super.onNewIntent(intent);
        setIntent(intent);
        getIntent();
        startUp();
    }

    public void setCurrentPageType(String currentPageType) {
        this.currentPageType = currentPageType;
    }

    /**
     * On the index page, a first back press shows a toast and starts a 2000 ms window. With a
     * first press at time t, a press at t+1500 calls finishAll, while a press at t+2500 shows the
     * toast again and restarts the window. On any other page, GeckoView history goes back.
     */
    @Override
    public void onBackPressed() {
        if (this.currentPageType != null && !this.currentPageType.equals("index")) {
            geckoSession.goBack();
        } else {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), R.string.back_exit, Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                appdialogApplication.finishAll();
            }
        }
    }

    /**
     * Same exit rule as onBackPressed, but on non-index pages the page gets the first chance
     * through navigateBack, with window.history.go(-1) as the fallback.
     */
    public void backPressed() {
        if (this.currentPageType != null && !this.currentPageType.equals("index")) {
            evaluateJavascript("if (typeof navigateBack === 'function') {navigateBack();} else {window.history.go(-1);}",null);
        } else {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), R.string.back_exit, Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                appdialogApplication.finishAll();
            }
        }
    }

    /**
     * Back key events are not passed to super.dispatchKeyEvent. Any action other than down is
     * swallowed, and a down press asks the page for its page type, naming gotCurrentPageType as
     * the callback that receives the answer.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Hardware button controlled by android OS.

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }

            evaluateJavascript("getCurrentPageType()","gotCurrentPageType");
            return false;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Debug builds inflate the demo menu and release builds the normal menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(BuildConfig.DEBUG){
            getMenuInflater().inflate(R.menu.menu_main_demo, menu);
        }else{
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Update is attempted only when a network is available, otherwise a no_internet toast is
        // shown; reset has no such check.
        if (id == R.id.action_update) {
            if (!NetWorkManager.isNetworkAvailable(mContext)) {
                Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            } else {
                webViewJavaScriptInterface.update(null, "");
            }
            return true;
        }else if (id == R.id.action_reset) {
            webViewJavaScriptInterface.reset();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Tries the language variant first and then the plain page; for news.html with language en it
     * tries news_en.html. currentPage is set at once, while the load itself is posted to the UI
     * thread and clears isWebViewReady until onload. A page with neither file is only logged.
     */
    public void loadPage(String page) {

        final File file_lang = new File(appdialogApplication.getOperationFileHelper().getFileFolder(),
                        page.replace(".html", "_" + appdialogApplication.getLang() + ".html"));

        final File file = new File(appdialogApplication.getOperationFileHelper().getFileFolder(),
                                   page);

        if(file_lang.exists()) {
            currentPage = file_lang.toString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isWebViewReady = false;
                    geckoSession.load(new GeckoSession.Loader().uri("file:///" + file_lang));
                }
            });
        } else if(file.exists()) {
            currentPage = file.toString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isWebViewReady = false;
                    geckoSession.load(new GeckoSession.Loader().uri("file:///" + file));
                }
            });
        } else {
            Log.w(LOG_TAG,"Could not load " + page);
        }
    }


        /**
         * Measures the time since the stored start time and then resets that start time to now.
         * Release builds count whole days and return true from 1 day: 30 hours is 108000 s, which
         * gives 1. Debug builds take only the minutes within the current hour and return true from
         * 5: 2 h 7 min gives 7, but 1 h 3 min gives 3.
         */
        private boolean dateDifference(){

        long diff ;
        Calendar c=Calendar.getInstance();
        Date curDate= c.getTime();
        Date startDate = getStartTime();
        long between = (curDate.getTime() - startDate.getTime())/1000;// Unit from milliseconds to seconds
        if(BuildConfig.DEBUG){
            diff = (between%3600)/60;
        }else {
            diff = between / (60 * 60 * 24);

        }
        Log.d(LOG_TAG,"the difference between two date is "+String.valueOf(diff));
        String newStartDate= Utility.DateToString(curDate);
        setStartTime(newStartDate);


        if(BuildConfig.DEBUG){
            if((diff) < 5){
                return false;
            }else{
                return true;
            }
        }else{
            if((diff) < 1){
                return false;
            }else{
                return true;
            }
        }
    }


    /**
     * Starts the app's launch intent in a new task and then kills this process, so the app comes
     * back in a fresh process with fresh static state.
     */
    public void restartApp() {
        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.animator.right_in, R.animator.left_out);
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    /**
     * Plain dialog with a single OK button that only dismisses it.
     */
    public void showAlert(final String msg, final String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.myAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.OK_btn,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * Nothing is shown for a null callback; only OK calls the page, and Cancel just dismisses. The
     * callback sits in a shared field, so a second confirmation opened before the first is
     * answered makes both OK buttons call the second callback.
     */
    public void showConfirmation(final String msg, final String title, final String callback) {

        if (callback == null) return;

        confirmationCallback = callback;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.myAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.OK_btn,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        confirmationHandler();
                    }
                });
        builder.setNegativeButton(R.string.cancel_btn,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * The call is guarded by a typeof check; for handleOk the script is if (typeof handleOk ==
     * 'function') handleOk();. A name that contains ( after its first character is used without
     * extra parentheses.
     */
    private void confirmationHandler() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript("if (typeof " + confirmationCallback + " == 'function') " + confirmationCallback + (confirmationCallback.indexOf("(") > 0 ? "" : "()") + ";", null);
            }
        });
    }

    /**
     * Stored in preferences named after this class's simple name; apply writes to disk in the
     * background.
     */
    private void setStartTime(String startTime) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(WebViewActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("app_date", startTime);
        editor.apply();
    }

    /**
     * On first use the current time is stored and returned, so the first elapsed time measured is
     * about zero.
     */
    private Date getStartTime(){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(WebViewActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
        String strAppStartTime = sharedPreferences.getString("app_date", "");
        Date appStartTime;
        if(strAppStartTime.isEmpty()){
            Log.i(LOG_TAG,"app start time is not found.");
            Calendar c=Calendar.getInstance();
            appStartTime= c.getTime();
            strAppStartTime= Utility.DateToString(appStartTime);
            setStartTime(strAppStartTime);

        }else{
            appStartTime= Utility.StringToDate(strAppStartTime);
        }
        return appStartTime;
    }




    /**
     * True only when the running process list has an entry for this package with foreground
     * importance; a null list counts as background.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            Log.d(LOG_TAG,"app runs in background");
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess!= null && appProcess.processName!= null && appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Log.d(LOG_TAG,"app runs in foreground");
                return true;
            }
        }
        return false;
    }

    /**
     * Posted to the UI thread so it can be called from any thread. getView() may be null, in which
     * case the toast is shown without centering the text.
     */
    public void showToast(final String text, final int length) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(mContext, text, length);
                if (toast.getView() != null) {
                    TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                    if (v != null) v.setGravity(Gravity.CENTER);
                }
                toast.show();
            }
        });
    }

    /**
     * Runs the page's loading indicator functions from any thread via the UI thread; each call is
     * skipped unless the page defines showLoading.
     */
    public void showLoading(final boolean mode) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mode) {
                    evaluateJavascript("if (typeof showLoading === 'function') showLoading();", null);
                } else {
                    evaluateJavascript("if (typeof showLoading === 'function') hideLoading();", null);
                }
            }
        });
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }


    public void clearCache() {
    }

    /**
     * Answers the page with isAbleToLocate Y or N. N comes right away when neither GPS nor network
     * location is enabled, or when permission is missing and was denied before. Without permission
     * otherwise, an explanation dialog leads to the system request, whose answer arrives through
     * onRequestPermissionsResult. A finishing activity returns without answering.
     */
    public void isLocationAllowed(String callback) {

        isLocationAllowedCallback = callback;

        // This file only ever writes denied to this preference, in onRequestPermissionsResult;
        // once denied, later checks answer N without prompting.
        String choiceLocationPermission = Config.getActivityPreferences(this).getString("locationPermission", "");

        boolean gps_enabled = false;
        boolean network_enabled = false;

        LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        // A provider that cannot be queried counts as disabled.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        if(!gps_enabled && !network_enabled) {
            // notify user
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        evaluateJavascript(isLocationAllowedCallback + "('{\"isAbleToLocate\":\"N\"}')", null);
                    } catch(Exception e) {
                        Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback + ": " + e.getLocalizedMessage());
                    }
                }
            });
        } else {
            if (isFinishing()) {
                return;
            }
            if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.LOCATION_PERMISSIONS)) {
                if (choiceLocationPermission.equals("denied")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                evaluateJavascript(isLocationAllowedCallback + "('{\"isAbleToLocate\":\"N\"}')", null);
                            } catch(Exception e) {
                                Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback + ": " + e.getLocalizedMessage());
                            }
                        }
                    });
                } else {
                    String message = getResources().getString(R.string.location_permission_rationale);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
                    builder.setTitle(R.string.title_info);
                    builder.setMessage(message);
                    // The dialog cannot be cancelled and has only a proceed button, so the user
                    // always reaches the system permission request.
                    builder.setCancelable(false);

                    builder.setPositiveButton(
                            R.string.proceed_btn,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    getLocationPermissions();
                                }
                            });

                    Dialog noticeDialog = builder.create();
                    // The dialog window background is transparent, so only the themed dialog
                    // content is visible.
                    noticeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    noticeDialog.show();
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            evaluateJavascript(isLocationAllowedCallback + "('{\"isAbleToLocate\":\"Y\"}')", null);
                        } catch(Exception e) {
                            Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback + ": " + e.getLocalizedMessage());
                        }
                    }
                });
            }
        }
    }

    public void getLocationPermissions() {
        ActivityCompat.requestPermissions(this, AppdialogApplication.LOCATION_PERMISSIONS, MY_LOCATION_PERMISSIONS);
    }

    /**
     * Answers the page with recordingPermission Y when permission is held. Without it, a stored
     * recordingPermission of allowed makes it answer N at once; any other value shows the
     * explanation dialog, and the answer then comes from onRequestPermissionsResult. A finishing
     * activity returns without answering.
     */
    public void isRecordingAllowed(String callback) {

        isRecordingAllowedCallback = callback;

        String choiceRecordingPermission = Config.getActivityPreferences(this).getString("recordingPermission", "");

        if (isFinishing()) {
            return;
        }
        if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.RECORDING_PERMISSIONS)) {
            if (choiceRecordingPermission.equals("allowed")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            evaluateJavascript(isRecordingAllowedCallback + "('{\"recordingPermission\":\"N\"}')", null);
                        } catch(Exception e) {
                            Log.w(LOG_TAG, "Could not execute isRecordingAllowedCallback " + isRecordingAllowedCallback + ": " + e.getLocalizedMessage());
                        }
                    }
                });
            } else {
                String message = getResources().getString(R.string.recording_permission_rationale);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
                builder.setTitle(R.string.title_info);
                builder.setMessage(message);
                builder.setCancelable(false);

                builder.setPositiveButton(
                        R.string.proceed_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                getRecordingPermissions();
                            }
                        });

                Dialog noticeDialog = builder.create();
                noticeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                noticeDialog.show();
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        evaluateJavascript(isRecordingAllowedCallback + "('{\"recordingPermission\":\"Y\"}')", null);
                    } catch(Exception e) {
                        Log.w(LOG_TAG, "Could not execute isRecordingAllowedCallback " + isRecordingAllowedCallback + ": " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * The result arrives in onRequestPermissionsResult under MY_RECORDING_PERMISSIONS.
     */
    public void getRecordingPermissions() {
        ActivityCompat.requestPermissions(this, AppdialogApplication.RECORDING_PERMISSIONS, MY_RECORDING_PERMISSIONS);
    }

    /**
     * Requests the permission without checking it first; the page callback is answered from
     * onRequestPermissionsResult.
     */
    public void getPostNotificationsPermissions(String callback) {
        pushNotificationPermissionRequestCallback = callback;
        ActivityCompat.requestPermissions(this, AppdialogApplication.POST_NOTIFICATIONS_PERMISSIONS, MY_POST_NOTIFICATIONS_PERMISSIONS);
    }

    /**
     * Unlike the other checks, the callback gets a bare boolean, true or false, rather than a JSON
     * string; a missing permission is requested directly, without an explanation dialog.
     */
    public void isSMSAllowed(String callback) {

        isSMSAllowedCallback = callback;
        if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.SMS_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, AppdialogApplication.SMS_PERMISSIONS, MY_SMS_PERMISSIONS);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        evaluateJavascript(isSMSAllowedCallback + "(true)", null);
                    } catch(Exception e) {
                        Log.w(LOG_TAG, "Could not execute isSMSAllowedCallback " + isSMSAllowedCallback + ": " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * divideMessage splits long text into parts, and each part gets its own sent and delivered
     * PendingIntent with the part index as request code, so they do not replace each other. A
     * 200-character GSM text becomes 2 parts with request codes 0 and 1. The result is true once
     * the parts are handed to SmsManager; delivery is reported later through the broadcasts.
     */
    public boolean sendSMS(String phoneNo, String msg) {
        boolean successful = true;

        if (AppdialogApplication.hasPermissions(this, AppdialogApplication.SMS_PERMISSIONS)) {
            try {
                // Split long messages into parts and send them as one multipart message
                SmsManager sm = SmsManager.getDefault();
                ArrayList<String> parts = sm.divideMessage(msg);

                int count = parts.size();
                ArrayList<PendingIntent> sentPis = new ArrayList<PendingIntent>(count);
                ArrayList<PendingIntent> delPis = new ArrayList<PendingIntent>(count);

                for (int i = 0; i < count; i++) {
                    //sent intent
                    Intent iSent = new Intent(ACTION_SMS_SENT).putExtra(EXTRA_MESSAGE_PART, i);
                    PendingIntent piSent = PendingIntent.getBroadcast(this, i, iSent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    sentPis.add(piSent);
                    //delivered intent
                    Intent iDel = new Intent(ACTION_SMS_DELIVERED).putExtra(EXTRA_MESSAGE_PART, i);
                    PendingIntent piDel = PendingIntent.getBroadcast(this, i, iDel, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    delPis.add(piDel);
                }

                sm.sendMultipartTextMessage(phoneNo, null, parts, sentPis, delPis);
                showToast(String.format(getResources().getString(R.string.sms_success), phoneNo), Toast.LENGTH_SHORT);
                Log.i(LOG_TAG, "SMS sent: " + phoneNo);
            } catch (Exception ex) {
                showToast(String.format(getResources().getString(R.string.sms_failure), phoneNo), Toast.LENGTH_SHORT);
                Log.i(LOG_TAG, "SMS failed: " + phoneNo + " - " + ex.getLocalizedMessage());
                successful = false;
            }
        } else {
            showToast(String.format(getResources().getString(R.string.sms_failure), phoneNo), Toast.LENGTH_SHORT);
            Log.i(LOG_TAG, "SMS failed: " + phoneNo + " due to missing permission");
            successful = false;
        }

        return successful;
    }

    /**
     * Only the first grant result is checked; an empty array, as after an interrupted request,
     * counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode) {
            case MY_SMS_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                evaluateJavascript(isSMSAllowedCallback + "(true)", null);
                            } catch(Exception e) {
                                Log.w(LOG_TAG, "Could not execute isSMSAllowedCallback " + isSMSAllowedCallback + ": " + e.getLocalizedMessage());
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                evaluateJavascript(isSMSAllowedCallback + "(false)", null);
                            } catch(Exception e) {
                                Log.w(LOG_TAG, "Could not execute isSMSAllowedCallback " + isSMSAllowedCallback + ": " + e.getLocalizedMessage());
                            }
                        }
                    });
                }
                break;
            case MY_LOCATION_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isLocationAllowedCallback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    evaluateJavascript(isLocationAllowedCallback + "('{\"isAbleToLocate\":\"Y\"}')", null);
                                } catch(Exception e) {
                                    Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback + ": " + e.getLocalizedMessage());
                                }
                            }
                        });
                    }
                } else {
                    // A denial is remembered so that isLocationAllowed later answers N without
                    // showing the dialog again.
                    SharedPreferences activityPreferences = Config.getActivityPreferences(mContext);
                    SharedPreferences.Editor prefEditor = activityPreferences.edit();
                    prefEditor.putString("locationPermission", "denied");
                    prefEditor.apply();

                    if (isLocationAllowedCallback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    evaluateJavascript(isLocationAllowedCallback + "('{\"isAbleToLocate\":\"N\"}')", null);
                                } catch(Exception e) {
                                    Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback + ": " + e.getLocalizedMessage());
                                }
                            }
                        });
                    }
                }
                break;
            case MY_POST_NOTIFICATIONS_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pushNotificationPermissionRequestCallback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    evaluateJavascript(pushNotificationPermissionRequestCallback + "('{\"permission\":\"Y\"}')", null);
                                } catch(Exception e) {
                                    Log.w(LOG_TAG, "Could not execute pushNotificationPermissionRequestCallback " + pushNotificationPermissionRequestCallback + ": " + e.getLocalizedMessage());
                                }
                            }
                        });
                    }
                } else {
                    if (pushNotificationPermissionRequestCallback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    evaluateJavascript(pushNotificationPermissionRequestCallback + "('{\"permission\":\"N\"}')", null);
                                } catch(Exception e) {
                                    Log.w(LOG_TAG, "Could not execute pushNotificationPermissionRequestCallback " + pushNotificationPermissionRequestCallback + ": " + e.getLocalizedMessage());
                                }
                            }
                        });
                    }
                }
                break;
            case MY_RECORDING_PERMISSIONS:
                // Y or N is worked out once and passed as the recordingPermission value in the
                // JSON string.
                final String recordingPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "Y" : "N";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            evaluateJavascript(isRecordingAllowedCallback + "('{\"recordingPermission\":\"" + recordingPermission + "\"}')", null);
                        } catch(Exception e) {
                            Log.w(LOG_TAG, "Could not execute isRecordingAllowedCallback " + isRecordingAllowedCallback + ": " + e.getLocalizedMessage());
                        }
                    }
                });
                break;
            case MY_FILEPICKER_PERMISSIONS:
                // After a grant, the file chooser is opened again with the stored arguments; a
                // denial shows an application-level alert instead.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showFileChooser(fileChooserCallback, fileChooserMode, fileChooserResizeTo, fileChooserMaxCount);
                } else {
                    appdialogApplication.showAlert(getResources().getString(R.string.need_filechooser_permissions), getResources().getString(R.string.no_permission));
                }
                break;
        }
    }

    /**
     * Splits off an anchor, lets the application rewrite query parameters, then loads the language
     * variant or the plain page with the anchor appended. If neither exists it falls back to a
     * fixed news page and then to the start page. Unlike loadPage, it calls geckoSession.load
     * directly instead of posting to the UI thread.
     */
    private void showLandingPage(String landingPage) {

                    String fileFolder = appdialogApplication.getOperationFileHelper().getFileFolder().getAbsolutePath();

                    Config.getActivityPreferences(mContext);

                    String anchor = "";
                    // The anchor is split off only when # comes after the first character:
                    // page.html#sec gives page page.html and anchor #sec.
                    if (landingPage.indexOf("#") > 0) {
                        anchor = landingPage.substring(landingPage.indexOf("#"));
                        landingPage = landingPage.substring(0, landingPage.indexOf("#"));
                    }

                    if (appdialogApplication != null) {
                        landingPage = appdialogApplication.parseQueryStringParams(landingPage);
                    }

                    File landingPage_lang = new File(fileFolder, landingPage.replace(".html", "_" + appdialogApplication.getLang() + ".html"));
                    File landingPage_path = new File(fileFolder, landingPage);

                    if (landingPage_lang.exists()) {
                        Log.d(LOG_TAG, "loading landing page " + landingPage + " in language " + appdialogApplication.getLang() + " from data folder");
                        currentPage = landingPage_lang.toString();
                        geckoSession.load(new GeckoSession.Loader().uri("file:///" + landingPage_lang.toString() + anchor));
                    } else if (landingPage_path.exists()) {
                        Log.d(LOG_TAG, "loading landing page " + landingPage + " from data folder");
                        currentPage = landingPage_path.toString();
                        geckoSession.load(new GeckoSession.Loader().uri("file:///" + landingPage_path.toString() + anchor));
                    } else {
                        newsPage = new File(fileFolder, "wedlich-app-news.html");
                        newsPageLang = new File(fileFolder, "wedlich-app-news.html".replace(".html", "_" + appdialogApplication.getLang() + ".html"));
                        if (newsPageLang.exists()) {
                            Log.d(LOG_TAG, "loading news page in language " + appdialogApplication.getLang() + " from config");
                            currentPage = newsPageLang.toString();
                            geckoSession.load(new GeckoSession.Loader().uri("file:///" + newsPageLang.toString()));
                        } else if (newsPage.exists()) {
                            Log.d(LOG_TAG, "loading news page from config");
                            currentPage = newsPage.toString();
                            geckoSession.load(new GeckoSession.Loader().uri("file:///" + newsPage.toString()));
                        } else {
                            Log.d(LOG_TAG, "Cannot find push landing page wedlich-app-news.html, loading start page instead ...");
                            showStartPage();
                        }
                    }
    }


    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
    }

    public String getCurrentPage() {
        return currentPage;
    }


    /**
     * Image mode on Android S_V2 and later uses the system photo picker, chosen by maxCount: 10 or
     * more uses the ten-item launcher, 5 to 9 the five-item one, anything else single selection,
     * so a maxCount of 7 allows at most 5. Other cases use the library picker, or
     * ACTION_OPEN_DOCUMENT for documents on Android Q and later.
     */
    public void showFileChooser(String callback, String mode, Integer resizeTo, Integer maxCount) {

        fileChooserCallback = callback;
        fileChooserMode = mode;
        fileChooserResizeTo = resizeTo;
        fileChooserMaxCount = maxCount;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 && mode != null && mode.equals("image")) {

            if (maxCount != null && maxCount >= 10) {
                pickMediaMulti10.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            } else if (maxCount != null && maxCount >= 5) {
                pickMediaMulti5.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            } else {
                pickMedia.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            }
        } else {
            // Below Tiramisu without storage permissions the request is made after a 500 ms delay
            // and the method returns; the grant in onRequestPermissionsResult calls this method
            // again with the stored arguments.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !AppdialogApplication.hasPermissions(mContext, AppdialogApplication.FILEPICKER_PERMISSIONS)) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getFileChooserPermissions();
                    }
                }, 500);
                return;
            } else {

                // The on-top flag makes the onResume that follows the picker skip wake-up
                // handling.
                if (appdialogApplication != null) {
                    appdialogApplication.setOnTopActivityActive(true);
                }

                setFileChooserCallback(callback);

                if (mode != null && mode.equals("image")) {

                    FilePickerBuilder.Companion.getInstance()
                            .setMaxCount(maxCount != null ? maxCount : 1)
                            .setActivityTheme(R.style.LibAppTheme)
                            .sortDocumentsBy(SortingTypes.name)
                            .pickPhoto(this);

                } else {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");

                        // Multiple selection is enabled only for maxCount above 1; a null maxCount
                        // means a single document.
                        if (maxCount != null && maxCount > 1) {
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        }
                        startActivityForResult(intent, NATIVE_FILEPICKER_REQUEST_CODE_DOC);
                    } else {
                        FilePickerBuilder.Companion.getInstance()
                                .setMaxCount(maxCount != null ? maxCount : 1)
                                .setActivityTheme(R.style.LibAppTheme)
                                .sortDocumentsBy(SortingTypes.name)
                                .pickFile(this);
                    }
                }
            }
        }
    }

    /**
     * Sets the on-top flag before the permission request so that returning from the system dialog
     * does not trigger wake-up handling in onResume.
     */
    public void getFileChooserPermissions() {

        if (appdialogApplication != null) {
            appdialogApplication.setOnTopActivityActive(true);
        }
        ActivityCompat.requestPermissions(this, AppdialogApplication.FILEPICKER_PERMISSIONS, MY_FILEPICKER_PERMISSIONS);
    }

    public boolean getIsWebViewReady() { return isWebViewReady; }

    /**
     * Appended scripts are joined with a semicolon and newline: a() followed by b() becomes
     * a();\nb(), which runs as one script at the next onload.
     */
    public void appendToScriptAppInit(String script) {
        Log.i(LOG_TAG, "Appended to scriptAppInit: " + script);
        if (this.scriptAppInit != null) {
            this.scriptAppInit = this.scriptAppInit + ";\n" + script;
        } else {
            this.scriptAppInit = script;
        }
    }

    /**
     * Sends the script as a JSON message with a script key and, when given, a callback key naming
     * the page function that receives the result. While no port is connected the script is only
     * logged and dropped, not queued.
     */
    public void evaluateJavascript(String script, String callback) {

        if (mPort != null) {
            JSONObject message = new JSONObject();
            try {
                message.put("script", script);
                if (callback != null) {
                    message.put("callback", callback);
                }
                mPort.postMessage(message);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not build JSON for sending javascript");
            }
        } else {
            Log.e(LOG_TAG, "mPort is not available for sending javascript " + script);
        }
    }

    /**
     * Falls back from the language index page to the plain index page in the file folder, then to
     * the index page bundled in the app assets.
     */
    public void showStartPage() {
        if(indexLang.exists()){
            Log.d(LOG_TAG,"loading html in language " + appdialogApplication.getLang() + " from data folder");
            currentPage = indexLang.toString();
            geckoSession.load(new GeckoSession.Loader().uri("file:///" + indexLang.toString()));
        }else if(index.exists()) {
            Log.d(LOG_TAG,"loading html from data folder");
            currentPage = index.toString();
            geckoSession.load(new GeckoSession.Loader().uri("file:///" + index.toString()));
        } else {
            Log.d(LOG_TAG,"loading default html");
            String indexStartPage = "file:///android_asset/app/index.html";
            currentPage = indexStartPage;
            geckoSession.load(new GeckoSession.Loader().uri(indexStartPage));
        }
    }

    /**
     * Called when a page has loaded: it marks the view ready, then runs the app script before the
     * page script, each once.
     */
    public void onload() {
        isWebViewReady = true;
        if (this.scriptAppInit != null) {
            Log.i(LOG_TAG, "Applying script from scriptAppInit: " + this.scriptAppInit);
            evaluateJavascript(this.scriptAppInit, null);
            this.scriptAppInit = null;
        }
        if (this.scriptPageInit != null)  {
            evaluateJavascript(this.scriptPageInit, null);
            this.scriptPageInit = null;
        }
    }

    /**
     * The duration is in milliseconds; Android O and later use a one-shot VibrationEffect at
     * default amplitude, older versions the older vibrate call.
     */
    public void vibrate(int duration) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(duration);
        }
    }

    /**
     * Registered in onCreate and launched by showFileChooser, with single, five-item and ten-item
     * limits.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    ActivityResultLauncher<PickVisualMediaRequest> pickMediaMulti5;
    ActivityResultLauncher<PickVisualMediaRequest> pickMediaMulti10;

    /**
     * Runs before onCreate, so every resource lookup in this activity goes through the context
     * returned by LocaleManager.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Set the locale for the activity context
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

}
