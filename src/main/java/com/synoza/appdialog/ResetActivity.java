/*
 * Resets the app's stored content when started, without showing a screen of its own. It calls the
 * page's postReset hook, then deletes the data folder and rebuilds it from the bundled "app"
 * assets. It then reloads the server XML info, regenerates the internal JavaScript file, clears
 * the saved preferences, restarts the web view and finishes.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.synoza.util.Config;
import com.synoza.util.OperationFileHelper;

import java.io.File;

/**
 * ResetActivity to restart file storage after cleaning files and copying new file from assets.
 */
public class ResetActivity extends Activity {
    private final String LOG_TAG = this.getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppdialogApplication appdialogApplication = (AppdialogApplication) getApplication();
        appdialogApplication.addActivity(this);
        // The page-side postReset hook runs only if the page defines it; the null callback means
        // its result is ignored.
        appdialogApplication.evaluateJavascript("if (typeof window.postReset == 'function') {window.postReset();}", null);

        File dataFolder = appdialogApplication.getOperationFileHelper().getDataFolder();
        Log.d(LOG_TAG, "Deleting dataFolder: " + dataFolder.toString());
        // The whole data folder is removed first so the asset copy starts from empty folders.
        OperationFileHelper.RecursionDeleteFile(dataFolder);
        // A failure while rebuilding is only printed; preferences are still cleared and the web
        // view still restarts.
        try {
            // copy local assets
            appdialogApplication.getOperationFileHelper().initFolders();
            OperationFileHelper.copyAssetDirToDataDir(this, "app", appdialogApplication.getOperationFileHelper().getFileFolder());
            // read serverXML from local copy
            appdialogApplication.readServerXMLInfo();

            // write internal js file
            appdialogApplication.generateInternalJs();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // reset SharedPreferences
        SharedPreferences preferences = Config.getActivityPreferences(ResetActivity.this);
        // commit writes synchronously, so preferences are empty before the web view restarts.
        preferences.edit().clear().commit();

        // restart web view
        overridePendingTransition(R.animator.right_in, R.animator.left_out);
        appdialogApplication.restartWebView();
        finish();

    }

    /**
     * Opens WebViewActivity with the landingPage extra, then closes this activity.
     */
    private void restartMainActivity(boolean landingPage) {

        Intent intent = new Intent();
        intent.putExtra("landingPage", landingPage);
        intent.setClass(this, WebViewActivity.class);
        startActivity(intent);
        overridePendingTransition(R.animator.right_in, R.animator.left_out);

        // finish current activity
        finish();
    }
}
