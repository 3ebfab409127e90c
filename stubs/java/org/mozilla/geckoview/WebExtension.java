/*
 * Stand-in for GeckoView's WebExtension (the browser engine is not rebuilt here). The content
 * script of a loaded page connects a Port to each native app that has a message delegate; a caller
 * plays the page through the Port's page side: sendFromPage, getPosted, disconnect.
 */
package org.mozilla.geckoview;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebExtension {

    public final String location;
    public final String id;
    final Map<String, MessageDelegate> messageDelegates = new LinkedHashMap<>();

    WebExtension(String location, String id) {
        this.location = location;
        this.id = id;
    }

    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
        messageDelegates.put(nativeApp, delegate);
    }

    public interface MessageDelegate {
        default void onConnect(Port port) {
        }
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {
        }

        default void onDisconnect(Port port) {
        }
    }

    public static class Port {
        public final String name;
        private PortDelegate delegate;
        private boolean connected = true;
        private final List<JSONObject> posted = new ArrayList<>();

        Port(String name) {
            this.name = name;
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        /** Native to page: the page's content script gets the message. */
        public void postMessage(JSONObject message) {
            if (connected) {
                synchronized (posted) {
                    posted.add(message);
                }
                System.out.println("GeckoView: posted to page " + message);
            }
        }

        /** What native code has posted to the page so far. */
        public List<JSONObject> getPosted() {
            synchronized (posted) {
                return new ArrayList<>(posted);
            }
        }

        /** Page to native: the content script forwards a page message. */
        public void sendFromPage(Object message) {
            if (connected && delegate != null) {
                System.out.println("GeckoView: page sent " + message);
                delegate.onPortMessage(message, this);
            }
        }

        public boolean isConnected() {
            return connected;
        }

        public void disconnect() {
            if (connected) {
                connected = false;
                if (delegate != null) {
                    delegate.onDisconnect(this);
                }
            }
        }
    }
}
