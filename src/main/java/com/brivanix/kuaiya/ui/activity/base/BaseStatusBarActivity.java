/*
 * Activity base that sets the status bar color to white after the parent's onCreate, through
 * StatusBarUtils, and keeps the returned StatusBarHelper in a field. Its onWindowFocusChanged only
 * calls through to the parent.
 */
package com.brivanix.kuaiya.ui.activity.base;

import android.os.Bundle;

import com.brivanix.kuaiya.ui.StatusBarUtils;
import com.brivanix.kuaiya.ui.activity.BaseFragmentActivity;
import com.brivanix.kuaiya.util.StatusBarHelper;

public abstract class BaseStatusBarActivity extends BaseFragmentActivity {

    private StatusBarHelper statusBarHelper;


    private boolean statusBarTinted = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusBarHelper = StatusBarUtils.setStatusBarColor(this, "#ffffff");

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

}
