/*
 * Asks the user whether to go ahead with a network transfer, based on the current connection, and
 * reports the answer through a ChoiceListener. With no connectivity service or no active network
 * it shows a toast and reports a refusal. On Wi-Fi it reports consent at once, with no dialog. On
 * any other network it shows a non-cancelable dialog whose two buttons decide the answer. The
 * listener must be set before showDataWarning is called, since the early exits call it
 * synchronously.
 */
package com.brivanix.kuaiya.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.library.log.Logger;

public class NetworkTipHelper {
    private static final String TAG = NetworkTipHelper.class.getSimpleName();

    /**
     * Receives the outcome: continued says whether to proceed, and remember is true only when the
     * user accepts in the dialog.
     */
    public interface ChoiceListener {
        void onChoice(boolean continued, boolean remember);
    }

    private ChoiceListener listener;

    private Context context;

    public NetworkTipHelper(Context context) {
        this.context = context;
    }

    public void setListener(ChoiceListener listener) {
        this.listener = listener;
    }

    /**
     * A size above zero is shown in the dialog as a formatted file size; zero or negative (for
     * example -1) shows a fixed message instead.
     */
    public void showDataWarning(long size) {
        final ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo mActiveNetwork = connManager.getActiveNetworkInfo();
            if (mActiveNetwork == null) {
                Toast.makeText(context, context.getString(R.string.bind_no_web), Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.onChoice(false, false);
                }
                return;
            }
            // Only Wi-Fi skips the prompt; remember is false because the user made no choice.
            if (mActiveNetwork.getType() == ConnectivityManager.TYPE_WIFI){
                if (listener != null) {
                    listener.onChoice(true, false);
                }
                return;
            }
        } else {
            Toast.makeText(context, context.getString(R.string.bind_no_web), Toast.LENGTH_SHORT).show();
            if (listener != null) {
                listener.onChoice(false, false);
            }
            return;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dm_hot_tip_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        // Not cancelable, so back or an outside touch cannot close the dialog without a listener
        // callback.
        builder.setCancelable(false);
        builder.setTitle(context.getResources().getString(R.string.dm_hot_dialog_tips));
        TextView secondTitle = (TextView) layout.findViewById(R.id.second_title);
        if (size > 0) {
            secondTitle.setText(String.format(context.getResources().getString(R.string.dm_hot_dialog_tips_second), Formatter.formatFileSize(context, size)));
        } else {
            secondTitle.setText(R.string.dm_hot_dialog_tips_5);
        }
        // The negative slot holds the accept label, so accepting reports (true, true).
        builder.setNegativeButton(context.getResources().getString(R.string.dm_hot_dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener !=null) {
                            listener.onChoice(true, true);
                        }
                    }
                });

        builder.setPositiveButton(context.getResources().getString(R.string.dm_hot_dialog_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener !=null) {
                            listener.onChoice(false, false);
                        }
                    }
                });
        builder.create();
        // If show throws (for example, when the context can no longer host a window), the error is
        // only logged and the listener gets no callback.
        try {
            builder.show();
        } catch (Exception e) {
            Logger.logError(TAG, e.toString());
        }
    }
}
