/*
 * Robolectric tests of startup. The first launch installs the bundled web app into the file folder
 * and shows its index page. Startup work runs once even when the splash activity is paused,
 * restarted and then gets a permission answer. A second launch after the first web view was
 * destroyed still answers page messages.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.synoza.util.OperationFileHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public AppHost host = new AppHost();

    @Rule
    public ServerFixture fixture = new ServerFixture();

    @Test
    public void firstStartInstallsTheBundledAppAndShowsItsStartPage() throws Exception {
        host.launch();

        File files = host.app().getOperationFileHelper().getFileFolder();
        File index = new File(files, "index.html");
        assertTrue(index.exists());
        assertTrue(new File(files, "info.xml").exists());
        // internal.js is read back to check that the bundled container version is the one
        // installed.
        assertTrue(OperationFileHelper.getStringFromFile(files + "/internal.js").contains("INTERNAL_CONTAINERVERSION = 6.6"));
        assertEquals("file:///" + index, host.currentUri());
        assertEquals("demoapp", host.app().getServerXMLInfo().getAppId());
    }

    @Test
    public void startupRunsOnceWhenTheSplashComesBackOrPermissionsAreAnswered() throws Exception {
        // The splash is built from a launcher intent and added to host.controllers so that AppHost
        // steps it.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app(), SplashScreenActivity.class);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
        host.controllers.add(splash);
        // the user leaves and comes back before startup is done, then answers a permission request
        splash.pause().stop().restart().resume();
        // A granted storage answer after the restart must not start startup a second time.
        splash.get().onRequestPermissionsResult(SplashScreenActivity.MY_GENERAL_PERMISSIONS,
                new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });

        // The test waits until the web view and its page port exist, then lets all pending work
        // finish. A single sync request proves startup ran once.
        host.runUntil(() -> host.webView != null && host.page() != null);
        host.runUntilIdle();
        assertEquals(1, fixture.server.requests("sync").size());
    }

    @Test
    public void aNewWebViewAfterTheLastOneEndedShowsThePageAgain() throws Exception {
        host.launch();
        // The first web view is taken through its whole end before the second launch.
        host.webView.pause().stop().destroy();

        host.launch();
        // An answer through cb shows that the new page is connected to the app.
        host.send("getContainerVersion", "{}", "cb");
        assertTrue(host.lastScript().startsWith("cb("));
    }
}
