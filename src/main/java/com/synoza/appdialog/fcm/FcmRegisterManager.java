/*
 * Static helpers that switch Firebase push delivery on or off for this device on the app server,
 * query the server's current state, and keep a local copy of that state in shared preferences.
 * setActiveState and getActiveState each post the token, uuid and the app ID from server.xml to
 * the server script with a method parameter, then read the result through
 * Config.getServerResponse. setActiveState writes the local flag only after the server answers
 * "success". Both calls do blocking HTTP work, so they are meant to run off the UI thread.
 */
package com.synoza.appdialog.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.synoza.appdialog.BuildConfig;
import com.synoza.util.Config;
import com.synoza.util.JSONParser;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;

import java.util.HashMap;

public class FcmRegisterManager {
	private static final String LOG_TAG = "FcmRegisterManager";
	
	public FcmRegisterManager() {
		// nothing to do
	}
	
	/**
	 * Returns the server's FCM response string, or an empty string when regId is null, in which
	 * case no request is sent and the local flag is left unchanged.
	 */
	public static String setActiveState( boolean activeState, Context mContext, String uuid, String regId ) {
		String response = "";

		//-- register reg id to sync server
		if ( regId != null ) {
			// add request parameters
			JSONParser jsonParser = new JSONParser();	
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "token", regId );
			Log.d( LOG_TAG, "regId: " + regId );
			params.put( "uuid", uuid );
			
			OperationFileHelper operationFileHelper = new OperationFileHelper( mContext );
			ServerXMLInfo serverXMLInfo = ServerXMLInfo.read( mContext, operationFileHelper.getFileFolder() );
			if ( serverXMLInfo != null )
				params.put( "app", serverXMLInfo.getAppId() );
            String serverRequestUrl;
            // Same rule as elsewhere: server.xml parts are used only when all four are non-empty,
            // otherwise the built-in default script URL is used.
            if ( serverXMLInfo != null && serverXMLInfo.getServerProtocol() != null && !serverXMLInfo.getServerProtocol().equals("") && serverXMLInfo.getServerName() != null && !serverXMLInfo.getServerName().equals("") && serverXMLInfo.getServerPath() != null && !serverXMLInfo.getServerPath().equals("") && serverXMLInfo.getServerFile() != null && !serverXMLInfo.getServerFile().equals("")) {
                serverRequestUrl = serverXMLInfo.getServerProtocol() + serverXMLInfo.getServerName() + serverXMLInfo.getServerPath() + serverXMLInfo.getServerFile();
            } else {
                serverRequestUrl = "https://push-backend.example/app/app.php";
            }
            String serverUrl = serverRequestUrl + "?action=fcm";

            // Example: activeState true with the default server gives
            // "...app.php?action=fcm&method=activate".
            if (activeState) {
				serverUrl += "&method=activate";
			} else {
				serverUrl += "&method=deactivate";
			}

			// getting JSON string from URL
			String json = "";
			try {
				// A failed request leaves json empty, which then goes to the response parser
				// below.
				json = jsonParser.makeHttpRequest( serverUrl, "POST", params );
			}  catch ( Exception e ) {
				Log.w( LOG_TAG, "The JSON call to " + ( activeState?"activate":"deactivate" ) + " reg id failed" );
				e.printStackTrace();
			}

			Log.d( LOG_TAG, "active register id and response from server: " + json );

			ServerXMLInfo info = Config.getServerResponse(json);
			response = info.getFCMResponse();

			// The local flag changes only on an explicit "success", so a failed call leaves the
			// stored state as it was.
			if ( response!=null && response.equals( "success" ) ) {
				setFcmState(mContext, activeState);	// update local setting
			} else {
				// In debug builds only, a toast reports that the state was not changed.
				if ( BuildConfig.DEBUG ) {
					Toast.makeText(mContext, "the status is not changed", Toast.LENGTH_LONG).show();
				}
			}
		}
		
		return response;
	}

	/**
	 * Asks the server for the current state with method=check and returns its raw FCM response, or
	 * null without any request when regId is null.
	 */
	public static String getActiveState( Context mContext, String uuid, String regId ) {
		if ( regId != null ) {
			// add request parameters
			JSONParser jsonParser = new JSONParser();
			HashMap<String,String> params = new HashMap<String,String>();
			params.put( "token", regId );
			params.put( "uuid", uuid );
			
			OperationFileHelper operationFileHelper = new OperationFileHelper( mContext );
			ServerXMLInfo serverXMLInfo = ServerXMLInfo.read( mContext, operationFileHelper.getFileFolder() );
			if ( serverXMLInfo != null )
				params.put( "app", serverXMLInfo.getAppId() );
			String serverRequestUrl;
            if ( serverXMLInfo != null && serverXMLInfo.getServerProtocol() != null && !serverXMLInfo.getServerProtocol().equals("") && serverXMLInfo.getServerName() != null && !serverXMLInfo.getServerName().equals("") && serverXMLInfo.getServerPath() != null && !serverXMLInfo.getServerPath().equals("") && serverXMLInfo.getServerFile() != null && !serverXMLInfo.getServerFile().equals("")) {
                serverRequestUrl = serverXMLInfo.getServerProtocol() + serverXMLInfo.getServerName() + serverXMLInfo.getServerPath() + serverXMLInfo.getServerFile();
            } else {
				serverRequestUrl = "https://push-backend.example/app/app.php";
            }
            String serverUrl = serverRequestUrl + "?action=fcm";

			serverUrl += "&method=check";

			// getting JSON string from URL
			String json = "";
			try {
				json = jsonParser.makeHttpRequest( serverUrl, "POST", params );
			}  catch ( Exception e ) {
				Log.w( LOG_TAG, "The JSON call to get reg state failed" );
				e.printStackTrace();
			}

			Log.d( LOG_TAG, "active register id and response from server: " + json );

			ServerXMLInfo info = Config.getServerResponse(json);

			return info.getFCMResponse();
		}

		return null;
	}
	
	public static void setFcmState( Context mContext, boolean activeState ) {
		SharedPreferences preferences = Config.getActivityPreferences(mContext);
		SharedPreferences.Editor editor = preferences.edit();
		// Stored as "Y" or "N"; apply writes to disk in the background and does not report errors.
		editor.putString( "fcmState", activeState ? "Y" : "N" );
		editor.apply();
	}

	public static boolean getFcmState( Context mContext ) {
		SharedPreferences preferences = Config.getActivityPreferences(mContext);
		// A missing value counts as "Y", so push delivery is treated as active until it is
		// explicitly turned off.
		if ( preferences.getString("fcmState", "Y").equals("Y") )
			return true;
		else
			return false;
	}
}
