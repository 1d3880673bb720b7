/*
 * Dialog that lets the user rate a video with a seek bar, showing an egg image, caption and
 * numeric score that follow the bar. setVideoItem must be called before the dialog is created,
 * since onCreate reads the video's name for the title and its existing score for the start
 * position. Every position change goes through updateScore, which refreshes image, caption and
 * text from ScoreResources. The commit button parses the score back out of that text and passes it
 * to the ScoreListener; commit itself does not dismiss the dialog.
 */
package com.brivanix.kuaiya.ui.dialog.videoscore;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.VideoSource;

/**
 * Video score dialog, show video score
 */
public class VideoScoreDialog extends Dialog{

    private TextView titleView;
    private ImageView stateImage;
    private TextView stateText;
    private TextView scoreText;
    private SeekBar seekBar;
    private Button commitButton;
    private Button cancelButton;
    /**
     * Receives the committed score; commit does nothing while this is null.
     */
    private ScoreListener listener;

    /**
     * Must be set before onCreate runs: its remote name fills the title and its remote score seeds
     * the seek bar.
     */
    private VideoSource videoItem;

    public VideoScoreDialog(Context context) {
        super(context, R.style.CustomThemeAlertDialog);
        // Back presses and outside touches do not close the dialog; it closes through the cancel
        // button's dismiss or a dismiss call from outside.
        setCancelable(false);
    }

    public void setVideoItem(VideoSource videoItem) {
        this.videoItem = videoItem;
    }

    public void setListener(ScoreListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_video_score);

        titleView = (TextView) findViewById(R.id.textview_title);
        titleView.setText(String.format(getContext().getString(R.string.video_score_dialog_title), videoItem.remote.name));
        stateImage = (ImageView) findViewById(R.id.imageview_state);
        stateText = (TextView) findViewById(R.id.textview_state);
        scoreText = (TextView) findViewById(R.id.textview_score);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // updateScore also sets the bar to this same progress, which is not a change, so
                // no further callback is triggered.
                updateScore(progress);
            }
        });
        commitButton = (Button) findViewById(R.id.button_commit);
        commitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                commit();

            }
        });
        cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // An existing score becomes progress by multiplying by 10 and truncating, e.g. 3.7 gives
        // 37. Without a score the default of 0 is used.
        int progress = ScoreResources.getDefaultScore();
        if (videoItem.remote.hasScore())
            progress = (int) (videoItem.remote.score * 10);
        // Fills image, caption and text once before the user touches the bar.
        updateScore(progress);
    }

    private void updateScore(int progress) {
        stateImage.setImageResource(ScoreResources.getEggResId(progress));
        stateText.setText(ScoreResources.getEggStateText(progress));
        // Progress 37 shows as "3.7". commit parses this text back, so this format is what the
        // listener receives.
        scoreText.setText(String.valueOf(progress / 10.0f));
        seekBar.setProgress(progress);
    }

    private void commit() {
        if (listener != null) {
            // Reads the displayed text rather than the seek bar, so the reported score is progress
            // / 10, e.g. 37 becomes 3.7.
            listener.onScore(Float.parseFloat(scoreText.getText().toString()));
        }
    }

    public static interface ScoreListener {
        public void onScore(float score);
    }

}
