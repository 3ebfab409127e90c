package com.synoza.appdialog.iab;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/**
 * Stand-in for the in-app billing connection: billing is a host this build does not reach, so
 * setup always answers that billing is unavailable, and nothing is bought or subscribed.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final String LOG_TAG = "IabHelper";

    private final Context mContext;
    private final String mPublicKey;
    private boolean mDebugLog;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (mDebugLog) {
            Log.d(LOG_TAG, "Billing service unavailable on device.");
        }
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device."));
    }

    /** Tokens of the subscriptions bought: none. */
    public ArrayList<String> getSubscriptionTokens() {
        return new ArrayList<String>();
    }
}
