/*
 * Base activity that records which kind of content view was set and keeps shared MyApplication
 * counters in step with the lifecycle. It counts activities between onCreate and onDestroy, counts
 * active ones between onResume and onPause, and stores the resumed class name in appTag. It also
 * brackets each resume and pause with MobclickAgent calls.
 */
package com.brivanix.kuaiya.ui.activity.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.brivanix.kuaiya.app.MyApplication;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragmentActivity extends FragmentActivity {

    /*
     * setcontent layout使用时，记录使用的layout资源id
     */
    private int contentLayoutRes = 0;
    /**
     * contentMode becomes 0 after setContentView with a layout id and 1 after either View
     * overload, which also stores the view in contentView.
     */
    private int contentMode = 0;
    private View contentView = null;
    /**
     * Set in onCreate by casting getApplication(), so the app's Application class must be
     * MyApplication.
     */
    protected MyApplication app;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        contentMode = 0;
        contentLayoutRes = layoutResID;
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        contentMode = 1;
        contentView = view;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        contentMode = 1;
        contentView = view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplication();
        MyApplication.incrementActivityCount();
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Paired with decrementStartedCount in onPause, so the count tracks resumed activities
        // rather than started ones.
        MyApplication.incrementStartedCount();
        // Holds the resumed activity's class name and is cleared to null again in onPause.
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
