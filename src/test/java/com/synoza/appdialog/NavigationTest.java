/*
 * Robolectric tests that drive the app through AppHost. They send page messages with send, advance
 * the main looper with step, and read back the loaded URI, the scripts run and the toasts shown.
 * Each test launches the app first, and ServerFixture keeps the sync server up while it runs. The
 * tests cover choosing a page in the user's language, holding scripts until a page reports onload,
 * routing keys with the back key's page-type round trip, and handling links to other schemes or
 * absent files while the current page stays loaded.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.synoza.util.OperationFileHelper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

/** Pages, the back key and links (JOBS 13). */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Rule
    public AppHost host = new AppHost();

    @Rule
    public ServerFixture fixture = new ServerFixture();

    /**
     * Writes a minimal HTML file into the app's file folder, replacing any file with that name, so
     * a test can make a page exist before asking to load it; returns the written file.
     */
    private File page(String name) throws Exception {
        File file = new File(host.app().getOperationFileHelper().getFileFolder(), name);
        OperationFileHelper.copyInputStreamToFile(new ByteArrayInputStream("<html></html>".getBytes()), file);
        return file;
    }


    @Test
    public void pagesLoadInTheUsersLanguageAndRunTheirHeldScripts() throws Exception {
        host.launch();
        page("page2.html");
        page("page2_de.html");
        // Both page2.html and page2_de.html exist and the language is set to de, so a request for
        // page2.html ends on the German variant.
        host.app().setLang("de");
        host.send("loadPage", "{\"url\":\"page2.html\"}", null);
        assertTrue(host.currentUri().endsWith("/page2_de.html"));

        // A script evaluated before the page has reported onload is not run at once. After the
        // onload message it is the last script run.
        host.app().evaluateJavascript("held()", null);
        host.step();
        assertTrue(!host.scripts().contains("held()"));
        host.send("onload", "{}", null);
        assertEquals("held()", host.lastScript());

        // Only the recorded name is checked; no page3.html file was written.
        host.send("setCurrentPage", "{\"page\":\"page3.html\"}", null);
        assertEquals("page3.html", host.webView.get().getCurrentPage());
    }

    @Test
    public void keysReachTheWebViewAndBackAsksThePageForItsType() throws Exception {
        host.launch();
        GeckoView view = host.webView.get().findViewById(R.id.activity_main);
        List<Integer> keys = new java.util.ArrayList<>();
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The listener returns what keys.add returns, which is true, so the activity's
        // dispatchKeyEvent reports the A key as handled once it reaches the focused GeckoView.
        view.setOnKeyListener((v, code, event) -> keys.add(code));
        assertTrue(host.webView.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(List.of(KeyEvent.KEYCODE_A), keys);

        // Back is not settled in Java. The activity posts a script and a callback name to the page
        // through its extension port, and the last posted message is that request.
        host.webView.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        JSONObject asked = host.page().getPosted().get(host.page().getPosted().size() - 1);
        assertEquals("getCurrentPageType()", asked.getString("script"));
        assertEquals("gotCurrentPageType", asked.getString("callback"));

        // A page type of detail makes the app run a script that calls navigateBack if the page
        // defines it and otherwise goes one step back in history.
        host.page().sendFromPage(new JSONObject().put("callback", "gotCurrentPageType").put("value", "detail"));
        host.step();
        assertEquals("if (typeof navigateBack === 'function') {navigateBack();} else {window.history.go(-1);}", host.lastScript());

        // An index page needs two back answers: the first only shows the back_exit toast, and the
        // second finishes the activity.
        host.page().sendFromPage(new JSONObject().put("callback", "gotCurrentPageType").put("value", "index"));
        host.step();
        assertEquals(host.app().getString(R.string.back_exit), AppHost.toast());
        host.page().sendFromPage(new JSONObject().put("callback", "gotCurrentPageType").put("value", "index"));
        host.step();
        assertTrue(host.webView.get().isFinishing());
    }

    @Test
    public void linksToOtherAppsAndMissingFilesLeaveThePage() throws Exception {
        host.launch();
        GeckoSession session = host.session();
        // The start URI and the port are kept to prove later that the external links neither
        // navigated the session nor replaced the page's port.
        String start = host.currentUri();
        org.mozilla.geckoview.WebExtension.Port port = host.page();

        // tel, sms and mailto loads are handed to other apps. host.external collects the started
        // intents in order, so indexes 0 to 2 match these three loads: the dial action, the sendto
        // action, and the mailto URI kept as data.
        session.load(new GeckoSession.Loader().uri("tel:+4912345"));
        host.step();
        assertEquals(Intent.ACTION_DIAL, host.external.get(0).getAction());
        session.load(new GeckoSession.Loader().uri("sms:+4912345"));
        host.step();
        assertEquals(Intent.ACTION_SENDTO, host.external.get(1).getAction());
        session.load(new GeckoSession.Loader().uri("mailto:ann@example.org"));
        host.step();
        assertEquals("mailto:ann@example.org", host.external.get(2).getDataString());
        assertEquals(start, host.currentUri());
        assertSame(port, host.page());
        // A message still reaches the page over the same port after the links.
        host.send("showToast", "{\"text\":\"still here\"}", null);
        assertEquals("still here", AppHost.toast());

        // An https link to another site also leaves the app, as the fourth external intent
        // carrying that URI.
        session.load(new GeckoSession.Loader().uri("https://example.org/"));
        host.step();
        assertEquals("https://example.org/", host.external.get(3).getDataString());

        // File links into the app's folder name files that do not exist. A non-HTML name gives the
        // file_not_found toast and an HTML name gives page_not_found, and in both cases the start
        // page, index.html, stays loaded.
        File folder = host.app().getOperationFileHelper().getFileFolder();
        session.load(new GeckoSession.Loader().uri("file://" + folder + "/file_none.pdf"));
        host.step();
        assertEquals(host.app().getString(R.string.file_not_found), AppHost.toast());
        session.load(new GeckoSession.Loader().uri("file://" + folder + "/none.html"));
        host.step();
        assertEquals(host.app().getString(R.string.page_not_found), AppHost.toast());
        assertEquals(start, host.currentUri());
        assertTrue(start.endsWith("/index.html"));
    }
}
