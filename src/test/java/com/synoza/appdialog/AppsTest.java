/*
 * Drives bridge calls that reach outside the page and checks what leaves the app: WebSocket events
 * from a separate node stub process, intents handed to other apps, vibration, the push token
 * report, the stored language, closing, and image display. Each test launches the activity through
 * the `AppHost` rule, sends a named bridge call with a JSON argument and an optional callback
 * name, and then checks one of four things. These are the injected scripts, the recorded external
 * intents and started controllers, toasts, or the requests that the `ServerFixture` server logged
 * by action.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Other apps and services (JOBS 17). */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    /**
     * A fresh host per test; every test calls `launch()` before its first `send`.
     */
    @Rule
    public AppHost host = new AppHost();

    @Rule
    public ServerFixture fixture = new ServerFixture();

    /**
     * Posts a JSON body to the socket stub's `/emit` endpoint on port 8766, the port the WebSocket
     * test starts the stub on.
     */
    private static void emit(String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8766/emit").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes("UTF-8"));
        }
        // Asking for the response makes `HttpURLConnection` finish the request and wait for the
        // stub's answer, so the emit has been processed before the test waits for the script.
        connection.getInputStream().close();
    }

    @Test
    public void webSocketMessagesReachThePageWhileItShows() throws Exception {
        // Merging stderr into stdout lets one reader capture every line the stub prints, including
        // errors.
        Process server = new ProcessBuilder("node", "stubs/socketio/server.js", "8766").redirectErrorStream(true).start();
        // The list is copy-on-write because the reader thread appends while the test thread polls
        // it.
        List<String> log = new CopyOnWriteArrayList<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream())).lines().forEach(log::add));
        // As a daemon, the blocked reader cannot keep the JVM alive after the process is
        // destroyed.
        reader.setDaemon(true);
        reader.start();
        try {
            // The page must not connect before the stub prints its readiness line, or the first
            // connect would have nothing to reach.
            host.runUntil(() -> log.contains("listening on 8766"));
            host.launch();
            host.send("connectWebSocket", "{\"domain\":\"shop\"}", null);
            host.runUntil(() -> host.scripts().stream().anyMatch(s -> s.contains("webSocketEvent({") && s.contains("\"domain\":\"shop\"")));
            assertTrue(log.stream().anyMatch(line -> line.startsWith("connected shop")));

            emit("{\"price\":3}");
            host.runUntil(() -> host.scripts().contains("if (window.webSocketEvent) {webSocketEvent({\"price\":3})}"));

            // Pausing the activity must drop the socket (the stub logs the disconnect), and
            // resuming must open it again, so exactly two connect lines for the same domain
            // appear.
            host.webView.pause();
            host.runUntil(() -> log.contains("disconnected shop"));
            Thread.sleep(1000); // the user comes back a moment later
            host.webView.resume();
            host.runUntil(() -> log.stream().filter(line -> line.startsWith("connected shop")).count() == 2);
        } finally {
            // Destroying the process in `finally` keeps a failed assertion from leaving the stub
            // holding port 8766 for later runs.
            server.destroy();
        }
    }

    private Intent lastExternal() {
        // Takes the newest recorded external intent; with none recorded, index -1 throws.
        return host.external.get(host.external.size() - 1);
    }

    @Test
    public void pageHandsOverToOtherApps() throws Exception {
        host.launch();
        host.send("shareText", "{\"text\":\"Look\",\"subject\":\"News\"}", null);
        // Shared text goes out as a chooser whose wrapped intent carries the text in `EXTRA_TEXT`.
        assertEquals(Intent.ACTION_CHOOSER, lastExternal().getAction());
        assertEquals("Look", ((Intent) lastExternal().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        host.send("showAppSettings", "{}", null);
        assertEquals("package:com.synoza.appdialog", lastExternal().getDataString());

        host.send("openVideoMeeting", "{\"serverURL\":\"meet.example.org\",\"room\":\"team a\",\"userName\":\"Ann\","
                + "\"startAudioOnly\":true,\"token\":\"t1\"}", null);
        // Worked example: room "team a" becomes path "team+a", the token becomes the `jwt` query
        // value, the user name is quoted as %22…%22, and both user name and audio-only flag travel
        // in the fragment.
        assertEquals("appdialogconnect://meet.example.org/team+a?jwt=t1#userInfo.displayName=%22Ann%22&config.startAudioOnly=true",
                lastExternal().getDataString());

        host.send("vibrate", "{\"duration\":300}", null);
        assertEquals(300, shadowOf((android.os.Vibrator) host.app().getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());

        // `requestReview` is only required not to fail; the token set next is what `requestToken`
        // must report to the server with app "demoapp".
        host.send("requestReview", "{}", null);
        host.app().setTokenFCM("token-3");
        host.send("requestToken", "{}", null);
        host.runUntil(() -> !fixture.server.requests("fcm").isEmpty());
        assertEquals("token-3", fixture.server.requests("fcm").get(0).get("token"));
        assertEquals("demoapp", fixture.server.requests("fcm").get(0).get("app"));

        host.send("setLang", "{\"lang\":\"de\"}", null);
        assertEquals("de", com.synoza.util.Config.getActivityPreferences(host.app()).getString("lang", null));

        host.send("close", "{}", null);
        assertTrue(host.webView.get().isDestroyed());
    }

    @Test
    public void imagesShowFromTheFileFolderElseFromTheServer() throws Exception {
        host.launch();
        java.io.File folder = host.app().getOperationFileHelper().getFileFolder();
        java.nio.file.Files.write(new java.io.File(folder, "pic.png").toPath(), new byte[] { 1 });
        host.send("showImage", "{\"image\":\"pic.png\"}", null);
        // When the image exists in the file folder, the viewer gets its local path as the "file"
        // extra.
        assertEquals(new java.io.File(folder, "pic.png").getPath(), host.controllers.get(host.controllers.size() - 1).getIntent().getStringExtra("file"));

        host.send("showImage", "{\"image\":\"far.png\"}", null);
        String url = host.controllers.get(host.controllers.size() - 1).getIntent().getStringExtra("url");
        // A missing local image is fetched from the server instead, with the name passed as the
        // `id` parameter; the server's answer then produces a "File not found" toast.
        assertTrue(url.startsWith("http://127.0.0.1:8765/app/app.php?action=file&app=demoapp&"));
        assertTrue(url.endsWith("&id=far.png"));
        host.runUntil(() -> "File not found".equals(AppHost.toast()));

        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) host.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network the server fallback is refused and only the offline toast
        // appears.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.send("showImage", "{\"image\":\"far.png\"}", null);
        assertEquals("Aktion nur online m\u00f6glich", AppHost.toast());
    }
}
