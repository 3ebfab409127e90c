/*
 * Robolectric tests for notifications, push messages and error reports. Page messages show,
 * schedule, cancel and permission-check notifications, Firebase messages are delivered straight to
 * AppFcmListenerService, and tokens and uncaught exceptions are passed in directly. Posted
 * notifications are read from the NotificationManager's active list, and their tap intents are
 * read from the Robolectric shadow of the PendingIntent and then started to check where they lead.
 * Scheduled work runs through WorkManager's test driver, and requests to the sync server are read
 * from its log for each request kind.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.synoza.appdialog.fcm.AppFcmListenerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Notifications, push messages and crash reports (JOBS 14, 19, 20, 21). */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

    @Rule
    public AppHost host = new AppHost();

    @Rule
    public ServerFixture fixture = new ServerFixture();

    /**
     * Returns the notifications the app currently has posted. Tests index into it, so an empty
     * array makes [0] throw.
     */
    private StatusBarNotification[] notifications() {
        NotificationManager manager = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.getActiveNotifications();
    }


    /**
     * Builds a RemoteMessage from a bundle. from is the sender, and data is read as key and value
     * pairs, so message("123", "title", "News") puts from=123 and title=News. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static RemoteMessage message(String from, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void pageShowsAndRemovesNotifications() throws Exception {
        host.launch();
        // A sticky notification with a landing page; the numeric id 7 given by the page becomes
        // the notification id.
        host.send("showNotification", "{\"id\":7,\"sticky\":true,\"title\":\"T\",\"text\":\"Body\",\"landingPage\":\"page2.html\","
                + "\"timeoutMs\":60000,\"channelId\":\"c\",\"channelName\":\"Channel\"}", null);
        StatusBarNotification shown = notifications()[0];
        assertEquals(7, shown.getId());
        assertEquals("T", shown.getNotification().extras.getString(Notification.EXTRA_TITLE));
        // The tap intent is taken from the PendingIntent and started by hand after page2.html is
        // installed, and the app must then load that page.
        Intent tapped = shadowOf(shown.getNotification().contentIntent).getSavedIntent();
        com.synoza.util.OperationFileHelper.copyInputStreamToFile(new java.io.ByteArrayInputStream("p".getBytes()), host.installed("page2.html"));
        host.app().startActivity(tapped);
        host.runUntil(() -> host.currentUri().endsWith("/page2.html"));

        host.send("removeNotification", "{\"id\":7}", null);
        assertEquals(0, notifications().length);
    }

    @Test
    public void scheduledNotificationIsPostedByTheWorker() throws Exception {
        host.launch();
        // The test WorkManager is set up before the page schedules anything, so the work goes into
        // the test instance the driver controls.
        WorkManagerTestInitHelper.initializeTestWorkManager(host.app());
        host.send("scheduleNotification", "{\"id\":\"r1\",\"title\":\"Remember\",\"body\":\"Now\",\"landingPage\":\"page2.html\","
                + "\"datetime\":\"20991231T1200\",\"frequency\":\"none\"}", null);
        // The work is found under the string id used as its tag. Marking its initial delay as met
        // runs the worker even though the date lies far in the future.
        WorkInfo work = WorkManager.getInstance(host.app()).getWorkInfosByTag("r1").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(host.app()).setInitialDelayMet(work.getId());

        StatusBarNotification posted = notifications()[0];
        // A string id becomes the notification id through its hashCode.
        assertEquals("r1".hashCode(), posted.getId());
        assertEquals("Remember", posted.getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("page2.html", shadowOf(posted.getNotification().contentIntent).getSavedIntent().getStringExtra("landingPage"));

        host.send("scheduleNotification", "{\"id\":\"r2\",\"title\":\"Later\",\"body\":\"Now\",\"datetime\":\"20991231T1200\",\"frequency\":\"none\"}", null);
        // Deleting by id cancels the pending work found under the same tag.
        host.send("deleteNotification", "{\"id\":\"r2\"}", null);
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(host.app()).getWorkInfosByTag("r2").get().get(0).getState());

        // without a frequency the notification is one-time
        host.send("scheduleNotification", "{\"id\":\"r3\",\"title\":\"Once\",\"body\":\"Now\",\"datetime\":\"20991231T1200\"}", null);
        assertEquals(1, WorkManager.getInstance(host.app()).getWorkInfosByTag("r3").get().size());

        // a daily reminder carries its data and tag
        com.synoza.util.NotificationHandler.scheduleDailyReminder(0, new androidx.work.Data.Builder().putString("title", "Daily").putInt("id", 9).build(), "d1");
        // Here the notification id comes from the int id in the data (9), not from the tag d1.
        // Marking the period delay as met posts it.
        work = WorkManager.getInstance(host.app()).getWorkInfosByTag("d1").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(host.app()).setPeriodDelayMet(work.getId());
        assertTrue(java.util.Arrays.stream(notifications()).anyMatch(shown -> shown.getId() == 9
                && "Daily".equals(shown.getNotification().extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void notificationPermissionIsCheckedAndAskedFor() throws Exception {
        host.launch();
        // Without a grant the check answers N through the callback, wrapped in JSON.stringify.
        host.send("checkNotificationPermission", "{}", "cb");
        assertEquals("cb(JSON.stringify({\"permission\":\"N\"}))", host.lastScript());

        // The request asks Android for POST_NOTIFICATIONS, and the result arrives through
        // onRequestPermissionsResult with the request code. Unlike the check, the answer is passed
        // to the callback as a quoted JSON string.
        host.send("requestNotificationPermission", "{}", "asked");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(host.webView.get()).getLastRequestedPermission().requestedPermissions[0]);
        host.webView.get().onRequestPermissionsResult(WebViewActivity.MY_POST_NOTIFICATIONS_PERMISSIONS,
                new String[] { Manifest.permission.POST_NOTIFICATIONS }, new int[] { PackageManager.PERMISSION_DENIED });
        host.step();
        assertEquals("asked('{\"permission\":\"N\"}')", host.lastScript());

        // Both the app's grant and the granted result are set, so the request callback and the
        // later check both report Y.
        shadowOf(host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.webView.get().onRequestPermissionsResult(WebViewActivity.MY_POST_NOTIFICATIONS_PERMISSIONS,
                new String[] { Manifest.permission.POST_NOTIFICATIONS }, new int[] { PackageManager.PERMISSION_GRANTED });
        host.step();
        assertEquals("asked('{\"permission\":\"Y\"}')", host.lastScript());
        host.send("checkNotificationPermission", "{}", "cb");
        assertEquals("cb(JSON.stringify({\"permission\":\"Y\"}))", host.lastScript());
    }

    @Test
    public void pushMessagesReachTheOpenPage() throws Exception {
        host.launch();
        // page2.html is installed so that the landing page named by the next message can load.
        java.io.File page2 = new java.io.File(host.app().getOperationFileHelper().getFileFolder(), "page2.html");
        com.synoza.util.OperationFileHelper.copyInputStreamToFile(new java.io.ByteArrayInputStream("p".getBytes()), page2);
        AppFcmListenerService service = Robolectric.setupService(AppFcmListenerService.class);

        // With a page open, the keys ending in FG apply: landingPageFG loads page2.html, scriptFG
        // runs after the page's onload, and the message is shown in an alert dialog.
        service.onMessageReceived(message("123", "script", "s()", "scriptFG", "fg()", "landingPageFG", "page2.html",
                "message", "Hello", "title", "News"));
        host.step();
        assertTrue(host.currentUri().endsWith("/page2.html"));
        host.send("onload", "{}", null);
        // fg() is checked only as the start of the last script run.
        assertTrue(host.lastScript().startsWith("fg()"));
        assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With alert set to toast and suppressNotification true, the title and the message show as
        // one toast joined by a newline. No notification is posted, although notification keys are
        // present.
        service.onMessageReceived(message("123", "message", "Hi", "title", "News", "alert", "toast",
                "gcm.n.e", "1", "gcm.n.title", "News", "gcm.n.body", "Hi", "suppressNotification", "true"));
        host.step();
        assertEquals("News\nHi", AppHost.toast());
        assertEquals(0, notifications().length);
    }

    @Test
    public void pushMessageWithoutPageBecomesANotificationThatOpensIt() throws Exception {
        host.launch();
        // All activities are finished so that no page is open when the messages arrive.
        host.app().finishAll();
        host.step();
        AppFcmListenerService service = Robolectric.setupService(AppFcmListenerService.class);
        // A message from the topic all that carries only notification keys posts nothing in this
        // state.
        service.onMessageReceived(message("/topics/all", "gcm.n.e", "1", "gcm.n.title", "News", "gcm.n.body", "Hi"));
        assertEquals(0, notifications().length);

        // From sender 123 with a landing page, a notification is posted even though
        // suppressNotification is true. Its tap intent carries the message and the landing page as
        // extras.
        service.onMessageReceived(message("123", "message", "Hi", "title", "News", "landingPage", "index.html",
                "suppressNotification", "true", "gcm.n.e", "1", "gcm.n.title", "News", "gcm.n.body", "Hi"));
        StatusBarNotification shown = notifications()[0];
        Intent tapped = shadowOf(shown.getNotification().contentIntent).getSavedIntent();
        assertEquals("Hi", tapped.getStringExtra("message"));
        assertEquals("index.html", tapped.getStringExtra("landingPage"));

        // Starting the tap intent opens a new web view, which shows the message in an alert dialog
        // once it is running.
        host.app().startActivity(tapped);
        host.runUntil(() -> !host.webView.get().isDestroyed() && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Hi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void newTokenIsKeptAndSharedWithTheServer() throws Exception {
        host.launch();
        // The app id is changed before the token arrives, and the fcm request must carry the
        // changed id.
        host.setInfo("app", "otherapp");
        // onNewToken both stores the token in the app and sends a share request that carries it.
        Robolectric.setupService(AppFcmListenerService.class).onNewToken("token-2");
        assertEquals("otherapp", fixture.server.requests("fcm").get(0).get("app"));
        assertEquals("token-2", host.app().getTokenFCM());
        assertEquals("token-2", fixture.server.requests("fcm").get(0).get("token"));
        assertEquals("share", fixture.server.requests("fcm").get(0).get("method"));
    }

    @Test
    public void crashesAndErrorsAreReported() throws Exception {
        host.launch();
        // An exception thrown on a plain background thread reaches the app's crash handling. After
        // the thread ends and the looper steps, a crash toast is shown and an error request with
        // the exception text is sent.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        host.step();
        assertEquals(host.app().getString(R.string.app_crashed), AppHost.toast());
        assertTrue(fixture.server.requests("error").get(0).get("message").contains("boom"));

        // A crashlog message from the page becomes the second error request. Its message is the
        // type, then failure:, a newline and the text, as in JS failure:\nundefined x.
        host.send("crashlog", "{\"type\":\"JS\",\"message\":\"undefined x\"}", null);
        host.runUntil(() -> fixture.server.requests("error").size() == 2);
        assertEquals("JS failure:\nundefined x", fixture.server.requests("error").get(1).get("message"));
    }
}
