/*
 * Asks the sync server whether the app's content needs updating and keeps the answer.
 * getSyncStateAsync starts a thread that builds GET parameters from a ServerXMLInfo and the
 * application, sends the request, stores nonces from Set-Cookie headers, and lets XMLParser fill
 * this object's fields through its setters. The run then sets one of the STATE_ constants and
 * posts MSG_DONE to a Handler, which tells the application STATE_SYNCSTATEREADY. The fields are
 * written on that worker thread, so they should be read after the application receives that state
 * change.
 */
package com.synoza.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SyncState {

	/**
	 * The only message kind the handler acts on; it means a run has finished, whatever the
	 * resulting state.
	 */
	public final static int MSG_DONE = 0;

	/**
	 * A new object stays PENDING until a run sets one of the other states.
	 */
	public final static int STATE_PENDING = 0;
	public final static int STATE_INSYNC = 1;
	public final static int STATE_NEEDSYNC = 2;
	public final static int STATE_OFFLINE = 3;
	public final static int STATE_ERROR = 4;
	public final static int STATE_SOCKETERROR = 5;

	private static final String LOG_TAG = "SyncState";

	private AppdialogApplication mContext;

	private int state;

	// Attributes parsed from the server response
	private String size;
	private String path;
	private String sha1;
	private String uuid;
	private String date;
	private String appId;
	private String type;
	private String lfsync;
	private String downloadUrl;
	private String expandSize;
	private String landingPage;
	private String script;
	private String force;
	private String error;
	private String secret;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getSize() {
		return size;
	}

	/**
	 * Returns null when no size was parsed; a non-numeric size throws NumberFormatException, which
	 * inside run is caught and ends as STATE_ERROR.
	 */
	public Long getSizeAsLong() {
		if (this.size == null)
			return null;
		return Long.parseLong(this.size);
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String id) {
		this.appId = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLfsync() {
		return lfsync;
	}


	public void setLfsync(String lfsync) {
		this.lfsync = lfsync;
	}


	public void setUrl(String url) {
		this.downloadUrl = url;
	}

	public String getUrl() {
		return downloadUrl;
	}

	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}

	public String getSha1() {
		return sha1;
	}

	public String getExpandSize() {
		return expandSize;
	}

	/**
	 * Unlike getSizeAsLong, a null or unparsable value yields null instead of throwing.
	 */
	public Long getExpandSizeAsLong() {
		Long size = null;
		try {
			size = Long.parseLong(this.expandSize);
		} catch (Exception e) {
			size = null;
		}
		return size;
	}

	public void setExpandSize(String expandSize) {
		this.expandSize = expandSize;
	}

	public void setLandingPage(String landingPage) {
		this.landingPage = landingPage;
	}

	public String getLandingPage() {
		return landingPage;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getScript() {
		return script;
	}

	public void setForce(String force) {
		this.force = force;
	}

	public String getForce() {
		return force;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getSecret() {
		return secret;
	}

	public SyncState(AppdialogApplication context) {
		mContext = context;
		this.state = STATE_PENDING;
		// Handler() binds to the Looper of the constructing thread, so this object must be built
		// on a thread that has one, normally the main thread, where handleMessage then runs.
		mHandler = new SyncStateHandler(context);
	}

	public void getSyncStateAsync(ServerXMLInfo appInfo) {
		getSyncStateAsync(appInfo, null);
	}

	/**
	 * Each call starts its own thread, and concurrent runs write the same fields; a null syncMode
	 * leaves sync_mode out of the request.
	 */
	public void getSyncStateAsync(ServerXMLInfo appInfo, String syncMode) {
		StateFromServer stateFromServer = new StateFromServer();
		stateFromServer.init(this, appInfo, syncMode);
		(new Thread(stateFromServer, "syncState")).start();
	}

	/**
	 * An inner class, so it reads and writes the enclosing object's fields directly; outerClass is
	 * the object handed to the parser.
	 */
	private final class StateFromServer implements Runnable {

		private ServerXMLInfo appInfo;
		private String syncMode;
		private SyncState outerClass;

		public void init(SyncState outerClass, ServerXMLInfo appInfo, String syncMode) {
			this.outerClass = outerClass;
			this.appInfo = appInfo;
			this.syncMode = syncMode;
		}

		public void run() {

			// Reset the error
			setError(null);
			// Starts empty so the failure report below has a body even when no response came back.
			String json = "";
			HashMap<String, String> params = new HashMap<String, String>();

			// First check if we have a connection
			if (!NetWorkManager.isNetworkAvailable(mContext)) {
				// With no network no request is made, but the handler is still notified below.
				setState(STATE_OFFLINE);
			} else {
				try {


					// Fourteen digits, year down to second, in UTC and with US digits whatever the
					// device locale.
					SimpleDateFormat dfDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
					dfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
					String currentDateandTime = dfDate.format(new Date());

					if (mContext != null) {
						// Recorded before the request, so it is updated even when the request then
						// fails.
						mContext.setLastSyncDate(currentDateandTime);
					}


					// Create a new parser
					JSONParser jsonParser = new JSONParser();

					// Add parameters to our request
					params.put("app", appInfo.getAppId());
					params.put("app_version", String.valueOf(6.6));
					params.put("lfsync", appInfo.getLfsync());
					params.put("lsync", appInfo.getDate());

					params.put("uuid", appInfo.getUuid());

					params.put("os_version", Config.VALUE_OS_VERSION);
					params.put("os_lang", Locale.getDefault().getLanguage());
					params.put("token", mContext.getTokenFCM());

					if (syncMode != null) {
						params.put("sync_mode", syncMode);
					}
					// pass OTP token to server
					if (mContext != null && mContext.getServerXMLInfo() != null && mContext.getServerXMLInfo().getOtpKey() != null) {
						// The one-time password is computed from the stored OTP key at request
						// time and sent as text.
						params.put("otp", "" + mContext.getGoogleAuthenticator().getTotpPassword(mContext.getServerXMLInfo().getOtpKey()));
					}

					if (mContext != null) {
						String nonce = mContext.useNonce();
						// A null or empty nonce is left out of the request.
						if (nonce != null && !nonce.equals("")) {
							params.put("nonce", nonce);
						}
					}

					// lazy_load is sent only for the values all and nonhtml.
					if (appInfo != null && appInfo.getLazyLoad() != null && (appInfo.getLazyLoad().equals("all") || appInfo.getLazyLoad().equals("nonhtml"))) {
						params.put("lazy_load", appInfo.getLazyLoad());
					}

					// Add a param for slow line
					if (!Connectivity.isConnectedFast(mContext)) {
						// The server is told about a slow line whenever Connectivity does not rate
						// the connection as fast.
						params.put("line", "slow");
					}


					// Add list of product tokens if a build flavor is set
					String buildFlavor = "";
					if (!buildFlavor.equals("")) {
						int i = 0;

						List<String> productTokens = mContext.getProductTokens();

						for (String token : productTokens) {
							params.put("product[" + i + "]", token);
							i++;
						}

					}

					// Use the application's request url, or the default one
					String request_url;
					// The application's configured URL takes precedence over the built-in default.
					if (mContext != null) {
						request_url = mContext.getServerRequestUrl();
					} else {
						request_url = "https://sync.backend.example/app/app.php";
					}

					json = jsonParser.makeHttpRequest(request_url, "GET", params);


					// Only cookies that begin exactly with nonces= count, and if several do, the
					// last one wins. Example: nonces=a%2Cb; Path=/ loses its 7-character prefix,
					// is cut at the semicolon to a%2Cb, and decodes to a,b.
					if (mContext != null && jsonParser.getHttpHeaders() != null && jsonParser.getHttpHeaders().containsKey("Set-Cookie")) {
						// parse nonces
						for (String cookie : jsonParser.getHttpHeaders().get("Set-Cookie")) {
							if (cookie != null && (cookie).indexOf("nonces=") == 0) {
								cookie = cookie.substring(7);
								if (cookie != null && cookie.indexOf(";") >= 0) {
									cookie = cookie.substring(0, cookie.indexOf(";"));
								}

								cookie = URLDecoder.decode(cookie, "UTF-8");

								mContext.setNonces(cookie);
							}
						}
					}

					// String.getBytes uses the platform default charset, which is UTF-8 on
					// Android.
					ByteArrayInputStream json_byte = new ByteArrayInputStream(json.getBytes());

					Log.d(LOG_TAG, "Server response: " + json);
					// The parser fills this object's fields, including error and type, through its
					// setters, and the branches below read them.
					XMLParser.parseInfoXML(outerClass, json_byte, "response");

					// Checked in order: any error wins, nop means in sync, full or incremental
					// needs a numeric size, and anything else is an error. Example: type FULL with
					// size 1024 gives NEEDSYNC, while type full with no size gives ERROR.
					if (getError() != null) {
						setState(STATE_ERROR);

					} else if (getType() != null && getType().toLowerCase().equals("nop")) {
						setState(STATE_INSYNC);
					} else if (getType() != null && (getType().toLowerCase().equals("full") || getType().toLowerCase().equals("incremental")) && getSizeAsLong() != null) {
						setState(STATE_NEEDSYNC);
					} else {
						setState(STATE_ERROR);
					}


				} catch (SocketTimeoutException | SocketException e) {
					// Socket failures get their own state, so callers can tell them apart from
					// server or parse errors.
					setState(STATE_SOCKETERROR);

				} catch (Exception e) {
					e.printStackTrace();
					String errorText = e.getMessage();
					if (errorText != null) {
						Log.e(LOG_TAG, errorText);
					} else {
						Log.e(LOG_TAG, "Could not get error message");
					}
					setState(STATE_ERROR);

					// The stack trace replaces any server error text and is included in the report
					// sent below.
					error = Log.getStackTraceString(e);
				}
			}

			// Sent in every branch, including offline and errors, so the application always hears
			// when a run ends.
			Message dumpState = new Message();
			dumpState.what = SyncState.MSG_DONE;
			mHandler.sendMessage(dumpState);

			// The report holds the raw response, each request parameter as key=value and the error
			// text, and is sent through the application's crashHandler.
			if (getState() == STATE_ERROR) {
				String header = "Sync State failed:\n";

				String log = header + json + "\n";
				Iterator it = params.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
					String key = entry.getKey();
					String value = entry.getValue();
					log += "" + key + "=" + value + "\n";
				}
				log += getError() + "\n";
				mContext.crashHandler.sendError(log);
			}
		}
	}

	private final SyncStateHandler mHandler;

	/**
	 * Static and holding only a weak reference, so a queued message does not keep the application
	 * alive; if it has already been collected, the message is dropped.
	 */
	private static class SyncStateHandler extends Handler {
		private final WeakReference<AppdialogApplication> mAppdialogApplication;

		public SyncStateHandler(AppdialogApplication appdialogApplication) {
			mAppdialogApplication = new WeakReference<AppdialogApplication>(appdialogApplication);
		}

		@Override
		public void handleMessage(Message msg) {
			final AppdialogApplication appdialogApplication = mAppdialogApplication.get();
			if (appdialogApplication == null)
				return;

			if (msg.what == SyncState.MSG_DONE) {
				appdialogApplication.stateChange(AppdialogApplication.STATE_SYNCSTATEREADY);
			}
		}
	}

}
