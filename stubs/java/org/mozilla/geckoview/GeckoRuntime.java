/*
 * Stand-in for GeckoView's GeckoRuntime (the browser engine is not rebuilt here): one runtime per
 * process with its settings and the built-in web extensions. After shutdown it opens no session.
 */
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {

    private static GeckoRuntime sDefault;

    private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();
    private final WebExtensionController webExtensionController;
    boolean shutDown;

    private GeckoRuntime(Context context) {
        webExtensionController = new WebExtensionController(context.getApplicationContext());
    }

    public static synchronized GeckoRuntime getDefault(Context context) {
        if (sDefault == null) {
            sDefault = new GeckoRuntime(context);
        }
        return sDefault;
    }

    public GeckoRuntimeSettings getSettings() {
        return settings;
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }

    public void shutdown() {
        shutDown = true;
        synchronized (GeckoRuntime.class) {
            if (sDefault == this) {
                sDefault = null;
            }
        }
    }
}
