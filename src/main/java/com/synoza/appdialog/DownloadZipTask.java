/*
 * Downloads a sync package on a worker thread. run() clears both package files and resolves the
 * url against the server. It then streams the body to disk while hashing it and reporting
 * percentages, and finally checks the hash. The receiver reads getProgress on each MSG_PROGRESS;
 * each run ends in either MSG_DONE or MSG_ERROR, and after an error the package file is deleted.
 */
package com.synoza.appdialog;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.SyncState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Downloads the package the sync state names into the cache folder, as full.zip or
 * incremental.zip for UnZipTask, and checks its SHA-1. Handler message 2 for progress, 0 when done,
 * 1 on error.
 */
public class DownloadZipTask implements Runnable {

    public static final int MSG_DONE = 0;
    public static final int MSG_ERROR = 1;
    public static final int MSG_PROGRESS = 2;

    private final String LOG_TAG = getClass().getName();

    private AppdialogApplication appdialogApplication;
    private Handler mHandler;
    private SyncState syncState;
    /**
     * Written by the download thread and read through getProgress on the handler's thread, hence
     * volatile; a percent from 0 to 100.
     */
    private volatile int progress;

    public void init(AppdialogApplication appdialogApplication, Handler handler, SyncState syncState) {
        this.appdialogApplication = appdialogApplication;
        this.mHandler = handler;
        this.syncState = syncState;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void run() {
        File cacheFolder = appdialogApplication.getOperationFileHelper().getCacheFolder();
        File fullZip = new File(cacheFolder, "full.zip");
        File incrementalZip = new File(cacheFolder, "incremental.zip");
        // Both names are removed first, so only the package of this run can be left in the cache.
        fullZip.delete();
        incrementalZip.delete();
        // Any type other than incremental, compared ignoring case, gives full.zip.
        File zip = "incremental".equalsIgnoreCase(syncState.getType()) ? incrementalZip : fullZip;

        try {
            String downloadUrl = syncState.getUrl();
            // Relative urls are resolved against the folder of the request url: a request url
            // ending in /api/call and the path pkg.zip give /api/pkg.zip. The prefix check also
            // lets https urls through unchanged.
            if (!downloadUrl.startsWith("http")) {
                String serverRequestUrl = appdialogApplication.getServerRequestUrl();
                downloadUrl = serverRequestUrl.substring(0, serverRequestUrl.lastIndexOf("/") + 1) + downloadUrl;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(120000);
            // getContentLength is -1 when the answer gives no length; the size from the sync state
            // is used instead, and with neither, progress stays 0.
            long total = connection.getContentLength();
            if (total <= 0 && syncState.getSizeAsLong() != null) {
                total = syncState.getSizeAsLong();
            }

            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(zip, false);
            byte[] buffer = new byte[8192];
            long read = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                sha1.update(buffer, 0, count);
                read += count;
                // Example: 4096 of 16384 bytes gives 25; min caps the value at 100 when the body
                // is longer than announced. A message goes out only when the percent changes, so
                // there is at most one per percent.
                int newProgress = total > 0 ? (int) Math.min(100, read * 100 / total) : 0;
                if (newProgress != progress) {
                    progress = newProgress;
                    mHandler.sendEmptyMessage(MSG_PROGRESS);
                }
            }
            out.close();
            in.close();
            connection.disconnect();

            // Skipped when the sync state gives no hash; the hex strings are compared ignoring
            // case.
            if (syncState.getSha1() != null && !syncState.getSha1().equalsIgnoreCase(toHex(sha1.digest()))) {
                throw new IOException("SHA-1 of the package does not match");
            }
            mHandler.sendEmptyMessage(MSG_DONE);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Download of the package failed: " + e.getLocalizedMessage());
            // A partial or mismatching file is deleted rather than left in the cache.
            zip.delete();
            mHandler.sendEmptyMessage(MSG_ERROR);
        }
    }

    /**
     * Two lowercase hex digits per byte; a negative byte formats as its unsigned value, so -1
     * gives ff and 10 gives 0a.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
