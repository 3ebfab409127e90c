/*
 * Downloads one file into the application's sync folder on an AsyncTask and shows a progress
 * notification while it runs. The constructors reach the application through the context they are
 * given. onPreExecute posts the notification; doInBackground resolves the URL, adds query
 * parameters in auth mode, and calls download. onPostExecute clears the notification, shows a
 * toast for the numeric result code, and on success hands a JavaScript callback to the
 * application. In auth mode, download also stores the nonces the server sends in a Set-Cookie
 * header.
 */
package com.synoza.appdialog;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.synoza.util.Config;
import com.synoza.util.FileSizeUtil;
import com.synoza.util.NotificationHandler;
import com.synoza.util.OperationFileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

public class SyncFileTask extends AsyncTask<Integer, Integer, Integer> {

    private final String LOG_TAG = getClass().getName();

    private Context mContext;
    private String url, fileName, callbackFn;
    private File syncFolder;
    private NotificationCompat.Builder mBuilder;
    private PendingIntent mDownPendingIntent = null;
    private NotificationManager mNotifManager = null;
    /**
     * Fixed id, so notify replaces the same entry and cancel removes it; tasks that run at the
     * same time share this one notification.
     */
    private final int notificationId = 1234;
    /**
     * Last published percentage; it starts at 0 and lets download publish only when the value
     * changes.
     */
    private int progress;
    private AppdialogApplication appdialogApplication;
    /**
     * Stays false unless the five-argument constructor is used.
     */
    private boolean auth = false;

    public SyncFileTask() {
    }

    /**
     * The context must be a WebViewActivity, or the casts below throw ClassCastException.
     */
    public SyncFileTask(Context context, String url, String callbackFn, String fileName) {
        mContext = context;
        OperationFileHelper operationFileHelper = ((AppdialogApplication) ((WebViewActivity) context)
                .getApplication()).getOperationFileHelper();
        syncFolder = operationFileHelper.getSyncFolder();
        this.url = url;
        this.fileName = fileName;
        this.callbackFn = callbackFn;
        mNotifManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        this.progress = 0;
        appdialogApplication = (AppdialogApplication) ((WebViewActivity) mContext)
                .getApplication();
    }

    /**
     * Same as the four-argument constructor, but also sets whether the download URL gets auth
     * parameters.
     */
    public SyncFileTask(Context context, String url, String callbackFn, String fileName, boolean auth) {
        mContext = context;
        OperationFileHelper operationFileHelper = ((AppdialogApplication) ((WebViewActivity) context)
                .getApplication()).getOperationFileHelper();
        syncFolder = operationFileHelper.getSyncFolder();
        this.url = url;
        this.fileName = fileName;
        this.callbackFn = callbackFn;
        mNotifManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        this.progress = 0;
        appdialogApplication = (AppdialogApplication) ((WebViewActivity) mContext)
                .getApplication();
        this.auth = auth;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        Log.i(LOG_TAG, "onPreExecute() called.");
        String notiTitle = "Sample App";
        String notiText = mContext.getString(R.string.sync_file_progress);
        Bitmap bmIcon = BitmapFactory.decodeResource(
                mContext.getResources(), R.mipmap.icon);

        // if passed, it will be executed when the notification is clicked
        Intent intent = new Intent(mContext,
                WebViewActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras.
        // FLAG_IMMUTABLE is required on newer Android versions.
        mDownPendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mNotifManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        mBuilder = new NotificationCompat.Builder(mContext, NotificationHandler.defaultChannel(mNotifManager));

        // set the notification content
        mBuilder.setContentTitle(notiTitle)
                .setContentText(notiText)
                .setTicker(notiTitle)
                .setWhen(System.currentTimeMillis()).setContentIntent(mDownPendingIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(bmIcon).setProgress(100, progress, false);

        mNotifManager.notify(notificationId,
                mBuilder.build());

        Toast.makeText(mContext, R.string.sync_file, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onProgressUpdate(Integer... progresses) {
        Log.i(LOG_TAG, "onProgressUpdate() called: " + progresses[0] + "%");
        super.onProgressUpdate(progresses);
        // onProgressUpdate runs on the UI thread and rebuilds the whole notification for each
        // published value.
        mBuilder.setProgress(100, progresses[0], false);
        mNotifManager.notify(notificationId,
                mBuilder.build());
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        Log.i(LOG_TAG, "doInBackground called, downloadUrl=" + url);
        String downloadUrl = url;
        if (!downloadUrl.startsWith("http")) {
            String serverRequestURL = "https://sync.example/app/app.php";
            if(appdialogApplication != null){
                serverRequestURL = appdialogApplication.getServerRequestUrl();
            }
            downloadUrl = serverRequestURL.substring(0, serverRequestURL.lastIndexOf("/")) + "/" + downloadUrl;

        }
        if(auth) {
            // A '?' at index 2 or later counts as an existing query, so the parameters are joined
            // with '&'; otherwise a new query is started with '?'.
            if(downloadUrl.indexOf("?") > 1) {
                downloadUrl = downloadUrl + "&";
            }else{
                downloadUrl = downloadUrl + "?";
            }
            downloadUrl = downloadUrl + "app=" + appdialogApplication.getServerXMLInfo().getAppId();
            downloadUrl = downloadUrl + "&uuid=" + appdialogApplication.getServerXMLInfo().getUuid();
            downloadUrl = downloadUrl + "&app_version=6.6";
            downloadUrl = downloadUrl + "&os_version="+Config.VALUE_OS_VERSION;
            downloadUrl = downloadUrl + "&os_lang="+Locale.getDefault().getLanguage();

            // The value from useNonce is added only when it is non-null and not empty.
            String nonce = appdialogApplication.useNonce();
            if(nonce != null && !nonce.equals("")) {
                downloadUrl = downloadUrl + "&nonce=" + nonce;
            }

            // If server has OTP support and we already stored OTP secret
            // generate code and add to query string
            if (appdialogApplication != null &&
                    appdialogApplication.getServerXMLInfo() != null &&
                    appdialogApplication.getServerXMLInfo().getOtpKey() != null) {
                // A TOTP code is added only when the server info holds an OTP key.
                downloadUrl = downloadUrl + "&otp=" + appdialogApplication.getGoogleAuthenticator().getTotpPassword(appdialogApplication.getServerXMLInfo().getOtpKey());
            }
        }
        String sfn = (fileName == null ? url : fileName);
        if (sfn.lastIndexOf("/") >= 0)
            sfn = sfn.substring(sfn.lastIndexOf("/") + 1);
        File syncFile = new File(syncFolder, sfn);
        Log.d(LOG_TAG, "save zip file to: " + syncFile.toString());
        if (isCancelled()) {
            // Cancellation before connecting returns 120, which onPostExecute shows as
            // task_cancel.
            return 120;
        }

        Log.i(LOG_TAG, "Starting download from " + withoutQuery(downloadUrl));
        return download(syncFile, downloadUrl);
    }

    @Override
    protected void onPostExecute(Integer result) {
        Log.i(LOG_TAG, "onPostExecute() called");
        // The progress notification is removed whatever the result.
        mNotifManager.cancel(notificationId);

        if (result == 1) {
            Toast.makeText(mContext, R.string.sync_file_success,
                    Toast.LENGTH_LONG).show();
            Log.i(LOG_TAG, "onPostExecute() succeeded");
            if (callbackFn != null) {
                try {
                    // run javascript callback function on web view
                    appdialogApplication.evaluateJavascript(callbackFn, null);
                } catch (Exception e) {
                }
            }
        } else {
            Log.i(LOG_TAG, "onPostExecute() failed: " + result);
            // Codes 2, 3 and 6 from download have no case of their own and fall to
            // versioncheck_error.
            switch (result) {
                case 0:
                    Toast.makeText(mContext, R.string.noneed_update,
                            Toast.LENGTH_LONG).show();
                    break;

                case 4:
                    Toast.makeText(mContext, R.string.downlod_not_complete,
                            Toast.LENGTH_LONG).show();
                    break;

                case 5:
                    Toast.makeText(mContext, R.string.not_enough_space_on_device,
                            Toast.LENGTH_LONG).show();
                    break;

                case 120:
                    Toast.makeText(mContext, R.string.task_cancel,
                            Toast.LENGTH_LONG).show();
                    break;

                default:
                    Toast.makeText(mContext, R.string.versioncheck_error,
                            Toast.LENGTH_LONG).show();
                    break;
            }

            onCancelled();
        }
    }

    // Drops the query string so that auth parameters do not end up in the log
    private static String withoutQuery(String address) {
        if (address == null) {
            return null;
        }
        int queryStart = address.indexOf('?');
        return queryStart >= 0 ? address.substring(0, queryStart) : address;
    }

    private int download(File syncFile, String download_url) {

        if (Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }

        try {
            URL url = new URL(download_url);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();

            // 15 seconds to connect and 120 seconds between reads; the first getResponseCode call
            // sends the request.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(120000);
            Log.i(LOG_TAG, "HTTP response code: " + connection.getResponseCode());
            // Only one redirect is followed. If the target redirects again, that answer fails the
            // 200 check below and download returns 2.
            if (connection.getResponseCode() == 301 || connection.getResponseCode() == 302) {
                Log.i(LOG_TAG, "got 301/302 from http");
                String newUrl = connection.getHeaderField("Location");
                connection.disconnect();
                url = new URL(newUrl);
                connection = (HttpURLConnection) url
                        .openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(120000);
                Log.i(LOG_TAG, "following redirect url " + withoutQuery(newUrl));
            }
            // 404 returns 6, while any other status except 200 returns 2.
            if (connection.getResponseCode() == 404) {
                Log.w(LOG_TAG, "got 404 from http for " + withoutQuery(download_url));
                connection.disconnect();
                return 6;
            }
            if (connection.getResponseCode() != 200) {
                Log.i(LOG_TAG, "got non-200 from http for " + withoutQuery(download_url) + ": "
                        + connection.getResponseCode());
                connection.disconnect();
                return 2;
            }

            // getContentLength returns -1 when the server sends no length; the progress and
            // completeness checks below handle that case.
            int lengthOfFile = connection.getContentLength();
            String contentType = connection.getHeaderField("Content-Type");
            String contentDisposition = connection
                    .getHeaderField("Content-Disposition");

            Log.i(LOG_TAG, "Content length: " + lengthOfFile);

            if (auth) {
                if (connection.getHeaderFields().containsKey("Set-Cookie")) {
                    for (String c : connection.getHeaderFields().get("Set-Cookie")) {
                        // Only cookies that start with "nonces=" are used, and a later match
                        // overwrites an earlier one. For example, "nonces=a%2Cb; Path=/" is cut to
                        // "a%2Cb" and decoded to "a,b".
                        if (c.indexOf("nonces=") == 0) {
                            String nonces = c.substring(7);
                            if (nonces.contains(";")) {
                                nonces = nonces.substring(0, nonces.indexOf(";"));
                            }
                            nonces = URLDecoder.decode(nonces, "UTF-8");
                            appdialogApplication.setNonces(nonces);
                        }
                    }
                }
            }
            if (contentDisposition != null && contentDisposition.indexOf("filename=") > 0) {
                // Adding 9 skips the text "filename=". The name is then reduced to its last path
                // segment, so "dir/x.zip" becomes "x.zip".
                String filename = contentDisposition.substring(contentDisposition
                        .indexOf("filename=") + 9);
                // keep only the last path segment of the suggested name
                filename = filename.substring(Math.max(filename.lastIndexOf('/'),
                        filename.lastIndexOf('\\')) + 1);
                // The server's name replaces the local one only when the caller gave no fileName
                // and the name has a dot after its first character.
                if (filename.indexOf(".") > 0 && fileName == null) {
                    syncFile = new File(syncFolder, filename);
                }
            }

            // The body is read from the answer checked above, which after a redirect is the
            // Location target's.
            InputStream input = new BufferedInputStream(connection.getInputStream(), 10240);
            if (!syncFile.exists())
                syncFile.createNewFile();
            // Opening with append set to false truncates a file left over from an earlier
            // download.
            FileOutputStream output = new FileOutputStream(syncFile, false);

            byte data[] = new byte[4096];
            int b, read = 0, fi = 0;
            while ((b = input.read(data)) != -1) {
                read += b;
                output.write(data, 0, b);
                // For example, 5000 bytes read of 20000 gives 25 percent.
                int newProgress = (int) (read / (float) lengthOfFile * 100);

                // unknown content length: approach 100% step by step
                if (lengthOfFile < 0) {
                    // Without a known length, each chunk moves a fifth of the way toward 100 with
                    // integer division: 20, 36, 48, 58 and so on, never quite reaching 100.
                    newProgress = fi + (100 - fi) / 5;
                    fi = newProgress;
                }

                if (newProgress != progress) {
                    progress = newProgress;
                    publishProgress(progress);
                }
            }
            connection.disconnect();
            // Close streams
            input.close();
            output.close();
            Log.d(LOG_TAG, "downloading finish");
            // Free space is checked after the whole file has been written; a file larger than the
            // available external memory is deleted and returns 5.
            if (syncFile.length() > FileSizeUtil.getAvailableExternalMemorySize()) {
                syncFile.delete();
                return 5;
            } else if (read != lengthOfFile && lengthOfFile >= 0) {
                syncFile.delete();
                return 4;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage());
            // A malformed URL returns 3, and any other exception returns 2.
            return 3;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage());
            return 2;
        }

        return 1;
    }

    /**
     * Cancels the content PendingIntent and this task's notification, then cancelAll removes every
     * notification the app has posted. It expects onPreExecute to have set mDownPendingIntent.
     */
    protected void CancelNoti() {
        if (mNotifManager != null) {
            mDownPendingIntent.cancel();
            mNotifManager.cancel(notificationId);
            mNotifManager.cancelAll();
        }
    }
}
