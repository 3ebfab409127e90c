/*
 * Downloads one named file from the app server on a worker thread and reports the outcome to a
 * Handler as a message whose what field is one of the result codes below. init must supply the
 * application, handler and file name before run is called. run posts a form-encoded request and
 * stores any nonces the server returns in a cookie. It then saves the response body under the name
 * given in the Content-Disposition header. Zip archives are saved to the cache folder and unpacked
 * into the file folder; other files are saved straight into the file folder.
 */
package com.synoza.appdialog;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.Config;
import com.synoza.util.FileSizeUtil;
import com.synoza.util.OperationFileHelper;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class LazyLoadTask implements Runnable {
    private final String LOG_TAG = this.getClass().getName();
	/**
	 * Values placed in Message.what for the handler; 404 has its own code so callers can tell a
	 * missing file from other failures.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_ERROR = 99;
	public static final int RESULT_HTTP_NOT_FOUND = 98;
	private AppdialogApplication appdialogApplication = null;
	private Handler mHandler;
	private String file;
	
	/**
	 * run reads all three fields, so this call must come first; file is sent to the server as the
	 * "name" parameter.
	 */
	public void init(AppdialogApplication appdialogApplication, Handler mHandler, String file) {
		this.appdialogApplication = appdialogApplication;
		this.mHandler = mHandler;
		this.file = file;

	}

	public void run() {
		try{
			if (appdialogApplication == null) {
				Log.w(LOG_TAG, "LazyLoad with empty appdialogApplication");
			}
			String serverUrl = "https://sync.server.example/app/app.php"; // default if not inited from appdialogApplication
			if (appdialogApplication != null) {
				serverUrl = appdialogApplication.getServerRequestUrl();
			}
			URL url = new URL(serverUrl);
			HttpURLConnection urlConnection;
			// The scheme prefix picks the HTTPS connection type; both kinds are then used through
			// the HttpURLConnection interface.
			if (serverUrl != null && serverUrl.substring(0, 8).equals("https://")) {
                urlConnection = (HttpsURLConnection) url.openConnection();
            }
			else { //http://
				urlConnection = (HttpURLConnection) url.openConnection();
			}
			// Connect waits up to 15 seconds; a stalled download is allowed up to 120 seconds per
			// read.
			urlConnection.setConnectTimeout(15000 /* milliseconds */);
			urlConnection.setReadTimeout(120000 /* milliseconds */);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// A 3xx answer is not chased; it is processed like any other non-404 response.
			urlConnection.setInstanceFollowRedirects(false); // not following redirects

			// Uri.Builder percent-encodes each value, and getEncodedQuery yields the
			// "action=file&app=...&name=..." body written below.
			Uri.Builder builder = new Uri.Builder()
				.appendQueryParameter("action", "file");
				builder.appendQueryParameter("app", appdialogApplication.getServerXMLInfo().getAppId());
				builder.appendQueryParameter("uuid", appdialogApplication.getServerXMLInfo().getUuid());
				builder.appendQueryParameter("app_version", "6.6");
				builder.appendQueryParameter("os_version", Config.VALUE_OS_VERSION);
				builder.appendQueryParameter("os_lang", Locale.getDefault().getLanguage());
				builder.appendQueryParameter("name", file);
				// nonce
				String nonce = appdialogApplication.useNonce();
				// The nonce parameter is sent only when useNonce returns a non-empty value.
				if (nonce != null && !nonce.equals("")) {
					builder.appendQueryParameter("nonce", nonce);
				}
				// A one-time password is added only when an OTP key is known; it is the TOTP
				// number for that key, sent as text.
				if (appdialogApplication != null && appdialogApplication.getServerXMLInfo() != null &&
						appdialogApplication.getServerXMLInfo().getOtpKey() != null) {
					builder.appendQueryParameter("otp", "" + appdialogApplication.getGoogleAuthenticator().getTotpPassword(appdialogApplication.getServerXMLInfo().getOtpKey()));
				}
					
				String query = builder.build().getEncodedQuery();
			// With setDoOutput(true), getOutputStream already opens the connection, so the later
			// connect() call has no further effect.
			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();

			urlConnection.connect();
			// On a 404 no file is written; the handler gets RESULT_HTTP_NOT_FOUND and run ends.
			if (urlConnection.getResponseCode() == 404) {
				urlConnection.disconnect();
				Log.d(LOG_TAG,"got 404 from http");
				Message msg = new Message();
				msg.what = RESULT_HTTP_NOT_FOUND;
				mHandler.sendMessage(msg);
				return;
			}
			urlConnection.getHeaderField("Content-Type");
			String contentDisposition = urlConnection.getHeaderField( "Content-Disposition" );
			String fileName = null;
			// The name is everything after "filename=", e.g. "attachment; filename=app.zip" gives
			// "app.zip".
			if( contentDisposition != null && contentDisposition.indexOf("filename=") > 0 )
				fileName = contentDisposition.substring(contentDisposition.indexOf("filename=")+9);

			// handling nonce in cookie
			if (appdialogApplication != null) {
				// Only a cookie starting with "nonces=" is read; its value up to the first ";" is
				// URL-decoded and passed to setNonces, e.g. "nonces=a%2Cb; Path=/" gives "a,b".
				if (urlConnection.getHeaderFields().containsKey("Set-Cookie")) {
					List<String> cookieList = urlConnection.getHeaderFields().get("Set-Cookie");
					for (String cookie : cookieList) {
						if (cookie.indexOf("nonces=") == 0) {
							String noncesEncoded = cookie.substring(7);
							if (noncesEncoded.contains(";")) {
								noncesEncoded = noncesEncoded.substring(0, noncesEncoded.indexOf(";")); // cut other cookie information
							}
							String noncesDecoded = URLDecoder.decode(noncesEncoded, "UTF-8");
							appdialogApplication.setNonces(noncesDecoded);


							}
						}

					}
			}


			// Without a file name nothing is saved, yet the handler still receives RESULT_OK.
			if (fileName != null) {
				int lengthOfFile = urlConnection.getContentLength();
				File saveFile;
				File baseFolder;
				// Any ".zip" after the first character routes the file to the cache folder for
				// later unpacking.
				if(fileName.indexOf(".zip") > 0) {
					baseFolder = new File(appdialogApplication.getOperationFileHelper().getCacheFolder(), ".");
				}
				else
				{
					baseFolder = new File(appdialogApplication.getOperationFileHelper().getFileFolder(), ".");
				}
				saveFile = new File(baseFolder, fileName);
				// A name such as "../x" would resolve outside the base folder; the IOException
				// lands in the catch block and yields RESULT_ERROR.
				if (!isInsideFolder(baseFolder, saveFile)) {
					throw new IOException("File name outside target folder: " + fileName);
				}
				InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream(), 10240);

				// Parent folders are created so names with subfolder parts can be saved.
				if (!saveFile.exists()) {
					saveFile.getParentFile().mkdirs();
					saveFile.createNewFile();
				}
				// false truncates any existing file, so a repeat download replaces it.
				FileOutputStream outputStream = new FileOutputStream(saveFile, false);

				byte data[] = new byte[4096];


				int count;
				while ((count = inputStream.read(data)) != -1) {
					outputStream.write(data, 0, count);
				}
				urlConnection.disconnect();
				inputStream.close();
				outputStream.close();
				Log.d(LOG_TAG, "downloading finish");
				// check storage size
				if (saveFile.length() > FileSizeUtil.getAvailableExternalMemorySize()) {
					saveFile.delete();
					Message msg = new Message();
					msg.what = RESULT_ERROR;
					mHandler.sendMessage(msg);
					return;

				}
                else if (lengthOfFile > 0 && saveFile.length() != lengthOfFile) {
                    saveFile.delete();
                    Message msg = new Message();
                    msg.what = RESULT_ERROR;
                    mHandler.sendMessage(msg);
                    return;

                }
				else {
					// The archive is unpacked into the file folder, then removed from the cache.
					if (fileName.indexOf(".zip") > 0) {
						//unzip
						OperationFileHelper.unzip(saveFile, appdialogApplication.getOperationFileHelper().getFileFolder());
						saveFile.delete();
					}
				}
			}
			Message msg = new Message();
			msg.what = RESULT_OK;
			mHandler.sendMessage(msg);
		    }
		    catch(Exception e){
				Message msg = new Message();
				msg.what = RESULT_ERROR;
				Log.w(LOG_TAG, "got error in callserver: "+e.getLocalizedMessage());
				mHandler.sendMessage(msg);
				if (appdialogApplication != null && appdialogApplication.crashHandler != null) {
                            StringWriter writer = new StringWriter();
                            PrintWriter printWriter = new PrintWriter(writer);
                            e.printStackTrace(printWriter);
                            String exceptionAsString = writer.toString();
							appdialogApplication.crashHandler.sendError("XML error " + exceptionAsString);
                        }
			}
	
			
		}

	/**
	 * Canonical paths resolve ".." and symbolic links. The added separator stops "/data/files2/x"
	 * from matching the base "/data/files".
	 */
	private static boolean isInsideFolder(File folder, File candidate) throws IOException {
		String basePath = folder.getCanonicalPath();
		String candidatePath = candidate.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return candidatePath.startsWith(prefix);
	}


	
}
