package com.synoza.appdialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.synoza.util.OperationFileHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android for the app under Robolectric, as a rule of each test: starts the manifest's start-up provider, launches
 * the launcher activity, runs the main looper, and launches the app's own activities when the app
 * starts them. Intents for other apps are kept in {@link #external}.
 */
public class AppHost extends org.junit.rules.ExternalResource {

    public final List<Intent> external = new ArrayList<>();
    public final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    public ActivityController<WebViewActivity> webView;

    @Override
    protected void before() {
        // each test is a new process: the libraries' start-up state begins anew
        clearStatic(androidx.startup.AppInitializer.class, "sInstance");
        clearStatic(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance");
        clearStatic(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance");
        Robolectric.setupContentProvider(InitializationProvider.class, "com.synoza.appdialog.androidx-startup");
        // a device with its shared storage mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        android.os.Environment.getExternalStorageDirectory().mkdirs();
    }

    private static Stage stage(Activity activity) {
        return ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity);
    }

    /** Takes the activity through the steps it has still to go to its end. */
    private static void end(ActivityController<? extends Activity> controller) {
        Stage stage = stage(controller.get());
        if (stage == Stage.RESUMED) {
            controller.pause();
        }
        if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED) {
            controller.stop();
        }
        if (stage != Stage.DESTROYED) {
            controller.destroy();
        }
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the activities, as when the process ends, so that nothing of them lasts into the next test. */
    @Override
    protected void after() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            end(controllers.get(i));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public AppdialogApplication app() {
        return (AppdialogApplication) RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher does, and runs it until the web view shows its start page. */
    public AppHost launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), SplashScreenActivity.class);
        controllers.add(Robolectric.buildActivity(SplashScreenActivity.class, intent).setup());
        runUntil(() -> webView != null && page() != null);
        // the start page tells the app that it has loaded
        page().sendFromPage(new JSONObject().put("command", "onload"));
        step();
        return this;
    }

    /** Runs the main looper until the condition holds; fails after 30 seconds. */
    public void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in time");
            }
            step();
        }
    }

    /** Lets the app's threads work a little and runs what they posted. */
    public void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            start(intent);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers)) {
            if (controller.get().isFinishing()) {
                end(controller);
            }
        }
    }

    private void start(Intent intent) {
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (name.equals(WebViewActivity.class.getName())) {
            if (webView == null || webView.get().isDestroyed()) {
                webView = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
                controllers.add(webView);
            } else if (stage(webView.get()) == Stage.RESUMED) {
                webView.pause().newIntent(intent).resume();
            } else {
                webView.newIntent(intent).restart().resume();
            }
        } else if (name.startsWith("com.synoza.appdialog.")) {
            try {
                Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
                controllers.add(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        } else {
            external.add(intent);
        }
    }

    /** The page side of the bridge port, or null before a page is shown. */
    public WebExtension.Port page() {
        GeckoView view = webView.get().findViewById(R.id.activity_main);
        return view.getSession() == null ? null : view.getSession().getPagePort();
    }

    public org.mozilla.geckoview.GeckoSession session() {
        GeckoView view = webView.get().findViewById(R.id.activity_main);
        return view.getSession();
    }

    public String currentUri() {
        return session().getCurrentUri();
    }

    /** Sends a bridge message from the page as its content script does. */
    public void send(String command, String params, String callback) throws Exception {
        JSONObject message = new JSONObject().put("command", command).put("params", new JSONObject(params));
        if (callback != null) {
            message.put("callback", callback);
        }
        page().sendFromPage(message);
        step();
    }

    /** Sets a value of the installed info.xml, as a server package would. */
    public void setInfo(String tag, String value) {
        File info = new File(app().getOperationFileHelper().getFileFolder(), "info.xml");
        if (OperationFileHelper.updateXMLFile(info, tag, value) != 1) {
            throw new AssertionError("info.xml has no " + tag + " to set to " + value);
        }
        app().readServerXMLInfo();
    }

    /** Waits until the app is idle again (no sync, download, unzip or call running). */
    public void runUntilIdle() {
        step();
        runUntil(() -> app().getApplicationState() == 0);
        step();
    }

    /** Clicks a button (DialogInterface.BUTTON_...) of the alert dialog shown last. */
    public void clickAlert(int which) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("No alert dialog shows");
        }
        dialog.getButton(which).performClick();
        step();
    }

    /** Clicks a view (R.id...) of the dialog shown last. */
    public void clickDialog(int id) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("No dialog shows");
        }
        dialog.findViewById(id).performClick();
        step();
    }

    /** The text of the toast shown last, or null. */
    public static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** A file of the installed web app. */
    public File installed(String name) {
        return new File(app().getOperationFileHelper().getFileFolder(), name);
    }

    /** The page asks for an update in the mode ("", apply, silent, background), with an optional landing page. */
    public void update(String mode, String landingPage) throws Exception {
        send("update", "{\"value\":\"" + mode + "\",\"landingPage\":" + (landingPage == null ? "null" : "\"" + landingPage + "\"") + "}", null);
    }

    /** The script posted to the page last. */
    public String lastScript() {
        List<String> scripts = scripts();
        return scripts.get(scripts.size() - 1);
    }

    /** The scripts posted to the page so far. */
    public List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (JSONObject message : page().getPosted()) {
            scripts.add(message.optString("script"));
        }
        return scripts;
    }
}
