/*
 * Shows a preview of recorded clips and lets the user publish them. onCreate parses the clip list
 * and the project bean from JSON intent extras, queues each clip into a MediaManager bound to the
 * surface, and starts playback, which loops while the activity is resumed. Publishing checks the
 * network and asks for confirmation on a connection other than Wi-Fi. It then stores the project
 * through RecordProjectCache with the cover position, opens the user's acting list and finishes.
 * onResume and onPause resume and pause the current clip, and onDestroy stops the player and its
 * thread.
 */
package com.brivanix.kuaiya.clip.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.clip.cache.RecordProjectCache;
import com.brivanix.kuaiya.clip.player.MediaManager;
import com.brivanix.kuaiya.clip.player.PlaybackListener;
import com.brivanix.kuaiya.data.ClipVideoModel;
import com.brivanix.kuaiya.data.DmRecommendAddBean;
import com.brivanix.kuaiya.ui.activity.profile.acting.UserActingActivity;
import com.brivanix.kuaiya.utils.NetworkUtils;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

public class ClipPreviewActivity extends Activity {
    private MediaManager player;
    private boolean resumed;

    /**
     * Both data and sources are JSON strings: sources must parse as an array of ClipVideoModel and
     * data as one DmRecommendAddBean, or onCreate finishes at once. position is passed through to
     * the cache as the cover index.
     */
    public static void launch(Activity context, String data, String sources, int position) {
        context.startActivity(new Intent(context, ClipPreviewActivity.class)
                .putExtra("source", sources).putExtra("data", data).putExtra("position", position));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            final Intent intent = getIntent();
            Gson gson = new Gson();
            // Arrays.asList gives a fixed-size list backed by the parsed array; the publish
            // listeners capture it and pass it to the cache.
            final List<ClipVideoModel> clips = Arrays.asList(gson.fromJson(intent.getStringExtra("source"), ClipVideoModel[].class));
            final DmRecommendAddBean bean = gson.fromJson(intent.getStringExtra("data"), DmRecommendAddBean.class);
            // A draft's stored JSON carries the title as its desc.
            bean.title = bean.desc;
            // Defaults to 0 when the extra is absent.
            final int cover = intent.getIntExtra("position", 0);
            setContentView(R.layout.activity_clip_preview);
            player = new MediaManager(new PlaybackListener() {
                @Override
                public void onProgress(long currentTime) {
                }

                @Override
                public void onAllCompleted() {
                    // Playback restarts only while resumed, so it does not loop in the background;
                    // resumed is toggled in onResume and onPause.
                    if (resumed) {
                        player.start();
                    }
                }
            });
            findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            final EditText title = findViewById(R.id.title);
            title.setText(bean.title);
            findViewById(R.id.publish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // An empty or whitespace-only entry keeps the title and desc that came from
                    // the stored JSON.
                    String text = title.getEditableText().toString().trim();
                    if (!TextUtils.isEmpty(text)) {
                        bean.title = text;
                        bean.desc = text;
                    }
                    if (NetworkUtils.isNetworkAvailable(ClipPreviewActivity.this)) {
                        if (NetworkUtils.isWifi(ClipPreviewActivity.this)) {
                            // The button is made unclickable before publishing so a second tap
                            // cannot store the project twice; the dialog path does the same only
                            // after the user confirms.
                            v.setClickable(false);
                            publish(bean, clips, cover);
                        } else {
                            AlertDialogHelper.showAlert(ClipPreviewActivity.this, R.string.tip_publish_with_mobile, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        v.setClickable(false);
                                        publish(bean, clips, cover);
                                    }
                                }
                            });
                        }
                    } else {
                        Toast toast = Toast.makeText(ClipPreviewActivity.this, R.string.network_unavailable, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });
            player.bindSurface((SurfaceView) findViewById(R.id.surface));
            // With fileName set, the path is folder and fileName concatenated with nothing between
            // them; without it, folder alone is used as the path.
            for (ClipVideoModel model: clips) {
                if (model.fileName != null) {
                    player.addSource(model.folder + model.fileName);
                } else {
                    player.addSource(model.folder);
                }
            }
            player.start();
        } catch (Exception e) {
            finish();
        }
    }

    private void publish(DmRecommendAddBean bean, List<ClipVideoModel> clips, int cover) {
        // Unlike the recording screen, this store call also receives the cover index.
        RecordProjectCache.getInstance().addProjectWithId(bean, clips, cover);
        startActivity(new Intent(this, UserActingActivity.class).putExtra("key_user_id",
                getCurrentUserId()).putExtra("key_is_my_actings", true));
        finish();
    }

    private String getCurrentUserId() {
        LoginUser user = UserSession.getInstance().loadCurrentUser();
        // Falls back to an empty string when no user is logged in or the user id is empty.
        return user != null && !TextUtils.isEmpty(user.userId) ? user.userId : "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        player.resumeCurrent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        player.pauseCurrent();
    }

    @Override
    protected void onDestroy() {
        // the player is missing when onCreate failed before creating it
        if (player != null) {
            player.stop();
            player.releaseThread();
        }
        super.onDestroy();
    }
}
