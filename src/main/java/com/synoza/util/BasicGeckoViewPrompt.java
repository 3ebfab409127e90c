package com.synoza.util;

import android.app.Activity;

import org.mozilla.geckoview.GeckoSession;

/**
 * The web view's prompt delegate; filePickerRequestCode is the request code of the file picker
 * it starts.
 */
public class BasicGeckoViewPrompt implements GeckoSession.PromptDelegate {

    private final Activity mActivity;
    public int filePickerRequestCode;

    public BasicGeckoViewPrompt(Activity activity) {
        mActivity = activity;
    }
}
