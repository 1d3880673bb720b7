/*
 * Records a voice clip to a WAV file in a fixed storage directory, runs it through SoundTouch with
 * pitch, mix and room-size values from three seek bars or from a saved SoundRecord, and plays the
 * processed file. The record button switches between recording and effect playback according to
 * the persisted "is_first_sound_record" flag. Effect runs are queued on a HandlerThread started in
 * onCreate, so the shared MediaPlayer field is touched from both that thread and the UI thread;
 * releasePlayer, playSound and onPrepared synchronize on the activity. New presets are saved
 * through SoundDialog, whose callback stores the current slider values in the list adapter.
 */
package com.brivanix.kuaiya.recordtool.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.AudioInitializer;
import com.brivanix.kuaiya.recordtool.DewRecord.ExtAudioRecorder;
import com.brivanix.kuaiya.recordtool.DewRecord.FailRecorder;
import com.brivanix.kuaiya.recordtool.DewRecord.RecorderConfig;
import com.brivanix.kuaiya.recordtool.listener.SoundEventListener;
import com.brivanix.kuaiya.recordtool.sound.SoundLibrary;
import com.brivanix.kuaiya.recordtool.sound.SoundRecord;
import com.brivanix.kuaiya.recordtool.ui.SoundDialog;
import com.brivanix.kuaiya.recordtool.adapter.SoundListAdapter;
import com.brivanix.library.app.AppContext;
import com.brivanix.library.util.PreferenceUtil;

import java.io.File;
import java.io.IOException;

import net.surina.soundtouch.SoundTouch;

public class SoundEditActivity extends Activity implements MediaPlayer.OnPreparedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, SoundEventListener, SoundDialog.SoundDialogListener {
    SeekBar pitchSeek;
    /**
     * Semitone offset handed to SoundTouch; it is updated only when a drag on pitchSeek ends, not
     * while it moves.
     */
    float pitch = 0.0f;

    SeekBar mixSeek;
    float mix = 0.0f;

    SeekBar roomSizeSeek;
    float roomSize = 0.0f;

    SoundListAdapter soundAdapter;

    SoundDialog soundDialog;
    ExtAudioRecorder recorder;

    MediaPlayer player;
    /**
     * True from a start tap until the matching stop tap; onDestroy checks it to stop a recording
     * still in progress.
     */
    boolean recording = false;

    private ImageView recordButton;
    private TextView recordTips;
    private TextView reRecordButton;
    private TextView createSoundButton;
    private Switch openSoundSwitch;

    /**
     * Copy of the persisted flag: true means a record-button tap starts or stops recording, false
     * means it replays the clip with effects.
     */
    private boolean firstRecord;
    private RecyclerView soundListView;

    private SoundLibrary soundLibrary;

    /**
     * Built during field initialization on the thread creating the activity, and passed into
     * RecorderConfig; handleMessage adds nothing to the base behaviour.
     */
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    };

    /**
     * Turns recorder failures into a toast, with one message for NO_PERMISSION and a generic one
     * for every other fail type.
     */
    ExtAudioRecorder.RecorderErrorListener recorderErrorListener = new ExtAudioRecorder.RecorderErrorListener() {

        @Override
        public void onError(FailRecorder failRecorder) {

            if (failRecorder.getFailType() == FailRecorder.FailType.NO_PERMISSION) {
                Toast.makeText(SoundEditActivity.this, "录音失败，可能是没有给权限", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SoundEditActivity.this, "发生了未知错误", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Every effect run is posted here, so runs on workThread execute one at a time in posting
     * order.
     */
    Handler workHandler;
    HandlerThread workThread;

    private void refreshRecordView() {
        // The preference defaults to true, so on a first launch the button is in recording mode
        // and re-record is hidden.
        firstRecord = PreferenceUtil.getBoolean(this, null, "is_first_sound_record", true);
        if (firstRecord) {
            recordButton.setBackground(getResources().getDrawable(R.drawable.mine_setting_mic));
            reRecordButton.setVisibility(View.INVISIBLE);
        } else {
            recordButton.setBackground(getResources().getDrawable(R.drawable.mine_setting_listen));
            reRecordButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Persists the argument but redraws from the firstRecord field, so both callers assign the
     * field before calling.
     */
    private void updateFirstRecord(boolean record) {
        PreferenceUtil.putBoolean(this, null, "is_first_sound_record", record);
        if (firstRecord) {
            recordButton.setBackground(getResources().getDrawable(R.drawable.mine_setting_mic));
            reRecordButton.setVisibility(View.INVISIBLE);
        } else {
            recordButton.setBackground(getResources().getDrawable(R.drawable.mine_setting_listen));
            reRecordButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false both for a missing path and when File construction throws, for example on a
     * null path.
     */
    public boolean fileExists(String path) {
        try {
            File f = new File(path);
            if (f.exists()) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops playback when the activity leaves the foreground; the next effect run builds a
        // fresh player.
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Quitting the looper discards effect tasks still queued; a task already running is not
        // interrupted.
        workThread.quit();
        if (recording) {
            recorder.stop();
            recorder.reset();
            recording = false;
        }
        releasePlayer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_edit);

        recordButton = (ImageView) findViewById(R.id.record);
        recordButton.setOnClickListener(this);

        createSoundButton = (TextView) findViewById(R.id.create_sound);
        createSoundButton.setOnClickListener(this);

        reRecordButton = (TextView) findViewById(R.id.re_record);
        recordTips = (TextView) findViewById(R.id.record_tips);
        reRecordButton.setOnClickListener(this);

        pitchSeek = (SeekBar) findViewById(R.id.pitch_seek);
        pitchSeek.setOnSeekBarChangeListener(this);

        openSoundSwitch = (Switch) findViewById(R.id.open_sound);
        openSoundSwitch.setChecked(PreferenceUtil.getBoolean(this, null, "is_open_sound_record", false));

        openSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtil.putBoolean(SoundEditActivity.this, null, "is_open_sound_record", isChecked);
            }
        });

        mixSeek = (SeekBar) findViewById(R.id.mix_seek);
        mixSeek.setOnSeekBarChangeListener(this);

        roomSizeSeek = (SeekBar) findViewById(R.id.room_size_seek);
        roomSizeSeek.setOnSeekBarChangeListener(this);

        AudioInitializer.init(AppContext.getContext());
        soundDialog = new SoundDialog(this, R.style.dialogStyle);
        soundDialog.setListener(this);

        soundListView = (RecyclerView) findViewById(R.id.sound_list_recyler);

        // The thread must be started before getLooper, otherwise no looper exists to bind
        // workHandler to.
        workThread = new HandlerThread("change_sound_thread");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        // Recorder output is 44100 Hz WAV, with errors going to recorderErrorListener and messages
        // to uiHandler.
        RecorderConfig config = new RecorderConfig.RecorderConfigBuilder().setErrorListener(recorderErrorListener).setHandler(uiHandler).setSampleRate(44100).setWavFormat(true).build();

        refreshRecordView();

        recorder = new ExtAudioRecorder(config);

        soundLibrary = SoundLibrary.getInstance();
        soundAdapter = new SoundListAdapter(soundLibrary.getSounds(), this);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        soundListView.setLayoutManager(mLayoutManager);
        soundListView.setAdapter(soundAdapter);

        // soundDir is already set here because field initializers run during construction, before
        // onCreate.
        if (!fileExists(soundDir)) {
            File dir = new File(soundDir);
            dir.mkdir();
        }
    }

    String soundDir = "/storage/emulated/0/HCHome/soundConfig/";
    /**
     * recordPath is the recorder output and the input of every effect run; changedPath is
     * overwritten by each run.
     */
    String recordPath = soundDir + "recorder.wav";
    String changedPath = soundDir + "changed.wav";

    /**
     * Nulling the field lets onPrepared ignore callbacks from a player that has already been
     * released.
     */
    private synchronized void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * prepareAsync returns at once and playback starts in onPrepared; only IOException from
     * setDataSource is caught and logged.
     */
    protected synchronized void playSound(String path) {

        releasePlayer();

        player = new MediaPlayer();

        try {
            player.setDataSource(path);
            player.setOnPreparedListener(this);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startRecording() {
        recordButton.setBackground(getResources().getDrawable(R.drawable.mine_setting_mic_ing));
        // The output file is set before prepare, and prepare before start, on every recording.
        recorder.setOutputFile(recordPath);

        recorder.prepare();
        recorder.start();
    }

    private void stopRecording() {
        recordButton.setBackground(getResources().getDrawable(R.drawable.mine_setting_listen));
        // Persisting false makes the next record-button tap replay with effects instead of
        // recording again.
        firstRecord = false;
        updateFirstRecord(firstRecord);
        recorder.stop();
        recorder.reset();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record:
                // Trace with firstRecord true: the first tap starts recording and sets recording,
                // the second stops it and flips firstRecord to false.
                if (firstRecord) {
                    if (recording) {
                        stopRecording();
                        recording = false;
                    } else {
                        startRecording();
                        recording = true;
                    }
                } else {
                    // A null record tells applyEffect to use the current slider values.
                    applyEffect((SoundRecord) null);
                }
                break;

            case R.id.re_record:
                // Switching back to recording mode means the next recording overwrites
                // recorder.wav.
                firstRecord = true;
                updateFirstRecord(firstRecord);
                break;

            case R.id.create_sound:
                int curSize = soundLibrary.getCount();
                // With 7 or more presets the dialog is not opened; with exactly 6 it still opens.
                if (curSize > 6) {
                    Toast.makeText(this, "声音库的数量大小要小于6个，请删除一部分配置，在保存", Toast.LENGTH_LONG).show();
                    break;
                }
                soundDialog.show();
                break;
        }
    }

    /**
     * One run's inputs, filled on the worker thread by applyEffect.
     */
    public final class SoundEffectParams {
        float tempo;
        float pitch;
        float mix;
        float roomSize;
        String inputPath;
        String outputPath;
    }

    /**
     * Runs on the worker thread, configures a new SoundTouch per call, processes inputPath into
     * outputPath and, on success, starts async playback of the output; it returns 0 or -1.
     */
    public final long processSound(final SoundEffectParams params) {
        SoundTouch st = new SoundTouch();

        {
            st.a(params.tempo);
            st.b(params.pitch);
            st.setMix(params.mix);
            st.setRoomSize(params.roomSize);
            st.b(44100);
            st.c(1);
        }

        // a non-zero result means processing failed
        if (st.a(params.inputPath, params.outputPath) != 0) {
            return -1L;
        }
        playSound(params.outputPath);
        return 0;
    }

    private void applyEffect(final SoundRecord soundRecord) {

        // The posted task runs later on workThread rather than on the caller's thread.
        workHandler.post(new Runnable() {

            @Override
            public void run() {
                // Stops any current playback before changed.wav is rewritten by this run.
                releasePlayer();

                SoundEffectParams params = new SoundEffectParams();
                params.inputPath = recordPath;
                params.outputPath = changedPath;
                // Tempo is 1.0f on every run; only the three effect values differ between runs.
                params.tempo = 1.0f;

                System.out.println("Debug-F: pitch = " + pitch + " mMixValue = " + mix + " mRoomSizeValue = " + roomSize);

                // The slider fields are read when the task runs, not when it was posted, so a drag
                // finishing in between is picked up.
                if (soundRecord == null) {
                    params.pitch = pitch;
                    params.mix = mix;
                    params.roomSize = roomSize;
                } else {
                    params.pitch = soundRecord.pitch;
                    params.mix = soundRecord.mix;
                    params.roomSize = soundRecord.roomSize;
                }

                processSound(params);
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        int id = seekBar.getId();
        switch (id) {
            // For example, progress 19 gives 7.0f and progress 0 gives -12.0f.
            case R.id.pitch_seek:
                // progress 12 is the unshifted pitch
                pitch = pitchSeek.getProgress() - 12f;
                break;
            case R.id.mix_seek:
                // The int progress is scaled by 0.01, so progress 35 gives 0.35f; floor does not
                // change an int value.
                mix = (float) Math.floor(mixSeek.getProgress()) * 0.01f;
                break;
            case R.id.room_size_seek:
                System.out.println("Debug-F: roomSize value = " + Math.floor(roomSizeSeek.getProgress()) * 0.01);
                roomSize = (float) Math.floor(roomSizeSeek.getProgress()) * 0.01f;
                break;
        }
    }

    @Override
    public void onSoundFileReady(String path) {
        soundDialog.dismiss();
        soundAdapter.addSound(path, pitch, mix, roomSize);
    }

    @Override
    public void onEffectSelected(SoundRecord soundRecord) {
        // Applies a stored preset without changing the sliders or the pitch, mix and roomSize
        // fields.
        applyEffect(soundRecord);
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        // Comparing with the current player skips a late callback from a player that was already
        // released or replaced.
        if (player != null && player == mp) {
            player.start();
        }
    }
}
