/*
 * Shows one album, given by the albumId and albumName extras of the launching intent. If either is
 * missing, it shows a toast and finishes. Otherwise it puts the name in the title bar and adds an
 * AlbumFragment for that id into content_layout.
 */
package com.brivanix.kuaiya.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.chat.ToastUtils;
import com.brivanix.kuaiya.ui.activity.base.BaseStatusBarActivity;
import com.brivanix.kuaiya.ui.activity.main.album.AlbumFragment;

public class QjDiscoverAlbumActivity extends BaseStatusBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_album);

        long albumId = getIntent().getLongExtra( "albumId", 0);
        String albumName = getIntent().getStringExtra("albumName");
        // 0 is the getLongExtra default, so a missing extra and an explicit 0 both mean no album.
        // Returning here keeps the fragment from being added to an activity that is already
        // finishing.
        if (albumId == 0 || TextUtils.isEmpty(albumName)) {
            ToastUtils.showToast(this, R.string.album_not_exist);
            finish();
            return;
        }

        ((TextView) findViewById(R.id.center_title)).setText(albumName);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        AlbumFragment fragment = new AlbumFragment();
        fragment.setAlbumId(albumId);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_layout, fragment);
        // commitAllowingStateLoss does not throw if the activity state was already saved; the add
        // may then be lost on restore.
        transaction.commitAllowingStateLoss();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // AppContextHolder is told this activity is gone only after the base class teardown has
        // run.
        AppContextHolder.onActivityDestroyed(this);
    }

}
