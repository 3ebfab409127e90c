/*
 * Shows the launch screen while the application object starts up, and hands control to the web
 * view screen when one already exists. On every start it registers itself with
 * AppdialogApplication and passes on a landing page from the intent. It then shows splash images
 * from the assets, or the built-in frame animation when there is no custom icon. If no web view
 * screen exists, it builds one background thread that runs startup, unzip, timeouts and the
 * sync-state read, and checkForGeneralPermissions starts that thread. The show* and
 * allowTouchToStart methods post their view changes to the UI thread, so they may be called from
 * any thread.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.synoza.appdialog.iab.IabHelper;
import com.synoza.appdialog.iab.IabResult;
import com.synoza.util.Config;

import java.io.IOException;
import java.io.InputStream;

public class SplashScreenActivity extends Activity {

    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    private final String LOG_TAG = getClass().getName();

    private Context mContext;

    /**
     * Background worker for startup, built at most once per instance in onStart; a Thread can be
     * started only once, so the later start sites first check for Thread.State.NEW.
     */
    private Thread mainThread;
    private TextView mTextView;

    /**
     * Created on the worker thread only when a billing public key is set; the setup callback reads
     * it again when it runs.
     */
    private IabHelper mHelper;
    /**
     * Assigned only by startAnimation, so it stays null when a custom splash icon was shown, and
     * stopAnimation has to allow for that.
     */
    private AnimationDrawable _animation;
    private AppdialogApplication appdialogApplication;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int MY_GENERAL_PERMISSIONS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate => SplashScreenActivity");
        super.onCreate(savedInstanceState);
        mContext = this;
        // Window features must be requested before setContentView, or Android throws an
        // AndroidRuntimeException.
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);
    }

    public void onStart() {
        Log.d(LOG_TAG, "onStart => SplashScreenActivity");
        super.onStart();

        appdialogApplication = (AppdialogApplication) getApplication();

        // Set again on every start, so the application refers to the instance that is currently
        // visible.
        appdialogApplication.setSplashScreenActivity(this);

        // a tapped notification names the page that the web view shows
        if (getIntent().getStringExtra("landingPage") != null) {
            appdialogApplication.setLandingPage(getIntent().getStringExtra("landingPage"));
            // Removed after it is copied, so a later onStart with the same intent does not apply
            // the landing page a second time.
            getIntent().removeExtra("landingPage");
        }

        // Check if custom splash screen images were added
        boolean customSplash = showCustomSplashScreen();

        // The animation replaces the logo image, so it runs only when no custom icon asset was
        // found.
        if (!customSplash) {
            startAnimation();
        }

        WebViewActivity webViewActivity = appdialogApplication.getWebViewActivity();
        // if the webview activity instance was recovered
        // start just the activity without splash (from the backstate of the
        // app)
        if (webViewActivity != null) {
            Intent intent = new Intent(mContext,
                    WebViewActivity.class);
            // REORDER_TO_FRONT brings the existing web view instance forward instead of creating
            // another one; the worker thread is then never built.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return;
        }

        // The thread is only built here, once per screen. checkForGeneralPermissions starts it.
        if (mainThread != null) {
            return;
        }
        mainThread = new Thread() {
            @Override
            public void run() {
                // prepare gives this thread a message queue, which code that creates Handlers on
                // it needs; Looper.loop at the end then blocks and keeps the thread processing
                // messages until its looper quits.
                Looper.prepare();

                // These three steps run in this order on the worker thread, off the UI thread.
                appdialogApplication.startup();

                appdialogApplication.unzip();

                appdialogApplication.initTimeouts();

                String base64EncodedPublicKey = "";

                // start in-app billing only if a public key is defined
                if (!base64EncodedPublicKey.equals("")) {
                    mHelper = new IabHelper(mContext, base64EncodedPublicKey);

                    // enable debug logging (for a production application, you
                    // should set this to false).
                    mHelper.enableDebugLogging(true);

                    // Start connection to In-App-Billing-Service
                    Log.d(LOG_TAG, "Starting IaB setup.");
                    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            Log.d(LOG_TAG, "IaB setup finished.");

                            if (!result.isSuccess()) {
                                Log.w(LOG_TAG, "Problem setting up in-app billing: " + result);
                                appdialogApplication.readSyncState();
                            } else {
                                // If mHelper is null when the callback runs, it returns without
                                // storing tokens or reading the sync state.
                                if (mHelper == null) {
                                    return;
                                }

                                // Get all tokens of subscribed products
                                appdialogApplication.setProductTokens(mHelper
                                        .getSubscriptionTokens());

                                // Get app version and installed products
                                appdialogApplication.readSyncState();
                            }
                        }
                    });
                } else {

                    // Get app version and installed products
                    appdialogApplication.readSyncState();
                }

                Looper.loop();
            }
        };

        // Starts mainThread; a permission result that arrives afterwards finds it already started
        // and leaves it alone.
        checkForGeneralPermissions();

    }

    @Override
    public void onBackPressed() {
        // Back does not just close this screen; the application's finishAll handles it instead.
        appdialogApplication.finishAll();
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy is called");
        Log.d(LOG_TAG, "thread name: " + Thread.currentThread().getName());
        super.onDestroy();

    }

    /**
     * Shows splash icon and background from the app assets, if present.
     *
     * @return true if a custom splash icon was found
     */
    private boolean showCustomSplashScreen() {

        boolean iconExists = false;

        try {
            InputStream is;
            ImageView splash = (ImageView) findViewById(R.id.splash_logo);
            is = null;
            // The PNG icon is tried first, and the SVG asset is opened only when the PNG is
            // missing.
            try {
                is = appdialogApplication.getAssets().open("app/splash/icon.png");
            } catch (IOException e) {
                try {
                    is = appdialogApplication.getAssets().open("app/splash/icon.svg");
                } catch (IOException e1) {
                }
            }
            if (is != null) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;

                Drawable drawable = Drawable.createFromStream(is, null);
                is.close();
                splash.setImageDrawable(drawable);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) splash
                        .getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                // The logo is sized from the screen width; for example, a display 1080 pixels wide
                // gives round(1080 / 2.2) = 491 pixels.
                lp.width = (int) Math.round(width / 2.2);
                splash.setLayoutParams(lp);

                RelativeLayout splashLogoContainer = (RelativeLayout) findViewById(R.id.splash_logo_container);
                // The container's minimum height comes from the screen height; for example, 1920 /
                // 1.7 rounds to 1129 pixels.
                splashLogoContainer.setMinimumHeight((int) Math.round(height / 1.7));

                // With a custom icon, the app name and separator are hidden and the loading
                // spinner is shown in their place.
                TextView appName = (TextView) findViewById(R.id.app_name);
                appName.setVisibility(View.GONE);

                View separator = findViewById(R.id.separator);
                separator.setVisibility(View.GONE);

                ProgressBar loadingSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);
                loadingSpinner.setVisibility(View.VISIBLE);

                iconExists = true;
            }

            is = null;
            // The background is looked up whether or not an icon was found: PNG first, then JPG.
            try {
                is = appdialogApplication.getAssets().open("app/splash/background.png");
            } catch (IOException e) {
                try {
                    is = appdialogApplication.getAssets().open("app/splash/background.jpg");
                } catch (IOException e1) {
                }
            }
            if (is != null) {
                ImageView background = (ImageView) findViewById(R.id.splashscreenBackground);
                Drawable drawable = Drawable.createFromStream(is, null);
                is.close();
                background.setImageDrawable(drawable);
                background.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // Any exception ends both lookups. The flag keeps the value it had, so a failure while
            // loading the background after the icon was set still returns true.
            Log.w(LOG_TAG, e.getLocalizedMessage());
        }
        return iconExists;
    }

    @Override
    public void onPause() {
        Log.d(LOG_TAG, "onPause is called");

        super.onPause();
    }

    public void startAnimation() {

        ImageView splashLogo = (ImageView) findViewById(R.id.splash_logo);
        splashLogo.setImageResource(R.drawable.animround_log);

        // The cast expects animround_log to be an animation-list drawable; any other drawable type
        // would throw ClassCastException here.
        _animation = (AnimationDrawable) splashLogo.getDrawable();
        _animation.start();
    }

    public void stopAnimation() {

        // Sets the slide transition for the screen change that follows.
        this.overridePendingTransition(R.animator.right_in, R.animator.left_out);

        // Null when the custom splash replaced the animation, in which case there is nothing to
        // stop.
        if (_animation != null) {
            if (_animation.isRunning()) {
                _animation.stop();
            }
        }
    }

    public void showProgress(final int percent) {

        // For example, percent 42 shows the update_title string followed by "......42%".
        runOnUiThread(new Runnable() {
            public void run() {
                mTextView = (TextView) findViewById(R.id.info);
                mTextView.setText(getResources().getString(R.string.update_title) + "......"
                        + percent + "%");
            }
        });
    }

    public void showMessage(final String text) {

        runOnUiThread(new Runnable() {
            public void run() {
                mTextView = (TextView) findViewById(R.id.info);
                mTextView.setText(text);
            }
        });
    }

    public void showAdditionalMessage(final String text) {

        runOnUiThread(new Runnable() {
            public void run() {
                TextView tv = (TextView) findViewById(R.id.info2);
                tv.setText(text);
                // info2 stays hidden until the first additional message arrives.
                tv.setVisibility(View.VISIBLE);
            }
        });
    }

    public void allowTouchToStart() {

        runOnUiThread(new Runnable() {
            public void run() {
                RelativeLayout splashScreen = (RelativeLayout) findViewById(R.id.splashscreen);
                splashScreen.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Each touch, not only the first, reports STATE_SKIPSPLASH. Returning
                        // false leaves the touch unconsumed.
                        appdialogApplication.stateChange(AppdialogApplication.STATE_SKIPSPLASH);
                        return false;
                    }
                });
            }
        });
    }

    public void showToast(final String text) {

        runOnUiThread(new Runnable() {
            public void run() {
                // Uses the application context, so the toast does not hold on to this activity.
                Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
                toast.show();
            }
        });

    }

    public void checkForGeneralPermissions() {

        SharedPreferences prefs = Config.getActivityPreferences(this);
        // Holds "denied" once the user has refused the permission request;
        // onRequestPermissionsResult stores that value.
        String choiceExtPermission = prefs.getString("extPermission", "");

        // Permissions missing, external storage available and access not denied by the user
        if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.RUNTIME_PERMISSIONS)
                && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && !choiceExtPermission.equals("denied")) {

            // Set internal storage for relevant config
            SharedPreferences.Editor editor = prefs.edit();
            // The intStorage flag is written only when all three conditions hold; otherwise it is
            // left as it is.
            editor.putBoolean("intStorage", true);
            editor.apply();

            // Finally, read app version and installed product IDs
            mainThread.start();

        } else {

            // Finally, read app version and installed product IDs
            mainThread.start();
        }

    }

    public void showPermissionRationale() {

        // Skips the dialog while the activity is finishing, because showing a window on a
        // finishing activity can fail.
        if (!isFinishing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
            String message = getResources().getString(R.string.permission_rationale);

            builder.setTitle(R.string.title_info);
            builder.setMessage(message);
            // Not cancelable, so the only way out is the proceed button, which leads to the system
            // permission request.
            builder.setCancelable(false);

            builder.setPositiveButton(R.string.proceed_btn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    dialog.dismiss();

                    // Show permission request dialog
                    getGeneralPermissions();
                }
            });

            final Dialog noticeDialog = builder.create();
            noticeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            noticeDialog.show();
        }
    }

    public void getGeneralPermissions() {

        // The outcome arrives in onRequestPermissionsResult under MY_GENERAL_PERMISSIONS.
        ActivityCompat.requestPermissions(this, AppdialogApplication.RUNTIME_PERMISSIONS,
                MY_GENERAL_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        switch (requestCode) {
            case MY_GENERAL_PERMISSIONS: {

                // Only the first permission's result is checked. An empty result array, as for an
                // interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted

                    // Make sure folders are initialized
                    appdialogApplication.getOperationFileHelper().initFolders();

                    if (mainThread.getState() == Thread.State.NEW) { // checkForGeneralPermissions may have started it
                        mainThread.start();
                    }

                } else {

                    // Remember that the user denied access
                    SharedPreferences pref = Config.getActivityPreferences(mContext);
                    SharedPreferences.Editor editor = pref.edit();
                    // Once stored, this makes later checkForGeneralPermissions calls leave the
                    // intStorage flag untouched.
                    editor.putString("extPermission", "denied");
                    editor.apply();

                    // permission denied, proceed anyway
                    if (mainThread.getState() == Thread.State.NEW) {
                        mainThread.start();
                    }
                }
                break;
            }
            default: {
                // Unknown request codes still start the worker if it has not started yet, so
                // startup is never held back.
                if (mainThread.getState() == Thread.State.NEW) {
                    mainThread.start();
                }
                break;
            }
        }
    }

}
