/* Stand-in for GeckoView's AllowOrDeny (the browser engine is not rebuilt here). */
package org.mozilla.geckoview;

public enum AllowOrDeny {
    ALLOW, DENY
}
