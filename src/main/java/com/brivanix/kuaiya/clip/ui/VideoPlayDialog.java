/*
 * Plays one media file in a full-screen dialog, with a seek bar scaled to the given duration in
 * milliseconds. A MediaManager bound to the dialog's SurfaceView drives playback and reports
 * progress back to the seek bar, and finishing all sources dismisses the dialog. Every way of
 * closing goes through dismissal: tapping the content area, the cancel button, an outside touch or
 * completion. The dismiss listener then stops playback.
 */
package com.brivanix.kuaiya.clip.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.clip.player.MediaManager;
import com.brivanix.kuaiya.clip.player.PlaybackListener;

public class VideoPlayDialog {

    public static void showVideoPlayer(final Activity activity, final String path, long duration) {
        Dialog d = new Dialog(activity, R.style.DialogFullScreen);
        d.setOwnerActivity(activity);
        d.setContentView(R.layout.dialog_video_play);
        d.setCanceledOnTouchOutside(true);
        Window window = d.getWindow();
        if (window != null) {
            window.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        final SeekBar seekBar = (SeekBar) d.findViewById(R.id.seekbar);
        // The bar's units are milliseconds, so onProgress(ms) maps straight onto it; a duration
        // above Integer.MAX_VALUE (about 24.8 days) would wrap when cast.
        seekBar.setMax((int) duration);
        final MediaManager mediaManager = new MediaManager(new PlaybackListener() {
            @Override
            public void onProgress(long ms) {
                seekBar.setProgress((int) ms);
            }

            @Override
            public void onAllCompleted() {
                d.dismiss();
            }
        });
        final SurfaceView surface = (SurfaceView) d.findViewById(R.id.surface);
        mediaManager.bindSurface(surface);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mediaManager.stop();
            }
        });
        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                d.dismiss();
                mediaManager.stop();
            }
        };
        View v = d.findViewById(android.R.id.content);
        v.setOnClickListener(l);
        d.findViewById(R.id.cancel).setOnClickListener(l);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the user releases the thumb, not on every progress change, so
                // the setProgress calls made from onProgress never trigger seeks.
                mediaManager.seekCurrent(seekBar.getProgress());
            }
        });
        d.show();
        // The source is added and playback started only after show(), once the surface is bound
        // and the dialog is visible.
        mediaManager.addSource(path);
        mediaManager.start();
    }
}
