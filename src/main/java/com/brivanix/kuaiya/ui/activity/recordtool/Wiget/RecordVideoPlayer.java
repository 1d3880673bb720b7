/*
 * Keeps all of RecordToolVideoPlayer's playback behaviour and only swaps the inflated layout for
 * the record layout through getLayoutId.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.Wiget;

import android.content.Context;
import android.util.AttributeSet;

import com.brivanix.kuaiya.R;

public class RecordVideoPlayer extends RecordToolVideoPlayer {
    public RecordVideoPlayer(Context context) {
        super(context);
    }

    public RecordVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return R.layout.video_layout_record;
    }
}
