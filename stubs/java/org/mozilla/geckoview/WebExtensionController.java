/*
 * Stand-in for GeckoView's WebExtensionController (the browser engine is not rebuilt here): a
 * built-in extension is found in the app's assets by its manifest.json.
 */
package org.mozilla.geckoview;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WebExtensionController {

    private static final String ASSETS = "resource://android/assets/";

    private final Context context;
    final List<WebExtension> extensions = new ArrayList<>();

    WebExtensionController(Context context) {
        this.context = context;
    }

    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        for (WebExtension extension : extensions) {
            if (extension.id.equals(id)) {
                return GeckoResult.fromValue(extension);
            }
        }
        if (!uri.startsWith(ASSETS)) {
            return GeckoResult.fromException(new IllegalArgumentException("Not a built-in location: " + uri));
        }
        // Only the presence of manifest.json is checked; the manifest is never read and no script
        // runs, whereas GeckoView installs and runs the extension.
        try (InputStream manifest = context.getAssets().open(uri.substring(ASSETS.length()) + "manifest.json")) {
            WebExtension extension = new WebExtension(uri, id);
            extensions.add(extension);
            return GeckoResult.fromValue(extension);
        } catch (IOException e) {
            return GeckoResult.fromException(e);
        }
    }
}
