package cn.talroro.playerlibrary.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import java.util.ArrayList;

/*
 * This class defines a Microphone object. It records audio samples
 * from the device microphone through the existing audio subsystem.
 */
public class Microphone {

    // debugging
    //
    private static final String TAG = "Microphone";

    public static final String ExceptionInvalidParams = "Microphone Invalid Params";

    public static final int MODE_MUSIC = 0;
    public static final int MODE_VOICE = 1;

    // Audio
    //
    private MediaFormat mMediaFormat;

    private AcousticEchoCanceler acousticEchoCanceler = null;
    private NoiseSuppressor noiseSuppressor = null;
    private AutomaticGainControl automaticGainControl = null;

    protected ArrayList<byte[]> bufferList = new ArrayList<byte[]>();


    /**
     * Use the following audio mode.
     *   MODE_MUSIC: keep the default music audio mode
     *   MODE_VOICE: change to use communication(VoIP) audio mode ...
     */
    private int mMode = MODE_MUSIC;

    // audio mode in use before open() switched to communication mode
    private int mSavedAudioMode = AudioManager.MODE_INVALID;

    private final AudioManager mAudioManager;

    private AudioRecord mAudioRecord;
    private byte[] mSampleBuffer;
    private int mSampleBufferSize;
    private int mSampleSize;
    private int mSamplePerFrame; // 160 for NB, 320 for WB, 640 for SWB, 1024 for AAC
    private int mMinBufferSize;

    public Microphone(Context context) throws java.lang.Exception{

        if(context == null)
            throw new java.lang.Exception(ExceptionInvalidParams);

        // get Audio Manager
        //
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }


    /**
     * Sets the audio mode (MODE_MUSIC or MODE_VOICE).
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * Reads one frame of samples from the microphone.
     * @return the sample buffer, or null if the read failed
     */
    public byte[] readSamples() {

        byte[] retVal = null;

        // Fills the whole buffer, 2048 bytes for mono or 4096 for stereo. Must be called after
        // open().
        int read = mAudioRecord.read(mSampleBuffer, 0, mSampleBuffer.length);

        // Any negative result returns null, but only ERROR_INVALID_OPERATION is logged.
        if (read < 0) {
            if (read == AudioRecord.ERROR_INVALID_OPERATION)
                Log.e(TAG, "AudioRecord.ERROR_INVALID_OPERATION");
        } else {
            // Returns the shared buffer itself. The next read overwrites it, so callers must
            // consume or copy it first. The count read is not reported.
            retVal = mSampleBuffer;
        }

        return retVal;
    }


    /**
     * Open the microphone and start recording.
     * @param mediaFormat the sample rate and channel count to record with
     */
    public void open(MediaFormat mediaFormat) throws java.lang.Exception {

        Log.d(TAG, "Microphone.open enter");

        mMediaFormat = mediaFormat;

        if(mMediaFormat == null)
            throw new java.lang.Exception(ExceptionInvalidParams);

        int samplerate = mMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = mMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        //
        // switch android to communication mode for voice
        //
        if(mMode == MODE_VOICE) {
            // activate the VoIP mode
            if (mSavedAudioMode == AudioManager.MODE_INVALID)
                mSavedAudioMode = mAudioManager.getMode();
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        // Any channel count other than 1 is recorded as stereo.
        int channel = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int format = AudioFormat.ENCODING_PCM_16BIT;

        // init sample item and sample size
        mSampleSize = 2;  // 16 bits
        // 1024 samples per channel matches one AAC frame. 16-bit samples give 1024 * 2 = 2048
        // bytes for mono and 4096 for stereo.
        mSamplePerFrame = 1024;

        if(channel == AudioFormat.CHANNEL_IN_MONO) {
            mSampleBufferSize = mSamplePerFrame * mSampleSize;
        } else {
            mSampleBufferSize = mSamplePerFrame * mSampleSize * 2;
        }
        mSampleBuffer = new byte[mSampleBufferSize];

        // init minBufferSize
        mMinBufferSize = AudioRecord.getMinBufferSize(samplerate, channel, format);

        // The AudioRecord's internal buffer is only the platform minimum. The frame buffer above
        // may be larger than it.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplerate, channel, format, mMinBufferSize);

        mAudioRecord.startRecording();

        // init acousticEchoCanceler
        if(AcousticEchoCanceler.isAvailable()) {
            acousticEchoCanceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
            if (acousticEchoCanceler != null)
                acousticEchoCanceler.setEnabled(true);
            Log.d(TAG, "AcousticEchoCanceler isAvailable");
        }
        // init noiseSuppressor
        if(NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
            if (noiseSuppressor != null)
                noiseSuppressor.setEnabled(true);
            Log.d(TAG, "NoiseSuppressor isAvailable");
        }
        // init automaticGainControl
        if(AutomaticGainControl.isAvailable()) {
            automaticGainControl = AutomaticGainControl.create(mAudioRecord.getAudioSessionId());
            if (automaticGainControl != null)
                automaticGainControl.setEnabled(true);
            Log.d(TAG, "AutomaticGainControl isAvailable");
        }

        Log.d(TAG, "Microphone.open exit");
    }


    /**
     * Close the microphone.
     */
    public void close() {
        Log.d(TAG, "Microphone.close enter");

        if (mAudioRecord != null) {
            // The record is released before the effects attached to its session.
            mAudioRecord.setRecordPositionUpdateListener(null);
            mAudioRecord.release();
            mAudioRecord = null;
            mSampleBuffer = null;
        }

        if(automaticGainControl != null)
            automaticGainControl.release();

        if(noiseSuppressor != null)
            noiseSuppressor.release();

        if(acousticEchoCanceler != null)
            acousticEchoCanceler.release();

        // restore the audio mode that was in use before open()
        if (mSavedAudioMode != AudioManager.MODE_INVALID) {
            mAudioManager.setMode(mSavedAudioMode);
            mSavedAudioMode = AudioManager.MODE_INVALID;
        }

        Log.d(TAG, "Microphone.close exit");
    }

}
