/*
 * Robolectric tests that launch the app against a sync server fixture and check what the splash
 * screen, the installed files, the stored sync info and the server's recorded requests show after
 * each kind of sync answer. JUnit 4 makes a new test instance for each method, so every test gets
 * its own AppHost and ServerFixture through the two rules. Fixture files and settings are written
 * before host.launch() so that the first sync check sees them. Later steps change stored info
 * values with setInfo or start further checks with host.update, then wait with runUntil for
 * asynchronous results such as toasts, dialogs or new requests.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.synoza.util.OperationFileHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Start (JOBS 1) and the answers of the sync check (JOBS 2). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public AppHost host = new AppHost();

    @Rule
    public ServerFixture fixture = new ServerFixture();

    /**
     * Reads the text of the info TextView in the activity held by the first entry of
     * host.controllers, which the tests compare with the splash message resources; a view of
     * another type there would throw ClassCastException.
     */
    private static String splashInfo(AppHost host) {
        return ((TextView) host.controllers.get(0).get().findViewById(R.id.info)).getText().toString();
    }

    @Test
    public void startInSyncSaysSo() throws Exception {
        host.launch();
        // With unchanged fixture content the first answer calls for no update, so the splash shows
        // noneed_update, and the first recorded sync request must carry the app id and the bundled
        // last-sync stamp.
        assertEquals(host.app().getString(R.string.noneed_update), splashInfo(host));
        assertEquals("demoapp", fixture.server.requests("sync").get(0).get("app"));
        assertEquals("20260801000000", fixture.server.requests("sync").get(0).get("lsync"));
    }

    @Test
    public void laterStartKeepsTheInstalledCopyUnlessTheBundledOneIsNewer() throws Exception {
        host.launch();
        // Overwrites the installed index.html with marker text so the test can see whether a later
        // startup replaces it.
        File index = host.installed("index.html");
        OperationFileHelper.copyInputStreamToFile(new java.io.ByteArrayInputStream("mine".getBytes()), index);

        // A second startup with the same info leaves the edited copy in place.
        host.app().startup();
        assertEquals("mine", OperationFileHelper.getStringFromFile(index.getPath()));

        // Once the info date set here is older than the bundled copy's, startup must copy the
        // bundled index.html back; that copy is recognised by the appdialog( call it contains.
        host.setInfo("date", "20200101000000");
        host.app().startup();
        assertTrue(OperationFileHelper.getStringFromFile(index.getPath()).contains("appdialog("));
    }

    @Test
    public void startInstallsAFullEncryptedUpdateBeforeTheStartPage() throws Exception {
        fixture.write("page2.html", "<html>two</html>");
        // The full setting lies after the client's stored full-sync stamp, so the server sends a
        // full package, and the secret makes it encrypted; page2.html appearing shows the app
        // decrypted and installed it during launch.
        fixture.settings("full=20991231000000\nsecret=s3cret");
        host.launch();

        assertEquals("<html>two</html>", OperationFileHelper.getStringFromFile(host.installed("page2.html").getPath()));
        assertNotNull(host.app().getServerXMLInfo().getUuid());
        // A full answer brings a uuid and sets the last full sync to the package date, so both
        // values match.
        assertEquals(host.app().getServerXMLInfo().getDate(), host.app().getServerXMLInfo().getLfsync());
    }

    @Test
    public void startWithAnIncrementalUpdateShowsItsLandingPage() throws Exception {
        fixture.write("page2.html", "<html>two</html>");
        // Without a full setting the stored stamp is not older, so the answer is incremental and
        // names page2.html, which the page must then show.
        fixture.settings("landingPage=page2.html");
        host.launch();

        assertTrue(host.currentUri().endsWith("/page2.html"));
        // An incremental package holds only changed files, so the files it leaves out, such as
        // index.html, must stay installed.
        assertTrue(host.installed("index.html").exists());
        // Incremental answers pass lfsync back unchanged, so the bundled full-sync stamp remains.
        assertEquals("20260801000000", host.app().getServerXMLInfo().getLfsync());
    }

    @Test
    public void startWithAnErrorAnswerSaysTheCheckFailedAndReportsIt() throws Exception {
        // The error setting makes every sync check answer with that text instead of a package.
        fixture.settings("error=maintenance");
        host.launch();

        assertEquals(host.app().getString(R.string.versioncheck_error), splashInfo(host));
        // The error report is sent asynchronously, so the test waits for the error request before
        // reading its message.
        host.runUntil(() -> !fixture.server.requests("error").isEmpty());
        assertTrue(fixture.server.requests("error").get(0).get("message").contains("maintenance"));
    }

    @Test
    public void startWithoutServerSaysItDoesNotAnswer() throws Exception {
        // With the fixture stopped before launch, the check gets no answer and the splash shows
        // socket_error.
        fixture.stop();
        host.launch();
        assertEquals(host.app().getString(R.string.socket_error), splashInfo(host));
    }

    @Test
    public void checkWhileOfflineOrWithoutServerTellsTheUser() throws Exception {
        host.launch();
        ConnectivityManager connectivity = (ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so the second half can restore it.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network must end the silent check with the no_internet toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.update("silent", null);
        host.runUntil(() -> host.app().getString(R.string.no_internet).equals(AppHost.toast()));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online but with the server stopped, the same check ends with socket_error instead.
        fixture.stop();
        host.update("silent", null);
        host.runUntil(() -> host.app().getString(R.string.socket_error).equals(AppHost.toast()));
    }

    @Test
    public void tooLargeUpdateAsksFirst() throws Exception {
        host.launch();
        fixture.write("page2.html", "<html>two</html>");
        // Setting askUmts and askWifi to 1 makes the new package need confirmation before
        // download.
        host.setInfo("askUmts", "1");
        host.setInfo("askWifi", "1");

        host.update("silent", null);
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Declining must stop before the package is fetched: no package request and no page2.html.
        host.clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(fixture.server.requests("package").isEmpty());
        assertFalse(host.installed("page2.html").exists());

        host.update("silent", null);
        // The second silent check is the third sync request overall, after launch and the first
        // check.
        host.runUntil(() -> fixture.server.requests("sync").size() == 3);
        // isShowing is needed because the dismissed dialog from the first round stays the latest
        // alert until the new one is created.
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        host.runUntil(() -> host.installed("page2.html").exists());
    }

    @Test
    public void forcedUpdateAsksNothing() throws Exception {
        host.launch();
        fixture.write("page2.html", "<html>two</html>");
        // force=Y is passed through in the sync answer and must skip the size question even with
        // the ask values set.
        fixture.settings("force=Y");
        host.setInfo("askUmts", "1");
        host.setInfo("askWifi", "1");

        host.update("", null);
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        host.runUntil(() -> host.installed("page2.html").exists());
        // The latest alert is still the update notice, which shows that no further question was
        // asked after it was accepted.
        assertEquals(host.app().getString(R.string.versioncheck_dialog_info),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
