package com.brivanix.kuaiya.mvkPlayer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.mvkPlayer.video.GSYBaseVideoPlayer;
import com.brivanix.kuaiya.util.VideoPlayerManager;

/**
 * A player view without the standard controls' extras (written for this project in the role of
 * the player library's GSYVideoPlayer).
 */
public abstract class GSYVideoPlayer extends GSYBaseVideoPlayer {

    public GSYVideoPlayer(Context context) {
        super(context);
    }

    public GSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Leaves a full-window player of this screen; false when none is shown. */
    public static boolean backFromFullscreen(Context context) {
        if (context instanceof Activity) {
            View full = ((Activity) context).findViewById(R.id.video_full_id);
            if (full instanceof GSYBaseVideoPlayer) {
                ((GSYBaseVideoPlayer) full).exitFullscreen();
                return true;
            }
            // A list's shared player is moved into the content view itself; its manager (the
            // view's tag) takes it back.
            ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
            for (int i = 0; content != null && i < content.getChildCount(); i++) {
                View child = content.getChildAt(i);
                if (child instanceof GSYBaseVideoPlayer && child.getTag() instanceof VideoPlayerManager) {
                    return ((VideoPlayerManager) child.getTag()).tryExitFullscreen();
                }
            }
        }
        return false;
    }
}
