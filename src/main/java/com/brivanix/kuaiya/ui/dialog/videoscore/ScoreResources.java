/*
 * Maps an integer progress value (ten times the displayed score) to one of six egg images and one
 * of six state strings, using the same bucket boundaries for both. It also gives the starting
 * progress used when a video has no score yet.
 */
package com.brivanix.kuaiya.ui.dialog.videoscore;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.util.FileUtils;

public class ScoreResources {

    /**
     * Buckets are 0, 1–29, 30–49, 50–69 and 70–89. Anything else, meaning 90 and up or a negative
     * value, falls to egg_6. For example, progress 45 gives egg_3.
     */
    public static int getEggResId(int progress) {
        int drawableid;
        if (progress == 0) {
            drawableid = R.drawable.egg_1;
        } else if (progress > 0 && progress < 30) {
            drawableid = R.drawable.egg_2;
        } else if (progress > 29 && progress < 50) {
            drawableid = R.drawable.egg_3;
        } else if (progress > 49 && progress < 70) {
            drawableid = R.drawable.egg_4;
        } else if (progress > 69 && progress < 90) {
            drawableid = R.drawable.egg_5;
        } else {
            drawableid = R.drawable.egg_6;
        }
        return drawableid;
    }
    public static Drawable getEggDrawable(float score,int n,Context context) {
        // Scales to the progress scale and truncates, so a score of 4.56 becomes 45 and picks
        // egg_3. The bounds then fix the drawable at a 15dp square.
        int tscore= (int) (score*10);
        Drawable drawable = context.getResources().getDrawable(getEggResId(tscore));
        drawable.setBounds(0, 0, FileUtils.dipToPx(15, context.getResources()), FileUtils.dipToPx(15, context.getResources()));
        return drawable;
    }
    /**
     * Uses the same bucket boundaries as getEggResId, so for any progress the caption matches the
     * egg image.
     */
    public static int getEggStateText(int progress) {
        int text;
        if (progress == 0) {
            text = R.string.video_score_dialog_state_0;
        } else if (progress > 0 && progress < 30) {
            text = R.string.video_score_dialog_state_1;
        } else if (progress > 29 && progress < 50) {
            text = R.string.video_score_dialog_state_2;
        } else if (progress > 49 && progress < 70) {
            text = R.string.video_score_dialog_state_3;
        } else if (progress > 69 && progress < 90) {
            text = R.string.video_score_dialog_state_4;
        } else {
            text = R.string.video_score_dialog_state_5;
        }
        return text;
    }

    public static int getDefaultScore() {
        return 0;
    }
}
