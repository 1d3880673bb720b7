package com.brivanix.kuaiya.ui.activity.recordtool.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.kuaiya.R;

public class CropProgressDialog extends Dialog {


    /**
     * Shows the crop progress layout with a running animation; the dialog cannot be cancelled.
     *
     * @param context the context in which the dialog should run
     * @param theme   a style resource describing the theme to use for the window
     */
    public CropProgressDialog(Context context, int theme) {
        super(context, theme);
        View view = LayoutInflater.from(context).inflate(R.layout.view_crop_progressing, null);
        setContentView(view);
        ImageView imageView = view.findViewById(R.id.crop_anim);
        // The cast requires the crop_anim image in view_crop_progressing to hold an
        // AnimationDrawable; any other drawable throws ClassCastException.
        AnimationDrawable drawable = (AnimationDrawable) imageView.getDrawable();
        drawable.start();
        setCancelable(false);
    }

    /**
     * textId must be a string resource id, and the progress view must be in the inflated layout or
     * findViewById returns null here.
     */
    public void setProgressText(int textId) {
        TextView text = findViewById(R.id.progress);
        text.setText(textId);
    }
}
