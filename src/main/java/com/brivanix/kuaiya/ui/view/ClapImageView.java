/*
 * Plays a clap animation by swapping the image resource through 19 frames, using the small frames
 * for style 1 and the large ones for style 2. Two ValueAnimators count frame indexes up or down
 * over the duration, and their update listeners pass each index to setClapImage. setClapStyle
 * picks the frame set and shows the first or last frame without animating; startForward and
 * startReverse restart the matching animator.
 */
package com.brivanix.kuaiya.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.brivanix.kuaiya.R;

public class ClapImageView extends AppCompatImageView {
    /**
     * Length of each animation in milliseconds; it is applied once, in initAnimators.
     */
    private int duration = 800;
    private static final int[] frames = {
            R.drawable.clap_00000,
            R.drawable.clap_00001,
            R.drawable.clap_00002,
            R.drawable.clap_00003,
            R.drawable.clap_00004,
            R.drawable.clap_00005,
            R.drawable.clap_00006,
            R.drawable.clap_00007,
            R.drawable.clap_00008,
            R.drawable.clap_00009,
            R.drawable.clap_00010,
            R.drawable.clap_00011,
            R.drawable.clap_00012,
            R.drawable.clap_00013,
            R.drawable.clap_00014,
            R.drawable.clap_00015,
            R.drawable.clap_00016,
            R.drawable.clap_00017,
            R.drawable.clap_00018,
    };
    /**
     * Indexed with the same frame numbers as frames, so it must hold at least as many entries;
     * both arrays hold 19.
     */
    private static final int[] largeFrames = {
            R.drawable.clap_l_00000,
            R.drawable.clap_l_00001,
            R.drawable.clap_l_00002,
            R.drawable.clap_l_00003,
            R.drawable.clap_l_00004,
            R.drawable.clap_l_00005,
            R.drawable.clap_l_00006,
            R.drawable.clap_l_00007,
            R.drawable.clap_l_00008,
            R.drawable.clap_l_00009,
            R.drawable.clap_l_00010,
            R.drawable.clap_l_00011,
            R.drawable.clap_l_00012,
            R.drawable.clap_l_00013,
            R.drawable.clap_l_00014,
            R.drawable.clap_l_00015,
            R.drawable.clap_l_00016,
            R.drawable.clap_l_00017,
            R.drawable.clap_l_00018,

    };
    /**
     * These are built by the field initializers, before any constructor body runs, so
     * initAnimators only has to add the duration and the listeners. This one counts from 0 up to
     * 18.
     */
    private ValueAnimator forwardAnimator = ValueAnimator.ofInt(0, frames.length - 1);
    private ValueAnimator reverseAnimator = ValueAnimator.ofInt(frames.length - 1, 0);
    private int style = 0;

    public ClapImageView(Context context) {
        super(context);
        initAnimators();
    }

    public ClapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimators();
    }

    public ClapImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimators();
    }

    /**
     * Called once from each constructor. Every update shows the frame the animator has reached,
     * for example index 18 at the end of a forward run.
     */
    private void initAnimators() {
        forwardAnimator.setDuration(duration).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int frame = (Integer) animation.getAnimatedValue();
                setClapImage(frame);
            }
        });
        reverseAnimator.setDuration(duration).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int frame = (Integer) animation.getAnimatedValue();
                setClapImage(frame);
            }
        });
    }
    /**
     * last set to true shows frame 18, the fully played state; false shows frame 0.
     */
    public void setClapStyle(int style, boolean last) {
        this.style = style;
        if (last) {
            setClapImage(frames.length - 1);
        } else {
            setClapImage(0);
        }
    }
    /**
     * Styles other than 1 and 2 leave the current image unchanged.
     */
    private void setClapImage(int frame) {
        if (2 == style) {
            this.setImageResource(largeFrames[frame]);
        }
        if (1 == style) {
            this.setImageResource(frames[frame]);
        }
    }

    public void startForward() {

        // Cancels any run in progress, then starts again from frame 0.
        forwardAnimator.cancel();
        forwardAnimator.start();
    }

    public void startReverse() {

        // Same as startForward, but running from frame 18 back to 0.
        reverseAnimator.cancel();
        reverseAnimator.start();
    }
}
