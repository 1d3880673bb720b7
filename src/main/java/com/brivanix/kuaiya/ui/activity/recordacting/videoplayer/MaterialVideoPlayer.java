package com.brivanix.kuaiya.ui.activity.recordacting.videoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.VideoClipDetails;
import com.brivanix.kuaiya.mvkPlayer.video.StandardGSYVideoPlayer;

/**
 * Video player view with a large thumbnail over the video, shown or hidden as the playback state
 * changes. The start button's click handler is used both to start and to pause. States are
 * compared as raw ints: the thumbnail may stay up in 5, comes back in 6, and state 2 copies the
 * bound position into the controller.
 */
public class MaterialVideoPlayer extends StandardGSYVideoPlayer {

    private ImageView thumbnail;

    private MaterialVideoController controller;

    private int controllerPosition;

    public MaterialVideoPlayer(Context context) {
        super(context);
    }

    public MaterialVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return R.layout.videoplayer_material_view;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        thumbnail = (ImageView) findViewById(R.id.imageview_bigthumb);
    }

    public void setThumbnail(String thumbnailPath) {
        Glide.with(getContext()).load(thumbnailPath).centerCrop().listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // If the image arrives while the state is 5 it stays shown, otherwise it is hidden
                // at once; returning false lets Glide still place the image in the view.
                if (mCurrentState != 5) {
                    thumbnail.setVisibility(GONE);
                }
                return false;
            }
        }).into(thumbnail);
    }

    public void showThumbnail() {
        thumbnail.setVisibility(View.VISIBLE);
    }

    public void resumePlayback() {
        thumbnail.setVisibility(GONE);
        // Both methods go through the start button's click handler, so each is guarded by
        // mCurrentState to send the click only from the matching state.
        if (mCurrentState != 2) {
            onClick(mStartButton);
        }
    }

    public void pausePlayback() {
        if (mCurrentState == 2) {
            onClick(mStartButton);
        }
    }

    public boolean isPaused() {
        return mCurrentState == 2;
    }

    @Override
    protected void setStateAndUi(int state) {
        super.setStateAndUi(state);
        if (state != 5) {
            thumbnail.setVisibility(GONE);
        }
        if (state == 2) {
            // controller must be set through bindController before state 2 is reached; attach
            // calls bindController before resumePlayback.
            controller.position = controllerPosition;
        }
        if (state == 6) {
            showThumbnail();
        }
    }

    /**
     * Assumes the layout's progress bar is a MaterialSeekBar; the cast fails otherwise.
     */
    public void setSeekBarUI(VideoClipDetails detail) {
        ((MaterialSeekBar) mProgressBar).setMaterial(detail);
    }

    public void bindController(MaterialVideoController controller, int position) {
        this.controller = controller;
        controllerPosition = position;
    }
}
