/*
 * Records a clip from the microphone to a WAV file, then runs it through SoundTouch with pitch,
 * mix and room-size settings and plays the result. The record button has two modes chosen by a
 * persisted flag. While no recording exists, taps start and stop recording. After that, taps
 * transform the clip with the current seek-bar values. Choosing a saved preset transforms it with
 * the preset's values instead. Transforms run on a HandlerThread, and the MediaPlayer is shared
 * between that thread and the UI thread, so every method that touches it is synchronized.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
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

import com.brivanix.kuaiya.NativeLibLoader;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.recordtool.DewRecord.ExtAudioRecorder;
import com.brivanix.kuaiya.ui.activity.recordtool.DewRecord.FailRecorder;
import com.brivanix.kuaiya.ui.activity.recordtool.DewRecord.ShareContent;
import com.brivanix.kuaiya.ui.activity.recordtool.data.SoundDatabase;
import com.brivanix.kuaiya.ui.activity.recordtool.data.SoundModel;
import com.brivanix.kuaiya.ui.activity.recordtool.util.NameInputDialog;
import com.brivanix.kuaiya.ui.activity.recordtool.adapter.SoundBankAdapter;
import com.brivanix.kuaiya.ui.activity.recordtool.fragment.OnSoundChosenListener;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.util.PreferenceUtils;

import java.io.File;
import java.io.IOException;

import net.surina.soundtouch.SoundTouch;

public class SoundEditActivity extends Activity implements MediaPlayer.OnPreparedListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, OnSoundChosenListener, NameInputDialog.OnNameConfirmedListener {
    private Switch openSoundSwitch;
    private ImageView recordButton;
    private TextView createSoundView, reRecordView, recordTipsView;
    SeekBar pitchSeek, mixSeek, roomSizeSeek;
    private RecyclerView soundListView;

    /**
     * Seek-bar values are updated only when a drag ends (onStopTrackingTouch). The worker thread
     * reads them when a transform runs.
     */
    float pitchValue = 0;
    float mixValue = 0;
    float roomSizeValue = 0;
    /**
     * True until a recording is stopped, and true again after a re-record tap; it selects what the
     * record button does.
     */
    private boolean  firstRecord;
    boolean  recording = false;
    NameInputDialog dialog;
    SoundBankAdapter adapter;
    HandlerThread workThread;
    Handler workHandler;
    ExtAudioRecorder recorder;

    private SoundDatabase soundDatabase;
    int flags = 0;
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    /**
     * Only a NO_PERMISSION failure gets its own toast; every other failure type shows the generic
     * one.
     */
    ExtAudioRecorder.OnFailListener recorderListener = new ExtAudioRecorder.OnFailListener() {
        @Override
        public void onFailed(FailRecorder failRecorder) {
            if(failRecorder.getType() == FailRecorder.FailType.NO_PERMISSION) {
                Toast.makeText(SoundEditActivity.this, "录音失败，可能是没有给权限", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SoundEditActivity.this, "发生了未知错误", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * On external storage. Both the raw recording and the transformed output live here, and each
     * run overwrites them.
     */
    String soundDir = Environment.getExternalStorageDirectory() + "/HCHome/soundConfig/";

    /**
     * The names are fixed, so each new recording replaces the last, and every transform reads
     * recorder.wav and rewrites changed.wav.
     */
    String recordPath = soundDir + "recorder.wav";
    String changedPath = soundDir + "changed.wav";


    /**
     * Defaults to true when nothing is stored, so a fresh install starts in record mode. It must
     * run after recordButton and reRecordView are looked up, as onCreate does.
     */
    private void loadFirstRecordState() {
        firstRecord = PreferenceUtils.getBoolean(this,
                null, "is_first_sound_record",true);
        if(firstRecord) {
            recordButton.setBackground(getResources().getDrawable(R.drawable.mine_setting_mic));
            reRecordView.setVisibility(View.INVISIBLE);
        } else {
            recordButton.setBackground(getResources().getDrawable(R.drawable.mine_setting_listen));
            reRecordView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the given value, but the button and the re-record view follow the firstRecord field.
     * Callers therefore assign the field first, as both call sites do.
     */
    private void saveFirstRecordState(boolean value) {
        PreferenceUtils.putBoolean(SoundEditActivity.this,
                null, "is_first_sound_record", value);
        if(firstRecord) {
            recordButton.setBackground(getResources().getDrawable(R.drawable.mine_setting_mic));
            reRecordView.setVisibility(View.INVISIBLE);
        } else {
            recordButton.setBackground(getResources().getDrawable(R.drawable.mine_setting_listen));
            reRecordView.setVisibility(View.VISIBLE);
        }
    }




    /**
     * Returns false if the existence check throws.
     */
    public boolean fileExists(String path) {
        boolean exit = false;
        try {
            File file = new File(path);
            exit = file.exists();
        } catch (Exception e) {
        }
        return exit;
    }


    @Override
    protected void onPause() {
        super.onPause();
        releasePlayer();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        // Stops an unfinished recording before the worker thread is shut down.
        if(recording) {
            stopRecording();
            recording = false;
        }
        // quit drops any transforms still queued that have not started.
        workThread.quit();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_edit);
        recordButton = (ImageView) findViewById(R.id.record);
        recordButton.setOnClickListener(this);
        createSoundView = (TextView) findViewById(R.id.create_sound);
        createSoundView.setOnClickListener(this);

        reRecordView = (TextView) findViewById(R.id.re_record);
        recordTipsView = (TextView) findViewById(R.id.record_tips);
        reRecordView.setOnClickListener(this);

        pitchSeek = (SeekBar) findViewById(R.id.pitch_seek);
        pitchSeek.setOnSeekBarChangeListener(this);
        openSoundSwitch = (Switch) findViewById(R.id.open_sound);
        openSoundSwitch.setChecked(PreferenceUtils.getBoolean(SoundEditActivity.this, null, "is_open_sound_record", false));
        openSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               PreferenceUtils.putBoolean(SoundEditActivity.this, null, "is_open_sound_record",isChecked);
            }
        });
        mixSeek = (SeekBar) findViewById(R.id.mix_seek);
        mixSeek.setOnSeekBarChangeListener(this);
        roomSizeSeek = (SeekBar) findViewById(R.id.room_size_seek);
        roomSizeSeek.setOnSeekBarChangeListener(this);
        // Loaded before any transform can be posted, since transforms only start from clicks.
        NativeLibLoader.loadNativeLibraries(AppContext.getContext());
        dialog = new NameInputDialog(this,R.style.dialogStyle);
        dialog.setOnNameConfirmedListener(this);
        soundListView = (RecyclerView) findViewById(R.id.sound_list_recyler);
        // A single worker thread, so transforms run one after another, in posting order.
        workThread = new HandlerThread("change_sound_thread");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        // 44100 Hz here matches the rate transformSound gives SoundTouch.
        ShareContent content = new ShareContent.Builder().setFailListener(recorderListener).setHandler(handler).setSampleRate(44100).setUncompressed(true).build();
        loadFirstRecordState();
        recorder = new ExtAudioRecorder(content);
        soundDatabase = SoundDatabase.getInstance();
        adapter = new SoundBankAdapter(soundDatabase.queryAll(), this);
        LinearLayoutManager layoutManager= new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        soundListView.setLayoutManager(layoutManager);
        soundListView.setAdapter(adapter);
        // mkdirs also creates the missing parents.
        boolean  exit = fileExists(soundDir);
        // The directory must exist before the first recording. A recording can only start from a
        // click, which comes after onCreate.
        if(!exit) {
            new File(soundDir).mkdirs();
        }

    }

    /**
     * Called from the UI thread (onPause, onDestroy) and from the worker thread (startTransform,
     * playFile), hence synchronized.
     */
    private synchronized void releasePlayer() {
        if(player != null) {
            player.release();
            player = null;
        }
    }


    /**
     * Playback starts in onPrepared, not here. If setDataSource throws, the unprepared player
     * stays in the field until the next releasePlayer.
     */
    protected synchronized void playFile(String path)
    {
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



    /**
     * The recorder needs the order setOutputFile, prepare, start.
     */
    private void startRecording() {
        recordButton.setBackground(getResources().getDrawable(R.drawable.mine_setting_mic_ing));
        recorder.setOutputFile(recordPath);
        recorder.prepare();
        recorder.start();
    }

    /**
     * reset after stop lets the recorder be prepared again for a re-record. Clearing firstRecord
     * makes the next tap transform instead of record.
     */
    private void stopRecording() {
        recordButton.setBackground(getResources().getDrawable(R.drawable.mine_setting_listen));
        firstRecord = false;
        saveFirstRecordState(firstRecord);
        recorder.stop();
        recorder.reset();
    }

    MediaPlayer player;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_sound:
                // The dialog opens while the count is at most 6. For example, with 6 presets it
                // opens; with 7 the toast is shown.
                if(soundDatabase.count() <= 6) {
                    dialog.show();
                }  else {
                    Toast.makeText(this,"声音库的数量大小要小于6个，请删除一部分配置，在保存",Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.record:
                // Once a recording exists, a tap transforms it with the current seek-bar values (a
                // null preset).
                if(!firstRecord) {
                    startTransform(null);
                } else {
                    if(recording) {
                        stopRecording();
                        recording = false;
                    } else {
                        startRecording();
                        recording = true;
                    }
                }


                break;
            case R.id.re_record:
                // Returns to record mode. The old recorder.wav stays until the next recording
                // overwrites it.
                firstRecord = true;
                saveFirstRecordState(firstRecord);
                break;
        }
    }



    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.pitch_seek:
                // Progress is offset by 12 semitones. For example, 0 gives -12, 12 gives 0, and 24
                // gives +12.
                pitchValue = pitchSeek.getProgress() - 12.0f;
                break;
            case R.id.mix_seek:
                // Progress is read as a percentage. For example, 35 becomes 0.35.
                mixValue = (float) Math.floor(mixSeek.getProgress()) * 0.01f;
                break;
            case R.id.room_size_seek:

                System.out.println("Debug-F: roomSize value = " + Math.floor(roomSizeSeek.getProgress()) * 0.01);
                roomSizeValue = (float)Math.floor(roomSizeSeek.getProgress()) * 0.01f;
                break;
        }
    }


    @Override
    public void onNameConfirmed(String name) {
        dialog.dismiss();
        // Passes the seek-bar values from the last completed drags, not those of any preset played
        // since.
        adapter.updateSoundBank(name, pitchValue, mixValue, roomSizeValue);
    }

    @Override
    public void onSoundChosen(SoundModel soundModel) {

        // Uses the preset's stored values and leaves the seek bars and their fields unchanged.
        startTransform(soundModel);
    }

    // Applies either the current seek bar values or a saved sound to the recording on the worker thread
    private void startTransform(final SoundModel sound)
    {
        // Field values are read when the runnable runs on the worker thread, not when it is
        // posted.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // Releases the current player before changed.wav is rewritten.
                releasePlayer();
                SoundParams params = new SoundParams();
                params.inputPath = recordPath;
                params.outputPath = changedPath;
                params.tempo = 1.0f;
                System.out.println("Debug-F: pitch = " + pitchValue + " mMixValue = " + mixValue + " mRoomSizeValue = " + roomSizeValue);
                if (sound == null) {
                    params.pitch = pitchValue;
                    params.mix = mixValue;
                    params.roomSize = roomSizeValue;
                } else {
                    params.pitch = sound.pitch;
                    params.mix = sound.mix;
                    params.roomSize = sound.roomSize;
                }
                transformSound(params);
            }
        });
    }

    /**
     * Inner class that carries one transform's settings to transformSound.
     */
    public final class SoundParams {
        String inputPath;
        String outputPath;
        float tempo;
        float pitch;
        float mix;
        float roomSize;
    }

    /**
     * Returns -1 when SoundTouch reports a nonzero status and 0 after playback has been started.
     * It blocks for the whole file, so it is called on the worker thread.
     */
    public final long transformSound(SoundParams params) {
        long ret;
        SoundTouch soundTouch = new SoundTouch();
        ret = 0;
        soundTouch.setTempo(params.tempo);
        soundTouch.setPitchSemiTones(params.pitch);
        soundTouch.setMix(params.mix);
        soundTouch.setRoomSize(params.roomSize);
        soundTouch.setSampleRate(44100);
        // Mono at 44100 Hz, applied to recorder.wav.
        soundTouch.setChannels(1);
        if (soundTouch.processFile(params.inputPath, params.outputPath) != 0) {
            ret = -1L;
        } else {
            playFile(params.outputPath);
            ret = 0L;
        }
        return ret;
    }

    /**
     * The player is created on the worker thread, which has a looper, so this callback arrives
     * there. The null check covers a release that happens between prepareAsync and this call.
     */
    public synchronized void onPrepared(MediaPlayer player) {
        if(this.player != null) {
            this.player.start();
        }
    }

}
