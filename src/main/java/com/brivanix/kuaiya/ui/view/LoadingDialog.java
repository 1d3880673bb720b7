/*
 * Shows an untitled dialog holding a horizontal row of an indeterminate ProgressBar and a
 * TextView. Every message setter ends in one of the two setMessage overloads, which write straight
 * into that TextView.
 */
package com.brivanix.kuaiya.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress dialog: a spinner and a message.
 */
public class LoadingDialog extends Dialog {
    private final TextView messageView;

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp converted to pixels; the cast truncates, so density 1.5 gives 24 px and density 2
        // gives 32 px.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        messageView = new TextView(context);
        // Only left padding, so the text stands apart from the spinner without doubling the row's
        // outer padding.
        messageView.setPadding(pad, 0, 0, 0);
        layout.addView(messageView);
        setContentView(layout);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    /**
     * The int is read as a string resource id, not printed as a number. setMessageRes,
     * setMessageResource and setLoadingText(int) all route here.
     */
    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public void setMessageRes(int resId) {
        setMessage(resId);
    }

    public void setMessageResource(int resId) {
        setMessage(resId);
    }

    public void setMessageText(String message) {
        setMessage(message);
    }

    public void setLoadingText(int resId) {
        setMessage(resId);
    }

    public void setLoadingText(String message) {
        setMessage(message);
    }

    public void showProgress(String message) {
        setMessage(message);
    }
}
