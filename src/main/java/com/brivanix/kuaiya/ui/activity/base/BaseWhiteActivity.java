/*
 * Activity base that sets the status bar color to white through StatusBarUtils right after the
 * parent's onCreate. Its onWindowFocusChanged only calls through to the parent.
 */
package com.brivanix.kuaiya.ui.activity.base;

import android.os.Bundle;

import com.brivanix.kuaiya.ui.StatusBarUtils;
import com.brivanix.kuaiya.ui.activity.BaseActivity;

public abstract class BaseWhiteActivity extends BaseActivity {

    private boolean initialized = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, "#ffffff");


    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
