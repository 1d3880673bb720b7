/*
 * Base for plain activities: the hardware volume keys are routed to the music stream, each resume
 * and pause is reported to MobclickAgent, and MyApplication's shared counters are kept in step
 * with the lifecycle. Each increment in onCreate or onResume is paired with a decrement in
 * onDestroy or onPause.
 */
package com.brivanix.kuaiya.ui.activity;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;

import com.brivanix.kuaiya.app.MyApplication;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        MyApplication.incrementActivityCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MyApplication.incrementStartedCount();
        // appTag holds the foreground activity's class name, and onPause sets it back to null.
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
