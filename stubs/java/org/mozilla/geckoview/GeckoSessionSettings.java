/* Stand-in for GeckoView's GeckoSessionSettings (the browser engine is not rebuilt here). */
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    private boolean allowJavascript = true;
    private String userAgentOverride;

    public void setAllowJavascript(boolean value) {
        allowJavascript = value;
    }

    public void setUserAgentOverride(String value) {
        userAgentOverride = value;
    }
}
