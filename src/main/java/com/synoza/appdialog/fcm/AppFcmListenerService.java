/*
 * Receives Firebase Cloud Messaging callbacks for the app. onMessageReceived reads the data
 * payload and, when the application object is present, posts work to the UI thread: it runs one
 * script, loads a landing page, and shows the message as an alert or a toast. It then decides
 * whether to post a status-bar notification through sendNotification, which builds a PendingIntent
 * that opens WebViewActivity carrying the payload values. onNewToken stores a refreshed token on
 * the application and sends it to the app server, whose URL comes from server.xml with a built-in
 * fallback. isAppOnForeground checks the running processes for a foreground process of this
 * package.
 */
package com.synoza.appdialog.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.R;
import com.synoza.appdialog.WebViewActivity;
import com.synoza.util.JSONParser;
import com.synoza.util.NotificationID;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.gecko.util.ThreadUtils;

public class AppFcmListenerService extends FirebaseMessagingService {
	private final String LOG_TAG = this.getClass().getName();
	public static final int notifyID_0 = 9005;
	/**
	 * Fixed ID used whenever a message has a collapse key, so each new such message replaces the
	 * previous notification instead of stacking.
	 */
	public static final int notifyID_1 = 9001;	// configured notification (status bar)
	public static final int notifyID_2 = 9002;
	public static final int notifyID_3 = 9003;
	public static final int notifyID_4 = 9004;

	/**
	 * Handle a received FCM message: run scripts, load pages, show alerts and a notification.
	 *
	 * @param remoteMessage the received FCM message.
	 */
	@Override
	public void onMessageReceived( RemoteMessage remoteMessage ) {
		String from = remoteMessage.getFrom();
		String landingPage = null;
		String alert = null;	
		String alertFG = null;	
		String sound = null;	
		String suppressNotification = null;
		
		// Keys read from the data payload: landingPage, landingPageFG, alert, alertFG, sound,
		// script, scriptFG, message, title and suppressNotification.
		Map<String, String> data = remoteMessage.getData();
		RemoteMessage.Notification notification = remoteMessage.getNotification();

		if ( data != null ) {
			landingPage = data.get("landingPage");
			alert = data.get("alert");
			alertFG = data.get("alertFG");
			sound = data.get("sound");
		}
		
		final String landingPageFG = data!=null ? data.get( "landingPageFG" ) : null;
		final String script = data!=null ? data.get( "script" ) : null;
		final String scriptFG = data!=null ? data.get( "scriptFG" ) : null;
		final String dataMessage = data!=null ? data.get( "message" ) : null;
		final String dataTitle = data!=null ? data.get( "title" ) : null;
		suppressNotification = data!=null ? data.get( "suppressNotification" ) : null;

		//-- run scripts in frontend
		if (data != null) {
			final AppdialogApplication appdialogApplication = (AppdialogApplication) getApplication();
			if (appdialogApplication != null) {
				// Run script if given in the payload:
				if (scriptFG != null && !scriptFG.equals("")) {
					// Firebase delivers messages off the main thread, so all WebView and dialog
					// work is posted to the UI thread.
					ThreadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							appdialogApplication.evaluateJavascript(scriptFG, null);
						}
					});
				} else if (script != null && !script.equals("")) {
					ThreadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							appdialogApplication.evaluateJavascript(script, null);
						}
					});
				}
				// Load landing page if given in the payload:
				if (landingPageFG != null && !landingPageFG.equals("")) {
					ThreadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							appdialogApplication.loadPage(landingPageFG);
						}
					});
				}

				// check if message is set
				if (dataMessage != null && !dataMessage.equals("")) {
					if (appdialogApplication.hasWebViewActivity()) {	// frontend
						// Show alert (default) or toast:
						String alertPositive = alertFG != null ? alertFG : alert;
						if (alertPositive == null || alertPositive.equals("alert")) {
							ThreadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									appdialogApplication.showAlert(dataMessage, dataTitle);
								}
							});
						} else if (alertPositive.equals("toast")) {
							ThreadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									appdialogApplication.showToast((dataTitle != null ? dataTitle + "\n" : "") + dataMessage, Toast.LENGTH_LONG);
								}
							});
						}
					} else {
						// no web view activity: clear the suppress flag so the notification is shown
						suppressNotification = "";
					}
				}
			}
		}

		//-- notification
		if ( notification!=null && ( suppressNotification==null || !suppressNotification.equals("true") ) ) {
			String title = notification.getTitle();
			String message = notification.getBody();
			String collapseKey = remoteMessage.getCollapseKey();
			int notifyID = notifyID_1;
			
			Log.d(LOG_TAG, "From: " + from);
			Log.d(LOG_TAG, "Message: " + message);
			Log.d(LOG_TAG, "title: " + title);
			Log.d(LOG_TAG, "collapseKey: " + collapseKey);
			Log.d(LOG_TAG, "landingPage: " + landingPage);

			// Messages sent to a topic never produce a notification here; only direct messages do.
			if (from == null || !from.startsWith( "/topics/")) {
				if (collapseKey == null)
					notifyID = NotificationID.getID();
				
				sendNotification( message, title, notifyID, landingPage, script, alert, sound );
			}
		}
		
		return;
	}

	/**
	 * Create and show a simple notification containing the received FCM message.
	 *
	 * @param msg FCM message body received.
	 */
	private void sendNotification( String msg, String title, int notifyID, String landingPage, String script, String alert, String sound ) {
		Intent resultIntent = new Intent( this, WebViewActivity.class);
		Bundle bundle = new Bundle();
		// These extras carry the payload to WebViewActivity when the user taps the notification;
		// sound is not passed on.
		bundle.putString( "message", msg );
		bundle.putString( "title", title );
		bundle.putString( "landingPage", landingPage );
		bundle.putString( "script", script );
		bundle.putString( "alert", alert );

		resultIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
		// A unique action makes each Intent distinct, so FLAG_UPDATE_CURRENT cannot overwrite the
		// extras of an earlier notification's PendingIntent.
		resultIntent.setAction( Long.toString( System.currentTimeMillis() ) );
		resultIntent.putExtras(bundle);
		// Keeps the low 28 bits of the clock, so the request code is always a non-negative int no
		// greater than 268435455.
		int requestcode = (int) ( System.currentTimeMillis() & 0x0FFFFFFFL );
		// FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; the extras are
		// fixed when the notification is created.
		PendingIntent resultPendingIntent = PendingIntent.getActivity( this, requestcode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

		int defaults = 0;
		// Lights and vibration are always requested; the default sound is added only when the
		// payload's sound value is exactly "default".
		defaults = defaults | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
		if ( sound != null && sound.equals( "default" ) ) {
			defaults = defaults | Notification.DEFAULT_SOUND;
		}

		AppdialogApplication appdialogApplication = (AppdialogApplication)getApplication();
		// Notification channels exist only from Android O; creating the channel again with the
		// same ID does not create a duplicate.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("pnChannelId", "pushNotifications", importance);
			channel.setDescription("Push Notifications");
			channel.setSound(null, null);

			NotificationManager notificationManager = appdialogApplication.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	
		// getIdentifier returns 0 when the app ships no noti_icon mipmap, and the code then falls
		// back to the standard app icon.
		int smallIcon = appdialogApplication.getResources().getIdentifier("noti_icon", "mipmap", appdialogApplication.getPackageName());
		if ( smallIcon <= 0 )
			smallIcon = R.mipmap.icon;

		NotificationCompat.Builder builder = new NotificationCompat.Builder( appdialogApplication, "pnChannelId")
				.setContentTitle( title )
				.setContentText( msg )
				.setDefaults( defaults )
				.setAutoCancel( true )
				.setSmallIcon( smallIcon )
				.setSound( null )
				.setPriority( NotificationCompat.PRIORITY_LOW )
				.setCategory(NotificationCompat.CATEGORY_STATUS)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setContentIntent( resultPendingIntent );

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from( appdialogApplication );
		notificationManager.notify(notifyID, builder.build());
	}
	
	private int getNotificationSmallIcon() {
		int smallIcon = this.getApplicationContext().getResources().getIdentifier("noti_icon", "mipmap", this.getApplicationContext().getPackageName());
		if ( smallIcon >0 )
			return smallIcon;
		else
			return R.mipmap.icon;
	}

	/**
	 * Returns true only if a process named after this package has foreground importance; a null
	 * process list is treated as background.
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = this.getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if ( appProcesses == null ) {
			Log.d(LOG_TAG, "app runs in background");

			return false;
		}

		for ( ActivityManager.RunningAppProcessInfo appProcess : appProcesses ) {
			if ( appProcess!=null && appProcess.processName!=null && appProcess.processName.equals( packageName ) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ) {
				Log.d(LOG_TAG, "app runs in foreground");
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Called when a new FCM token is generated; stores it and shares it with the app server.
	 */
	@Override
	public void onNewToken( String regId ) {
		Log.d( LOG_TAG, "Refreshed FCM token: " + regId );
		AppdialogApplication appdialogApplication = (AppdialogApplication)getApplication();
		
		if ( appdialogApplication != null ) {
			// The new token is stored locally first, so the application has it even if the server
			// call below fails.
			appdialogApplication.setTokenFCM( regId );
			
			// Store reg id to app server
			JSONParser jsonParser = new JSONParser();	
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "token", regId );
			Log.d( LOG_TAG, "regId: " + regId );

			OperationFileHelper operationFileHelper = new OperationFileHelper( this );
			ServerXMLInfo serverXMLInfo = ServerXMLInfo.read( this, operationFileHelper.getFileFolder() );
			if ( serverXMLInfo != null )
				params.put( "app", serverXMLInfo.getAppId() );
            String serverRequestUrl;
            // The server URL is used only when all four server.xml parts are non-empty; they are
            // joined with no separators, so each part must carry its own slashes.
            if ( serverXMLInfo != null && serverXMLInfo.getServerProtocol() != null && !serverXMLInfo.getServerProtocol().equals("") && serverXMLInfo.getServerName() != null && !serverXMLInfo.getServerName().equals("") && serverXMLInfo.getServerPath() != null && !serverXMLInfo.getServerPath().equals("") && serverXMLInfo.getServerFile() != null && !serverXMLInfo.getServerFile().equals("")) {
                serverRequestUrl = serverXMLInfo.getServerProtocol() + serverXMLInfo.getServerName() + serverXMLInfo.getServerPath() + serverXMLInfo.getServerFile();
            } else {
                serverRequestUrl = "https://push-backend.example/app/app.php";
            }
            String serverShareUrl = serverRequestUrl + "?action=fcm&method=share";
			if ( serverXMLInfo!= null && serverXMLInfo.getUuid() != null )
				params.put( "uuid", serverXMLInfo.getUuid() );
			
			String json = "";
			try {
				// On failure the exception is logged and json stays empty; nothing retries the
				// upload.
				json = jsonParser.makeHttpRequest( serverShareUrl, "POST", params );
				
			}  catch ( Exception e ) {
				Log.w( LOG_TAG, "The JSON call to store reg id failed" );
				e.printStackTrace();
			}

			Log.d(LOG_TAG, "response from server: " + json );
		}
	}
}
