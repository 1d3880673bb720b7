package com.brivanix.kuaiya.ui.activity.recordtool.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivanix.kuaiya.R;

/**
 * The confirm button passes the field's text, possibly empty, to the listener. The dialog is not
 * dismissed here.
 */
public class NameInputDialog extends Dialog implements View.OnClickListener {

    Button verifyButton;
    EditText nameEdit;
    OnNameConfirmedListener listener;

    /**
     * Shows a text field for a sound name and a confirm button.
     *
     * @param context the context in which the dialog should run
     * @param theme   a style resource describing the theme to use for the window
     */
    public NameInputDialog(Context context, int theme) {
        super(context, theme);
        View view = LayoutInflater.from(context).inflate(R.layout.sound_name_input, null);
        setContentView(view);
        nameEdit = (EditText) view.findViewById(R.id.name_edit);
        verifyButton = (Button) view.findViewById(R.id.verify);
        verifyButton.setOnClickListener(this);
    }

    public void setOnNameConfirmedListener(OnNameConfirmedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.verify) {
            // A listener must be set before the button is clicked, or this throws
            // NullPointerException.
            listener.onNameConfirmed(nameEdit.getText().toString());
        }
    }

    public interface OnNameConfirmedListener {
        void onNameConfirmed(String name);
    }
}
