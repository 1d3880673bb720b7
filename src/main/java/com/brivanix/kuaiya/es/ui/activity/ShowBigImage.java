/*
 * Builds the screen in code: one ImageView with a black background that fits the whole picture
 * inside the screen and closes the activity when tapped. Glide fetches the picture.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows the chat picture at the extra "remotepath" full screen; a tap closes it.
 */
public class ShowBigImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(0xff000000);
        setContentView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The load starts only after the view is in place and has its listener, so the black
        // screen shows until Glide delivers the image.
        Glide.with(this).load(getIntent().getStringExtra("remotepath")).into(imageView);
    }
}
