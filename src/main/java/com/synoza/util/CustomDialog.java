/*
 * Wraps a layout given at runtime in a dialog with the app's dialog style: setCustomDialog finds
 * the title and button views by id, and the setters write text and listeners into those views.
 */
package com.synoza.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synoza.appdialog.R;

/**
 * A dialog with the app's own layout: a title and a positive and a negative button.
 */
public class CustomDialog extends Dialog {

    private TextView title;
    private Button positiveButton;
    private Button negativeButton;

    public CustomDialog(Context context) {
        super(context, R.style.dialog);
    }

    /** Shows the view; the ids name its buttons and title. */
    public void setCustomDialog(View view, int positiveId, int negativeId, int titleId) {
        // Must be called before any setter: the setters all use the views found here, which are
        // null until then, or when an id is missing from the view.
        setContentView(view);
        positiveButton = (Button) view.findViewById(positiveId);
        negativeButton = (Button) view.findViewById(negativeId);
        title = (TextView) view.findViewById(titleId);
    }

    public void setOnTitleText(String text) {
        title.setText(text);
    }

    public void setOnPositiveButtonText(String text) {
        positiveButton.setText(text);
    }

    public void setOnNegativeButtonText(String text) {
        negativeButton.setText(text);
    }

    public void setOnPositiveListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }

    public void setOnNegativeListener(View.OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
    }
}
