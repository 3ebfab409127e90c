package com.synoza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

/**
 * Shared settings of the container: its preferences and the values it sends to the server.
 */
public class Config {

    private static final String LOG_TAG = "Config";

    public static final String PREFERENCES_NAME = "ActivityPreferences";

    /** Sent as os_version with every server request, e.g. "Android15". */
    public static final String VALUE_OS_VERSION = "Android" + Build.VERSION.RELEASE;

    public static SharedPreferences getActivityPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads a server answer of the form &lt;response&gt;&lt;name&gt;value&lt;/name&gt;...&lt;/response&gt;.
     * An answer that cannot be read gives an info without values.
     */
    public static ServerXMLInfo getServerResponse(String response) {
        try {
            return new ServerXMLInfo(XMLParser.readElements(
                    new ByteArrayInputStream(response.getBytes("UTF-8")), "response"));
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not read server response: " + e.getLocalizedMessage());
            return new ServerXMLInfo(new HashMap<String, String>());
        }
    }
}
