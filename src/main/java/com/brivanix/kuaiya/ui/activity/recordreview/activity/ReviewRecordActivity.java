/*
 * Shows the record-review layout with a white status bar and, from KitKat on, a translucent status
 * bar flag.
 */
package com.brivanix.kuaiya.ui.activity.recordreview.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.StatusBarUtils;

public class ReviewRecordActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_review);
        StatusBarUtils.setStatusBarColor(this, "#ffffff");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            // OR-ing the flag in keeps every other window flag that is already set; the flag only
            // exists from API 19 (KitKat).
            attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(attributes);
        }
    }
}
