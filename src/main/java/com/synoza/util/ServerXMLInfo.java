package com.synoza.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The installed app's info.xml: &lt;info&gt; with one child element a value (app, uuid, user, date,
 * full, lang, server and refresh settings). A server answer read by Config.getServerResponse has
 * the same form. An empty element counts as unset.
 */
public class ServerXMLInfo {

    private static final String LOG_TAG = "ServerXMLInfo";

    private final Map<String, String> values;

    public ServerXMLInfo() {
        this(new HashMap<String, String>());
    }

    ServerXMLInfo(Map<String, String> values) {
        this.values = values;
    }

    /**
     * Reads info.xml in the folder; null when it is missing or cannot be read.
     */
    public static ServerXMLInfo read(Context context, File folder) {
        return read(new File(folder, "info.xml"));
    }

    private static ServerXMLInfo read(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            return read(new FileInputStream(file));
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not read " + file + ": " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Reads the info.xml of the web app bundled in the APK (assets app/); null when there is none.
     */
    public static ServerXMLInfo readFromAPK(Context context) {
        try {
            return read(context.getAssets().open("app/info.xml"));
        } catch (Exception e) {
            Log.w(LOG_TAG, "No bundled info.xml: " + e.getLocalizedMessage());
            return null;
        }
    }

    private static ServerXMLInfo read(InputStream in) throws Exception {
        try {
            return new ServerXMLInfo(XMLParser.readElements(in, "info"));
        } finally {
            in.close();
        }
    }

    /**
     * The info of fileName (info.xml when null) in the folder, or this empty info when there is none.
     */
    public ServerXMLInfo getLocalVersionInfo(Context context, File folder, String fileName) {
        ServerXMLInfo info = read(new File(folder, fileName == null ? "info.xml" : fileName));
        return info != null ? info : this;
    }

    private String get(String name) {
        String value = values.get(name);
        return value == null || value.equals("") ? null : value;
    }

    private Long getAsLong(String name) {
        try {
            return Long.parseLong(get(name));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getAppId() {
        return get("app");
    }

    public String getUuid() {
        return get("uuid");
    }

    public String getUser() {
        return get("user");
    }

    /** Date of the last sync, yyyyMMddHHmmss. */
    public String getDate() {
        return get("date");
    }

    /** Date of the last full sync, yyyyMMddHHmmss. */
    public String getLfsync() {
        return get("full");
    }

    public String getLang() {
        return get("lang");
    }

    public String getOtpKey() {
        return get("otpKey");
    }

    public String getServerProtocol() {
        return get("serverProtocol");
    }

    public String getServerName() {
        return get("serverName");
    }

    public String getServerPath() {
        return get("serverPath");
    }

    public String getServerFile() {
        return get("serverFile");
    }

    public String getSocketServerUrl() {
        return get("socketServerUrl");
    }

    public String getSocketServerPath() {
        return get("socketServerPath");
    }

    /** Minutes between sync checks on wake-up; -1 for every wake-up. */
    public Long getAutoRefreshAsLong() {
        return getAsLong("autoRefresh");
    }

    public String getAutoRefreshSilent() {
        return get("autoRefreshSilent");
    }

    public Long getAutoRefreshSilentAsLong() {
        return getAsLong("autoRefreshSilent");
    }

    public Long getWakeUpRefreshAsLong() {
        return getAsLong("wakeUpRefresh");
    }

    /** Largest download in bytes that needs no question on a mobile network. */
    public Long getAskUmtsAsLong() {
        return getAsLong("askUmts");
    }

    /** Largest download in bytes that needs no question on wifi. */
    public Long getAskWifiAsLong() {
        return getAsLong("askWifi");
    }

    public Long getMaxUploadSizeAsLong() {
        return getAsLong("maxUploadSize");
    }

    public boolean getHideSoftbuttons() {
        return "Y".equals(get("hideSoftbuttons"));
    }

    public String getOfflineRetention() {
        return get("offlineRetention");
    }

    /** Days the app may stay offline before it must sync. */
    public Long getOfflineRetentionAsLong() {
        return getAsLong("offlineRetention");
    }

    public String getLazyLoad() {
        return get("lazyLoad");
    }

    public String getFCMResponse() {
        return get("fcm");
    }
}
