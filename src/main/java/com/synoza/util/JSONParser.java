package com.synoza.util;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sends one request to the server and returns the body of its answer.
 */
public class JSONParser {

    private Map<String, List<String>> httpHeaders;

    /**
     * GET sends the parameters as query string, POST as form body. An answer with an error status
     * throws, as does a connection that fails.
     */
    public String makeHttpRequest(String url, String method, HashMap<String, String> params) throws IOException {
        Uri.Builder builder = new Uri.Builder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) {
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
            }
        }
        String query = builder.build().getEncodedQuery();
        boolean post = "POST".equals(method);
        if (!post && query != null) {
            url += (url.contains("?") ? "&" : "?") + query;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod(post ? "POST" : "GET");
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = connection.getOutputStream();
                os.write((query == null ? "" : query).getBytes("UTF-8"));
                os.close();
            }
            InputStream is = connection.getInputStream();
            // names of header fields are case-insensitive, as with Android's HttpURLConnection
            httpHeaders = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    httpHeaders.put(header.getKey(), header.getValue());
                }
            }
            return new String(readAll(is), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public Map<String, List<String>> getHttpHeaders() {
        return httpHeaders;
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        is.close();
        return out.toByteArray();
    }
}
