/*
 * Stand-in for GeckoView's GeckoSession (the browser engine is not rebuilt here). It loads
 * nothing: load() asks the navigation delegate and honours DENY, keeps the page it was given and
 * its history (a scheme with no page, such as tel: or mailto:, leaves page, history and port as
 * they were), and lets the page's content script connect to the built-in extensions of the
 * runtime it was opened with (getPagePort is the page's side of that connection).
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeckoSession {

    private final GeckoSessionSettings settings = new GeckoSessionSettings();
    private final List<String> history = new ArrayList<>();
    private GeckoRuntime runtime;
    private ContentDelegate contentDelegate;
    private NavigationDelegate navigationDelegate;
    private PromptDelegate promptDelegate;
    private WebExtension.Port pagePort;

    public GeckoSessionSettings getSettings() {
        return settings;
    }

    public void open(GeckoRuntime runtime) {
        this.runtime = runtime.shutDown ? null : runtime;
    }

    public boolean isOpen() {
        return runtime != null;
    }

    public void close() {
        disconnectPage();
        runtime = null;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    public void load(Loader loader) {
        if (navigationDelegate != null) {
            GeckoResult<AllowOrDeny> result = navigationDelegate.onLoadRequest(this,
                    new NavigationDelegate.LoadRequest(loader.uri));
            try {
                if (result != null && result.poll() == AllowOrDeny.DENY) {
                    System.out.println("GeckoView: refused " + loader.uri);
                    return;
                }
            } catch (Throwable e) {
                return;
            }
        }
        if (!loader.uri.matches("(?i)(file|https?|about|data|resource|jar):.*")) {
            // no page for this scheme (tel:, mailto:, ...): the current page stays
            System.out.println("GeckoView: cannot load " + loader.uri);
            return;
        }
        history.add(loader.uri);
        show(loader.uri);
    }

    public void goBack() {
        if (history.size() > 1) {
            history.remove(history.size() - 1);
            show(history.get(history.size() - 1));
        }
    }

    /** The page shown now, or null. */
    public String getCurrentUri() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    /** The page side of the port that the page's content script connected, or null. */
    public WebExtension.Port getPagePort() {
        return pagePort;
    }

    private void show(String uri) {
        System.out.println("GeckoView: loaded " + uri);
        disconnectPage();
        if (runtime == null) {
            return;
        }
        for (WebExtension extension : runtime.getWebExtensionController().extensions) {
            for (Map.Entry<String, WebExtension.MessageDelegate> entry : extension.messageDelegates.entrySet()) {
                pagePort = new WebExtension.Port(entry.getKey());
                entry.getValue().onConnect(pagePort);
            }
        }
    }

    private void disconnectPage() {
        if (pagePort != null) {
            pagePort.disconnect();
            pagePort = null;
        }
    }

    public static class Loader {
        String uri;

        public Loader uri(String uri) {
            this.uri = uri;
            return this;
        }
    }

    public interface ContentDelegate {
        default void onCrash(GeckoSession session) {
        }

        default void onKill(GeckoSession session) {
        }
    }

    public interface NavigationDelegate {
        class LoadRequest {
            public final String uri;

            public LoadRequest(String uri) {
                this.uri = uri;
            }
        }

        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }
    }

    public interface PromptDelegate {
    }
}
