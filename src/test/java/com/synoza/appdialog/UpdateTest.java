/*
 * Robolectric tests for updates started while the page shows: checks started by the user or in the
 * background, the dialogs that confirm them, lazy loading of listed files, checks on returning
 * from the background, the timed silent refresh and the reset of the app. Most tests launch the
 * app against the server fixture first. They then drive it through host.update, host.send or
 * activity lifecycle calls and wait with runUntil for the asynchronous outcome. Assertions look at
 * installed files, dialogs, scripts run in the page and the requests the server recorded.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.synoza.util.Config;
import com.synoza.util.OperationFileHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Updates while the page shows (JOBS 3 to 7). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public AppHost host = new AppHost();

    @Rule
    public ServerFixture fixture = new ServerFixture();

    @Test
    public void downloadedUpdateIsAppliedOnlyWhenTheUserSaysYes() throws Exception {
        host.launch();
        fixture.write("page2.html", "<html>two</html>");

        host.update("", null);
        // The positive click accepts the update notice; the finished download then opens a
        // CustomDialog that asks whether to apply it.
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof com.synoza.util.CustomDialog);
        // Declining in the CustomDialog leaves page2.html uninstalled although it was downloaded.
        host.clickDialog(R.id.negativeButton);
        assertFalse(host.installed("page2.html").exists());

        host.update("", null);
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        // isShowing is checked too, because the dismissed CustomDialog from the first round stays
        // the latest dialog until a new one opens.
        host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() instanceof com.synoza.util.CustomDialog);
        host.clickDialog(R.id.positiveButton);
        // Completion of the install is signalled by the install_finish toast.
        host.runUntil(() -> host.app().getString(R.string.install_finish).equals(AppHost.toast()));
        assertTrue(host.installed("page2.html").exists());
    }

    @Test
    public void applyModeAsksOnceAndLoadsTheLandingPage() throws Exception {
        host.launch();
        fixture.write("page2.html", "<html>two</html>");

        // In apply mode with a landing page, the single confirmation must lead straight to
        // page2.html, with no CustomDialog apply question.
        host.update("apply", "page2.html");
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        host.runUntil(() -> host.currentUri().endsWith("/page2.html"));
        // assertNull on a string makes a failure name the unexpected dialog in its message.
        assertNull(ShadowDialog.getLatestDialog() instanceof com.synoza.util.CustomDialog ? "apply dialog" : null);
    }

    @Test
    public void backgroundUpdateWaitsForTheRunningCheck() throws Exception {
        host.launch();
        fixture.write("page2.html", "<html>two</html>");
        host.setInfo("askUmts", "1");
        host.setInfo("askWifi", "1");

        host.update("silent", null);
        // The silent check stops at the size question, so a check is still running when the
        // background update arrives.
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        host.update("background", null);
        // The background update sends no sync request of its own while the first check waits: the
        // two requests are from launch and the silent check.
        assertEquals(2, fixture.server.requests("sync").size());

        host.clickAlert(DialogInterface.BUTTON_NEGATIVE);
        // Declining ends the first check, after which the waiting background check runs as the
        // third sync request and calls the page's wake-up notification script.
        host.runUntil(() -> fixture.server.requests("sync").size() == 3);
        assertTrue(host.scripts().contains("if (window.showWakeUpNotification) {showWakeUpNotification();}"));
    }

    @Test
    public void lazyLoadFetchesListedFilesAndCanBeSuspended() throws Exception {
        host.launch();
        fixture.write("page2.html", "<html>two</html>");
        fixture.write("photos/terrace.txt", "terrace");
        // The lazy setting leaves photos/terrace.txt out of the package, so the app has to fetch
        // it on its own.
        fixture.settings("lazy=photos/terrace.txt");

        // Lazy loading is suspended before the update, so installing page2.html must not fetch the
        // listed file.
        host.send("cancelLazyLoad", "{}", null);
        host.update("silent", null);
        host.runUntil(() -> host.installed("page2.html").exists());
        // Waits until getApplicationState() returns 0 before checking that the photos folder is
        // still absent.
        host.runUntil(() -> host.app().getApplicationState() == 0);
        assertFalse(host.installed("photos").exists());

        // Resuming fetches the file by its relative path into the same subfolder, not flat as
        // terrace.txt, calls showLazyLoadNotification with 1, 1 and later hides the notification.
        host.send("resumeLazyLoad", "{}", null);
        host.runUntil(() -> host.installed("photos/terrace.txt").exists());
        assertEquals("photos/terrace.txt", fixture.server.requests("file").get(0).get("name"));
        assertFalse(host.installed("terrace.txt").exists());
        assertTrue(host.scripts().contains("if (window.showLazyLoadNotification) {showLazyLoadNotification(1, 1);}"));
        host.runUntil(() -> host.scripts().contains("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}"));
    }

    /**
     * Formats a time in the same yyyyMMddHHmmss UTC pattern as the server's stamps, so it compares
     * with them as a string; for example, at 12:00:30 UTC minutesAgo(1) ends in 115930.
     */
    private static String minutesAgo(int minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The 60000L literal makes the product a long, so large minute counts cannot overflow int.
        return format.format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    /**
     * Takes the activity through pause and stop, lets one second of main-looper time pass, then
     * restarts and resumes it; step() runs whatever the return started.
     */
    private static void backgroundAndBack(AppHost host) {
        host.webView.pause().stop();
        // the process counts as stopped a moment after its last activity stops
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        host.webView.restart().resume();
        host.step();
    }

    @Test
    public void wakeUpChecksAsConfigured() throws Exception {
        host.launch();
        host.runUntil(() -> host.app().getApplicationState() == 0);

        // A sync one minute ago means returning from the background starts no new check, so the
        // request count stays at one.
        host.app().setLastSyncDate(minutesAgo(1));
        backgroundAndBack(host);
        assertEquals(1, fixture.server.requests("sync").size());

        // With wakeUpRefresh at -1 every return starts a check, sent with sync_mode wakeup.
        host.setInfo("wakeUpRefresh", "-1");
        backgroundAndBack(host);
        host.runUntil(() -> fixture.server.requests("sync").size() == 2);
        assertEquals("wakeup", fixture.server.requests("sync").get(1).get("sync_mode"));

        // With autoRefresh at -1 the return check is an ordinary one that sends no sync_mode, even
        // though the last sync was only a minute ago.
        host.setInfo("autoRefresh", "-1");
        host.app().setLastSyncDate(minutesAgo(1));
        backgroundAndBack(host);
        host.runUntil(() -> fixture.server.requests("sync").size() == 3);
        assertNull(fixture.server.requests("sync").get(2).get("sync_mode"));
    }

    @Test
    public void silentAutoRefreshChecksWhenDue() throws Exception {
                // The bundled app is copied to the data folder and its info.xml edited before
                // launch, so launch already sees the autoRefreshSilent value.
                File files = host.app().getOperationFileHelper().getFileFolder();
        OperationFileHelper.copyAssetDirToDataDir(host.app(), "app", files);
        OperationFileHelper.updateXMLFile(new File(files, "info.xml"), "autoRefreshSilent", "-1");
        host.launch();
        assertEquals(1, fixture.server.requests("sync").size());

        // Advancing the main looper by 61 seconds lets the refresh come due, giving the second
        // sync request.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        host.runUntil(() -> fixture.server.requests("sync").size() == 2);
    }

    @Test
    public void resetReinstallsTheBundledAppAndClearsTheValues() throws Exception {
        host.launch();
        // Stores a value and adds an extra installed file so the test can see that reset removes
        // both.
        host.send("setValue", "{\"key\":\"name\",\"value\":\"Ann\"}", null);
        File mine = host.installed("mine.html");
        OperationFileHelper.copyInputStreamToFile(new java.io.ByteArrayInputStream("x".getBytes()), mine);

        host.send("reset", "{}", null);
        // Reset asks first; after yes, the extra file goes, index.html is installed again, no
        // cli_name preference remains and the start page is loaded.
        host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        host.runUntil(() -> !mine.exists());
        assertTrue(host.installed("index.html").exists());
        assertFalse(Config.getActivityPreferences(host.app()).contains("cli_name"));
        assertTrue(host.currentUri().endsWith("/index.html"));
    }
}
