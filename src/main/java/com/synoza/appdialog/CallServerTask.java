/*
 * Runs one call to the server on a worker thread. run() builds the form parameters from the
 * application's server info and posts them, either as a url-encoded form through JSONParser or as
 * a multipart body with the upload files. It then stores the next nonces from the answer's cookie
 * and reads the XML answer into the fields the getters return. One init overload must run before
 * run(). The handler's message carries this task as obj, so after message 1 the receiver reads the
 * results through the getters.
 */
package com.synoza.appdialog;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.Config;
import com.synoza.util.JSONParser;
import com.synoza.util.ServerXMLInfo;
import com.synoza.util.SyncState;
import com.synoza.util.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Sends the page's JSON to the server (action=call), or to another URL, and keeps what the answer
 * asks for: a landing page, a server script, a message, JSON for the page's callback, or a sync.
 * Handler message 1 on success, 0 on failure.
 */
public class CallServerTask implements Runnable {

    private final String LOG_TAG = getClass().getName();

    private AppdialogApplication appdialogApplication;
    private Handler mHandler;
    private String url;
    private String json;
    /**
     * Names of files in the upload folder; when set, run() posts a multipart body instead of a
     * plain form.
     */
    private String[] files;
    private String callbackClient;

    /**
     * Filled only when the answer has a type element; otherwise getSyncState returns null instead.
     */
    private SyncState syncState;
    private boolean syncRequested;
    private String landingPage;
    private String callbackServer;
    private String message;
    private String jsonResult;

    public void init(AppdialogApplication appdialogApplication, Handler handler, String json, String callback) {
        init(appdialogApplication, handler, null, json, callback);
    }

    /** Sends the named files of the upload folder along, as multipart form. */
    public void init(AppdialogApplication appdialogApplication, Handler handler, String json, String[] files, String callback) {
        // Delegates with a null url, so run() falls back to the application's request url; files
        // is set afterwards, and the delegate leaves it untouched.
        init(appdialogApplication, handler, null, json, callback);
        this.files = files;
    }

    /** Sends to the given url instead of the app's server. */
    public void init(AppdialogApplication appdialogApplication, Handler handler, String url, String json, String callback) {
        this.appdialogApplication = appdialogApplication;
        this.mHandler = handler;
        this.url = url;
        this.json = json;
        this.callbackClient = callback;
        // made here: its handler needs the looper of the calling thread
        this.syncState = new SyncState(appdialogApplication);
    }

    @Override
    public void run() {
        Message msg = new Message();
        // obj carries the task itself so the handler can read the getters; what is set to 1 or 0
        // below.
        msg.obj = this;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", "call");
            params.put("app_version", "6.6");
            params.put("os_version", Config.VALUE_OS_VERSION);
            params.put("os_lang", Locale.getDefault().getLanguage());
            params.put("json", json);
            ServerXMLInfo info = appdialogApplication.getServerXMLInfo();
            if (info != null) {
                params.put("app", info.getAppId());
                params.put("uuid", info.getUuid());
                if (info.getOtpKey() != null) {
                    // The otp parameter is sent only when the info has an OTP key, as the text of
                    // the generated password.
                    params.put("otp", "" + appdialogApplication.getGoogleAuthenticator().getTotpPassword(info.getOtpKey()));
                }
            }
            String nonce = appdialogApplication.useNonce();
            // The nonce is added only when the application hands back a non-empty one.
            if (nonce != null && !nonce.equals("")) {
                params.put("nonce", nonce);
            }

            // A url given to init overrides the server's request url.
            String requestUrl = url != null ? url : appdialogApplication.getServerRequestUrl();
            String response;
            // Starts empty for the multipart path, which fills in Set-Cookie itself; the form path
            // replaces it with JSONParser's map, whose keys ignore case, so the lookup below finds
            // the cookie however the server spells the header.
            Map<String, List<String>> headers = new HashMap<String, List<String>>();
            if (files != null) {
                response = postMultipart(requestUrl, params, headers);
            } else {
                JSONParser jsonParser = new JSONParser();
                response = jsonParser.makeHttpRequest(requestUrl, "POST", params);
                headers = jsonParser.getHttpHeaders();
            }
            // the answer's cookie "nonces=" carries the next nonces, URL-encoded up to the first ';'
            if (headers != null && headers.get("Set-Cookie") != null) {
                for (String cookie : headers.get("Set-Cookie")) {
                    if (cookie.indexOf("nonces=") == 0) {
                        // Example: "nonces=a%2Cb; Path=/" gives "a%2Cb; Path=/" after the
                        // 7-character prefix, then "a%2Cb" up to the ';', decoded to "a,b".
                        String nonces = cookie.substring(7);
                        if (nonces.contains(";")) {
                            nonces = nonces.substring(0, nonces.indexOf(";"));
                        }
                        appdialogApplication.setNonces(URLDecoder.decode(nonces, "UTF-8"));
                    }
                }
            }

            // Each parse reads a fresh stream over the same bytes, since reading consumes the
            // stream.
            Map<String, String> values = XMLParser.readElements(new ByteArrayInputStream(response.getBytes("UTF-8")), "response");
            landingPage = values.get("landingPage");
            callbackServer = values.get("callback");
            message = values.get("message");
            jsonResult = values.get("json");
            // A type element marks a sync request; the whole answer is then read again into
            // syncState.
            if (values.get("type") != null) {
                syncRequested = true;
                XMLParser.parseInfoXML(syncState, new ByteArrayInputStream(response.getBytes("UTF-8")), "response");
            }
            msg.what = 1;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Call to server failed: " + e.getLocalizedMessage());
            msg.what = 0;
        }
        // Sent in both the success and the failure case, so the caller gets one message either
        // way.
        mHandler.sendMessage(msg);
    }

    /**
     * Builds the whole body in memory, with one part per non-null parameter and one per file, then
     * posts it and returns the answer's text; the answer's Set-Cookie values are copied into
     * headers for run().
     */
    private String postMultipart(String requestUrl, HashMap<String, String> params, Map<String, List<String>> headers) throws Exception {
        // The timestamp makes the boundary differ from one request to the next.
        String boundary = "----appdialog" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                        + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
            }
        }
        File uploadFolder = appdialogApplication.getOperationFileHelper().getUploadFolder();
        for (String name : files) {
            // getName keeps only the last segment of the given name, so "sub/a.jpg" reads a.jpg
            // directly inside the upload folder.
            File file = new File(uploadFolder, new File(name).getName());
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"files[]\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            out.write(JSONParser.readAll(new FileInputStream(file)));
            out.write("\r\n".getBytes("UTF-8"));
        }
        // The closing boundary ends with two dashes, marking the end of the last part.
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));

        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        try {
            // 15 s to connect and 120 s per read, longer than JSONParser's read timeout to allow
            // for uploads.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(120000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.getOutputStream().write(body.toByteArray());
            // getInputStream throws for error statuses, which run() turns into message 0.
            String response = new String(JSONParser.readAll(connection.getInputStream()), "UTF-8");
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // Header names are compared ignoring case; the status line's null key never
                // matches.
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    headers.put("Set-Cookie", header.getValue());
                }
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /** The sync the answer asks for, or null. */
    public SyncState getSyncState() {
        return syncRequested ? syncState : null;
    }

    public String getLandingPage() {
        return landingPage;
    }

    public String getCallbackServer() {
        return callbackServer;
    }

    public String getMessage() {
        return message;
    }

    public String getJson() {
        return jsonResult;
    }

    public String getCallbackClient() {
        return callbackClient;
    }
}
