/*
 * Shows a full-screen confirmation dialog whose message comes from a string resource, with OK and
 * cancel buttons that each close the dialog and then report the choice to an optional listener.
 */
package com.brivanix.kuaiya.clip.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.R;

public class AlertDialogHelper {

    public static void showAlert(final Activity activity, int resId, final DialogInterface.OnClickListener listener) {
        final Dialog d = new Dialog(activity, R.style.DialogFullScreen);
        d.setOwnerActivity(activity);
        d.setContentView(R.layout.dialog_custom_alert);
        d.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the listener runs, and a null listener is
                // skipped, so passing null just closes the dialog.
                d.dismiss();
                if (listener != null) {
                    listener.onClick(d, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        d.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
                if (listener != null) {
                    // Same order as the OK button, but reported as BUTTON_NEGATIVE.
                    listener.onClick(d, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        ((TextView) d.findViewById(R.id.message)).setText(resId);
        d.show();
    }
}
