/*
 * Starts the app the way Android would and prints what a person would see, for about five seconds,
 * outside the test run. It serves a copy of the bundled web app from a temporary folder on port
 * 8765. All files carry the bundled version's time except index.html, which gets the current time.
 * An AppHost subclass launches the app and prints the splash text, toasts and dialogs whenever
 * they change after a step.
 */
package com.synoza.appdialog;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: starts the app as Android would and prints what a person sees
 * (splash messages, toasts, dialogs; the GeckoView stand-in prints the pages and scripts).
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // the sync server stand-in serves the bundled app, with a newer start page
        java.io.File content = java.nio.file.Files.createTempDirectory("syncserver").toFile();
        // The demoapp folder under the content root is what the server serves for that app id.
        java.io.File app = new java.io.File(content, "demoapp");
        app.mkdirs();
        for (java.io.File file : new java.io.File("src/main/assets/app").listFiles()) {
            java.nio.file.Files.copy(file.toPath(), new java.io.File(app, file.getName()).toPath());
            new java.io.File(app, file.getName()).setLastModified(ServerFixture.BUNDLED_VERSION);
        }
        // Only index.html is newer than the bundled version, so the server has exactly one changed
        // file to offer.
        new java.io.File(app, "index.html").setLastModified(System.currentTimeMillis());
        syncserver.SyncServer server = new syncserver.SyncServer(content, 8765);
        server.start();
        // The server is stopped in finally so that a failed run does not leave the port bound.
        try {
            run();
        } finally {
            server.stop();
        }
    }

    private void run() throws Exception {
        new AppHost() {
            // The last printed splash text, toast count and dialog, kept so that each step prints
            // only what changed.
            private String splashText = "";
            private int toasts;
            private Dialog dialog;

            // Runs the rule's before setup by hand, since this object is not used as a rule, and
            // then launches.
            AppHost start() throws Exception {
                before();
                return launch();
            }

            // After each step, prints three things. While the first controller is the splash, it
            // prints the two info texts joined by a space. It prints the latest toast when the
            // shown count rises, and the latest dialog when that dialog changes.
            @Override
            public void step() {
                super.step();
                if (!controllers.isEmpty() && controllers.get(0).get() instanceof SplashScreenActivity) {
                    TextView info = controllers.get(0).get().findViewById(R.id.info);
                    TextView info2 = controllers.get(0).get().findViewById(R.id.info2);
                    String text = info.getText() + " " + info2.getText();
                    if (!text.equals(splashText)) {
                        splashText = text;
                        System.out.println("Splash: " + text.trim());
                    }
                }
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
                }
                if (ShadowDialog.getLatestDialog() != dialog) {
                    dialog = ShadowDialog.getLatestDialog();
                    // The alert's title and message are used only when the latest dialog is also
                    // the latest alert dialog; otherwise the dialog object itself is printed.
                    ShadowAlertDialog alert = ShadowAlertDialog.getLatestAlertDialog() == dialog
                            ? org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()) : null;
                    System.out.println("Dialog: " + (alert != null ? alert.getTitle() + " - " + alert.getMessage() : dialog));
                }
            }
        }.start().runUntil(new java.util.function.BooleanSupplier() {
            // The deadline is fixed five seconds after the supplier is created, so runUntil keeps
            // stepping the app until that time passes.
            private final long end = System.currentTimeMillis() + 5000;

            public boolean getAsBoolean() {
                return System.currentTimeMillis() > end;
            }
        });
    }
}
