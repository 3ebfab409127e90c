/*
 * Exercises the page bridge's dialogs, server calls, stored values and state or identity queries.
 * Each test launches through `AppHost`, sends a bridge call as an action name, a JSON argument and
 * an optional callback name, and then checks three things. These are the JavaScript the host hands
 * back (`lastScript` for the newest, `scripts` for all), the latest Robolectric dialog, and the
 * requests the `ServerFixture` server logged per action. Value queries answer as
 * `callback(JSON.stringify({...}))`, while server calls hand their parameters back as
 * `callback('json')`.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.synoza.util.Config;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The page's bridge: dialogs, server calls, values, state and identity (JOBS 8, 9, 10, 12). */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Rule
    public AppHost host = new AppHost();

    @Rule
    public ServerFixture fixture = new ServerFixture();


    /**
     * Title of the newest alert dialog; if none was shown yet, the shadow lookup fails.
     */
    private static String alertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void alertsConfirmsAndToasts() throws Exception {
        host.launch();
        // Each pair maps the page's type to the expected dialog title; a null type must fall back
        // to "Message".
        String[][] types = { { "WARN", "Warning" }, { "ERROR", "Error" }, { "SUCCESS", "Success" }, { null, "Message" } };
        for (String[] type : types) {
            // A null type is written as the JSON literal null rather than the string "null".
            host.send("alert", "{\"text\":\"Hello\",\"type\":" + (type[0] == null ? "null" : "\"" + type[0] + "\"") + "}", null);
            assertEquals(type[1], alertTitle());
            assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }

        host.send("confirm", "{\"message\":\"Sure?\",\"title\":\"Q\"}", "yes");
        // Declining must not run the callback; only the positive button injects the guarded call.
        host.clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(host.scripts().contains("if (typeof yes == 'function') yes();"));
        host.send("confirm", "{\"message\":\"Sure?\",\"title\":\"Q\"}", "yes");
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("if (typeof yes == 'function') yes();", host.lastScript());

        host.send("showToast", "{\"text\":\"Saved\"}", null);
        assertEquals("Saved", AppHost.toast());
    }

    @Test
    public void serverCallAnswersReachThePage() throws Exception {
        host.launch();
        fixture.write("page2.html", "<html>two</html>");

        // The params value is itself JSON inside a JSON string, hence the double escaping. The
        // server's echoed message shows as an alert, its callback script runs, and "done" gets the
        // params text back in single quotes.
        host.send("callServer", "{\"params\":\"{\\\"message\\\":\\\"Hi\\\",\\\"callback\\\":\\\"serverSaid()\\\"}\"}", "done");
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Hi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(host.scripts().contains("serverSaid()"));
        assertTrue(host.scripts().contains("done('{\"message\":\"Hi\",\"callback\":\"serverSaid()\"}')"));
        assertEquals("call", fixture.server.requests("call").get(0).get("action"));

        // An absolute URL replaces the app's own endpoint; a `landingPage` with `sync` first asks
        // through a `CustomDialog`, and confirming it loads that page.
        host.send("callServerExternal", "{\"url\":\"http://127.0.0.1:8765/other/api.php\",\"params\":\"{\\\"landingPage\\\":\\\"page2.html\\\",\\\"sync\\\":true}\"}", null);
        host.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.synoza.util.CustomDialog);
        host.clickDialog(R.id.positiveButton);
        host.runUntil(() -> host.currentUri().endsWith("/page2.html"));
        // The second logged call is the external one, so its path is the one given in the URL.
        assertEquals("/other/api.php", fixture.server.requests("call").get(1).get("path"));

        // With a landing page, the callbacks wait until the new page reports `onload`; then the
        // server's callback and the page callback run in one script, server callback first.
        host.send("callServer", "{\"params\":\"{\\\"landingPage\\\":\\\"page2.html\\\",\\\"callback\\\":\\\"highlightRow(4)\\\"}\"}", "afterHarvest");
        // State 0 is awaited so that `onload` is sent only after the landing page has been
        // reached.
        host.runUntil(() -> host.app().getApplicationState() == 0);
        host.send("onload", "{}", null);
        assertTrue(host.lastScript().startsWith("highlightRow(4);\nafterHarvest('{"));
    }

    @Test
    public void queuedCallsRunOneAfterTheOther() throws Exception {
        host.launch();
        host.send("callServer", "{\"params\":\"{\\\"n\\\":1}\"}", "first");
        // The queued call must wait for the plain one: its callback appears later in the script
        // log and the server sees exactly two calls.
        host.send("callServerQueued", "{\"params\":\"{\\\"n\\\":2}\"}", "second");
        host.runUntil(() -> host.scripts().contains("second('{\"n\":2}')"));
        assertTrue(host.scripts().indexOf("first('{\"n\":1}')") < host.scripts().indexOf("second('{\"n\":2}')"));
        assertEquals(2, fixture.server.requests("call").size());

        host.send("callServer", "{\"params\":\"{\\\"n\\\":3}\"}", "third");
        host.runUntil(() -> host.scripts().contains("third('{\"n\":3}')"));
        List<java.util.Map<String, String>> calls = fixture.server.requests("call");
        // Every call carries a nonce, and `getLastNonce` reports the third call's, the most recent
        // one.
        assertTrue(calls.stream().allMatch(call -> call.get("nonce") != null));
        host.send("getLastNonce", "{}", "cb");
        assertEquals("cb(JSON.stringify({\"lastNonce\":\"" + calls.get(2).get("nonce") + "\"}))", host.lastScript());
    }

    @Test
    public void multipartCallSendsTheUploadFiles() throws Exception {
        host.launch();
        java.io.File upload = new java.io.File(host.app().getOperationFileHelper().getUploadFolder(), "photo.jpg");
        // A file placed in the upload folder is sent as a multipart part keyed by its file name.
        com.synoza.util.OperationFileHelper.copyInputStreamToFile(new java.io.ByteArrayInputStream("JPEGDATA".getBytes()), upload);

        host.send("callServerMultipart", "{\"params\":\"{}\",\"files\":[\"photo.jpg\"]}", "sent");
        host.runUntil(() -> host.scripts().contains("sent('{}')"));
        assertEquals("JPEGDATA", new String(fixture.server.uploads.get("photo.jpg")));
    }

    @Test
    public void valuesAreKeptForThePage() throws Exception {
        host.launch();
        // A preference written directly (not through `setValue`) must survive `clearAllValues`,
        // which clears only the page's values.
        Config.getActivityPreferences(host.app()).edit().putString("lastSyncKeep", "x").commit();
        host.send("setValue", "{\"key\":\"name\",\"value\":\"Ann\"}", null);
        host.send("getValue", "{\"key\":\"name\"}", "got");
        assertEquals("got(JSON.stringify({\"value\":\"Ann\"}))", host.lastScript());

        host.send("clearAllValues", "{}", "cleared");
        assertEquals("cleared()", host.lastScript());
        host.send("getValue", "{\"key\":\"name\"}", "got");
        // A cleared or unknown key answers with an empty string, not null.
        assertEquals("got(JSON.stringify({\"value\":\"\"}))", host.lastScript());
        assertTrue(Config.getActivityPreferences(host.app()).contains("lastSyncKeep"));
    }

    @Test
    public void stateAndIdentity() throws Exception {
        host.launch();
        // User and OTP key are set directly on the host before the queries read them.
        host.setInfo("user", "ann");
        host.setInfo("otpKey", "JBFHX9CSUMMI2IFV");

        host.send("getAppState", "{}", "cb");
        assertEquals("cb(JSON.stringify({\"appState\":\"fresh\"}))", host.lastScript());
        host.send("getContainerVersion", "{}", "cb");
        assertEquals("cb(JSON.stringify({\"containerVersion\":\"6.6\"}))", host.lastScript());
        host.send("getLastSyncDate", "{}", "cb");
        assertEquals("cb(JSON.stringify({\"lastSyncDate\":\"" + host.app().getLastSyncDate() + "\"}))", host.lastScript());
        host.send("getUser", "{}", "cb");
        assertEquals("cb(JSON.stringify({\"user\":\"ann\"}))", host.lastScript());
        host.send("update", "{\"value\":\"silent\"}", null);
        // The silent update must cause a sync request; the test waits for the second one logged
        // and expects `getLastNonce` to return its nonce.
        host.runUntil(() -> fixture.server.requests("sync").size() == 2);
        host.send("getLastNonce", "{}", "cb");
        assertEquals("cb(JSON.stringify({\"lastNonce\":\"" + fixture.server.requests("sync").get(1).get("nonce") + "\"}))", host.lastScript());
        host.send("getOTP", "{}", "cb");
        // The expected OTP is computed from the same key for the current time, so both sides must
        // fall into the same time step.
        int otp = new GoogleAuthenticator().getTotpPassword("JBFHX9CSUMMI2IFV");
        assertEquals("cb(JSON.stringify({\"OTP\":\"" + otp + "\"}))", host.lastScript());
        host.send("isOnline", "{}", "cb");
        assertEquals("cb(JSON.stringify({\"isOnline\":\"Y\"}))", host.lastScript());
        host.send("isAppInstalled", "{\"packageName\":\"com.synoza.appdialog\"}", "cb");
        assertEquals("cb(JSON.stringify({\"isAppInstalled\":\"Y\"}))", host.lastScript());
        // An unknown package answers "N" rather than failing.
        host.send("isAppInstalled", "{\"packageName\":\"org.example.none\"}", "cb");
        assertEquals("cb(JSON.stringify({\"isAppInstalled\":\"N\"}))", host.lastScript());
    }

    @Test
    public void pushStateComesFromTheServer() throws Exception {
        host.launch();
        host.send("getPushState", "{}", "cb");
        // Without an FCM token the call only toasts and sends nothing to the server.
        assertEquals(host.app().getString(R.string.fcm_not_available), AppHost.toast());

        host.app().setTokenFCM("token-1");
        // The stub's push answers are keyed by the app's UUID, or by the empty string when it has
        // none.
        fixture.server.push.put(host.app().getServerXMLInfo().getUuid() == null ? "" : host.app().getServerXMLInfo().getUuid(), "N");
        host.send("getPushState", "{}", "cb");
        assertEquals("cb(JSON.stringify({\"pushState\":\"N\"}))", host.lastScript());
        assertEquals("check", fixture.server.requests("fcm").get(0).get("method"));
    }
}
