/*
 * Hosts the acting-play screen. It checks for a come-from extra, adds an ActingPlayFragment with
 * its presenter to the container, and closes with a slide-down animation when the fragment lets
 * back through. The static start() launches the screen with come-from 1 after handing the model to
 * the PlayManager singleton.
 */
package com.brivanix.kuaiya.ui.activity.actingplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.helper.PlayManager;

public class ActingPlayActivity extends FragmentActivity{

    public static final String EXTRA_COME_FROM = "play_come_from";

    private ActingPlayFragment fragment;
    private ActingPlayContract.ActingPlayPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getComeFrom yields -1 when the intent has no extras or lacks the key, so any negative
        // value stops creation here.
        int comeFrom = getComeFrom();
        if (comeFrom < 0) {
            throw new RuntimeException("please set EXTRA_COME_FROM ");
        }

        setContentView(R.layout.activity_acting_play_list);
        // A new bundle forwards only the come-from value to the fragment; other intent extras are
        // not passed on.
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_COME_FROM, comeFrom);
        fragment = ActingPlayFragment.newInstance(bundle);
        // The presenter gets the fragment as its view and is kept in a field.
        presenter = new ActingPlayPresenter(fragment);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, fragment)
                .commit();


    }

    private int getComeFrom() {
        Bundle bundle = getIntent().getExtras();
        return bundle != null ? bundle.getInt(EXTRA_COME_FROM, -1) : -1;
    }

    @Override
    public void onBackPressed() {
        // The activity finishes only when handleBack() returns true; on false it stays, and
        // super.onBackPressed is never called.
        if (fragment.handleBack()) {
            finish();
            overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_bottom);
        }
    }

    public static void start(Activity activity, final RecommendModel model) {
        Intent intent = new Intent(activity, ActingPlayActivity.class);
        intent.putExtra(ActingPlayActivity.EXTRA_COME_FROM, 1);
        // The model is registered with PlayManager before startActivity; the anonymous view's
        // getModel returns the captured model.
        PlayManager.getInstance().setActingPlayView(new ActingPlayView() {
            @Override
            public RecommendModel getModel() {
                return model;
            }

            @Override
            public void setModel(RecommendModel model) {

            }
        });
        activity.startActivity(intent);
    }

}
