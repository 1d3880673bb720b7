/*
 * Base for fragment activities that does the same lifecycle bookkeeping as BaseActivity:
 * MobclickAgent reporting, MyApplication counters and appTag. It also keeps the application object
 * in app and records which setContentView overload was used last.
 */
package com.brivanix.kuaiya.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.brivanix.kuaiya.app.MyApplication;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragmentActivity extends FragmentActivity {
    private int contentLayoutId = 0;
    /**
     * Set to 0 when a layout id was set (kept in contentLayoutId) and to 1 when a View was set
     * (kept in contentView); each override overwrites it after delegating to the framework.
     */
    private int contentType = 0;
    private View contentView = null;

    protected MyApplication app;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        contentType = 0;
        contentLayoutId = layoutResID;
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        contentType = 1;
        contentView = view;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        contentType = 1;
        contentView = view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app is assigned only after super.onCreate, so it stays null until this point; subclasses
        // can use it once this method has run.
        app = (MyApplication) getApplication();
        MyApplication.incrementActivityCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MyApplication.incrementStartedCount();
        MyApplication.appTag = getClass().getName();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MyApplication.decrementStartedCount();
        MyApplication.appTag = null;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.decrementActivityCount();
    }

}
