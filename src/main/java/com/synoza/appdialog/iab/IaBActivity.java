package com.synoza.appdialog.iab;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Runs a billing request of the page (extra "method", e.g. launchPurchase with extra "sku") and
 * closes; without a billing service the purchase ends unpaid.
 */
public class IaBActivity extends Activity {

    private final String LOG_TAG = getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String method = getIntent().getStringExtra("method");
        final String sku = getIntent().getStringExtra("sku");

        IabHelper helper = new IabHelper(this, "");
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.w(LOG_TAG, "Cannot " + method + " " + sku + ": " + result);
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
    }
}
