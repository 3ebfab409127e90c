/*
 * Robolectric tests that call WebViewJavaScriptInterface methods directly in Java, as a page
 * script would, and that use the activity's options menu. Each test builds a bridge on the running
 * web view activity. It then checks the outcome through return values, toasts, dialogs, requested
 * permissions, scripts sent back to the page and requests logged by the sync server. Permission
 * answers are fed in by calling onRequestPermissionsResult with the request codes that
 * WebViewActivity exposes.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.Switch;

import com.synoza.appdialog.iab.IaBActivity;
import com.synoza.util.WebViewJavaScriptInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The interface's public calls and the options menu (JOBS 18, 22). */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Rule
    public AppHost host = new AppHost();

    @Rule
    public ServerFixture fixture = new ServerFixture();

    private WebViewJavaScriptInterface bridge() {
        // Each call makes a new bridge bound to the current web view activity and the app's
        // resources.
        return new WebViewJavaScriptInterface(host.webView.get(), host.app().getResources());
    }


    @Test
    public void purchaseEndsUnpaidWithoutBilling() throws Exception {
        host.launch();
        // launchPurchase starts IaBActivity with the sku as an extra. Without billing in the test,
        // that activity ends with RESULT_CANCELED and is destroyed.
        bridge().launchPurchase("premium");
        host.step();
        // The billing activity is the last controller AppHost recorded.
        Activity billing = host.controllers.get(host.controllers.size() - 1).get();
        assertTrue(billing instanceof IaBActivity);
        assertEquals("premium", billing.getIntent().getStringExtra("sku"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(billing).getResultCode());
        assertTrue(billing.isDestroyed());
    }

    @Test
    public void smsNeedsPermission() throws Exception {
        host.launch();
        WebViewJavaScriptInterface bridge = bridge();
        // Without SEND_SMS, sendSMS returns N and shows the sms_failure toast naming the number.
        assertEquals("N", bridge.sendSMS("+4912345", "Hi"));
        assertEquals(host.app().getString(R.string.sms_failure, "+4912345"), AppHost.toast());

        // isSMSAllowed reports through the named callback once the result for the SMS request code
        // comes in; a grant gives allowed(true).
        bridge.isSMSAllowed("allowed");
        host.webView.get().onRequestPermissionsResult(WebViewActivity.MY_SMS_PERMISSIONS,
                new String[] { Manifest.permission.SEND_SMS }, new int[] { PackageManager.PERMISSION_GRANTED });
        host.step();
        assertEquals("allowed(true)", host.lastScript());

    }

    @Test
    public void recordingPermissionAnswerReachesThePage() throws Exception {
        host.launch();
        // The recording request first shows an alert, and only its positive button leads to the
        // Android request for RECORD_AUDIO.
        bridge().getRecordingPermission("rec");
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(host.webView.get()).getLastRequestedPermission().requestedPermissions[0]);
        host.webView.get().onRequestPermissionsResult(WebViewActivity.MY_RECORDING_PERMISSIONS,
                new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
        host.step();
        assertEquals("rec('{\"recordingPermission\":\"Y\"}')", host.lastScript());
    }

    @Test
    public void demoSettingsSwitchTheAppAndSync() throws Exception {
        host.launch();
        // config opens the demo settings dialog showing the current app id. Saving a changed id
        // shows the changed toast and starts a new sync. That second sync request carries the new
        // app id and lfsync 0.
        bridge().config();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText appId = dialog.findViewById(R.id.demo_setting_appid);
        assertEquals("demoapp", appId.getText().toString());
        appId.setText("otherapp");
        host.clickDialog(R.id.demosaveButton);

        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(host.app().getString(R.string.demo_setting_appid_changed)));
        host.runUntil(() -> fixture.server.requests("sync").size() == 2);
        assertEquals("otherapp", fixture.server.requests("sync").get(1).get("app"));
        assertEquals("0", fixture.server.requests("sync").get(1).get("lfsync"));
    }

    @Test
    public void pushIsSwitchedAtTheServer() throws Exception {
        host.launch();
        // The app id is changed first so that the later fcm request can be checked for it.
        host.setInfo("app", "otherapp");
        WebViewJavaScriptInterface bridge = bridge();
        // The gcmsetting dialog shows the push switch turned on, and setting then opens a dialog
        // of its own.
        bridge.gcmsetting();
        Switch push = ShadowDialog.getLatestDialog().findViewById(R.id.gcm_msg_on);
        assertTrue(push.isChecked());
        bridge.setting();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // While no FCM token is set, active returns 2 and shows fcm_not_available. Once a token is
        // set, deactive and active each return 1 and set the server's single push flag to N and
        // then to Y.
        assertEquals(2, bridge.active());
        assertEquals(host.app().getString(R.string.fcm_not_available), AppHost.toast());
        host.app().setTokenFCM("token-4");
        assertEquals(1, bridge.deactive());
        assertEquals(host.app().getString(R.string.gcm_message_deactive), AppHost.toast());
        assertEquals("N", fixture.server.push.values().iterator().next());
        assertEquals(1, bridge.active());
        assertEquals("Y", fixture.server.push.values().iterator().next());
        assertEquals("otherapp", fixture.server.requests("fcm").get(0).get("app"));
    }

    @Test
    public void identityBuildAndMenu() throws Exception {
        host.launch();
        WebViewJavaScriptInterface bridge = bridge();
        // Identity values come from the bundled configuration: app id demoapp, the sender id as
        // configured, and build mode off.
        assertEquals("demoapp", bridge.getAppID());
        assertEquals("YOUR_FCM_SENDER_ID", bridge.getProdID());
        assertFalse(bridge.getBuildMode());
        bridge.showNoInternetText();
        assertEquals(host.app().getString(R.string.no_internet), AppHost.toast());

        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(host.app());
        // The menu offers update and reset. Update asks for confirmation, and confirming it runs a
        // second sync.
        host.webView.get().onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_update) != null && menu.findItem(R.id.action_reset) != null);
        assertTrue(host.webView.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_update)));
        host.clickAlert(android.content.DialogInterface.BUTTON_POSITIVE);
        host.runUntil(() -> fixture.server.requests("sync").size() == 2);
        // The looper is run until idle so the update has finished before a file is added.
        host.runUntilIdle();
        // A file that is not part of the bundled app is installed, and confirming reset removes
        // it.
        java.io.File mine = host.installed("mine.html");
        com.synoza.util.OperationFileHelper.copyInputStreamToFile(new java.io.ByteArrayInputStream("x".getBytes()), mine);
        assertTrue(host.webView.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_reset)));
        host.clickAlert(android.content.DialogInterface.BUTTON_POSITIVE);
        host.runUntil(() -> !mine.exists());

        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) host.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, the update item shows the no_internet toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(host.webView.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_update)));
        assertEquals(host.app().getString(R.string.no_internet), AppHost.toast());
    }
}
