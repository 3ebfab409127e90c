/* Stand-in for GeckoView's GeckoRuntimeSettings (the browser engine is not rebuilt here). */
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    private boolean javaScriptEnabled;
    private boolean remoteDebuggingEnabled;

    public GeckoRuntimeSettings setJavaScriptEnabled(boolean flag) {
        javaScriptEnabled = flag;
        return this;
    }

    public GeckoRuntimeSettings setRemoteDebuggingEnabled(boolean enabled) {
        remoteDebuggingEnabled = enabled;
        return this;
    }
}
