package cn.talroro.playerlibrary.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/*
 * This class defines a Speaker object. It plays incoming audio samples
 * through the existing audio subsystem.
 */
public class Speaker {

	// debugging
	//
	private static final String TAG = "Speaker";

    public static final String ExceptionSpeakerCreateFailed = "Speaker create failed";
    public static final String ExceptionSpeakerOpenFailed = "Speaker open failed";
	
    public static final int MODE_MUSIC = 0;
	public static final int MODE_VOICE = 1;

	/**
	 * Use the following audio mode.
	 *   MODE_MUSIC: keep the default music audio mode
	 *   MODE_VOICE: change to use communication(VoIP) audio mode ...
	 */
	private int mMode = Speaker.MODE_MUSIC;
	
	private final Context mContext;
	private final AudioManager mAudioManager;
	/**
	 * Set by the volume receiver and the focus listener, and cleared in playFrame. mVolume is
	 * written and read under this object's lock so that a flagged update carries its value.
	 */
	private final AtomicBoolean mVolumeIsUpdated = new AtomicBoolean(false);
	
	private AudioTrack mAudioTrack;
	private int mMaxJitterSize;

	private float mVolume;
	private int mCurrentVolume;
	private int mMaxVolume;

	/**
	 * Speaker constructor.
	 * Note that .#close should be call at the end of the object life time to
	 * release the object properly.
	 * @param context Android context
     */
	public Speaker(Context context) throws java.lang.Exception {
		mContext= context;

		if(mContext == null)
            throw new java.lang.Exception(ExceptionSpeakerCreateFailed);

		// get Audio Manager
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Sets the audio mode (MODE_MUSIC or MODE_VOICE).
	 */
	public void setMode(int mode) {
		// Read only in open(), so it must be called before open.
		mMode = mode;
	}

	/**
	 * Open the speaker and start playback.
	 * @param mediaFormat the sample rate and channel count to play with
	 */
	public void open(MediaFormat mediaFormat) throws java.lang.Exception {
		if(mediaFormat == null)
            throw new java.lang.Exception(ExceptionSpeakerOpenFailed);

        int samplerate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int channels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

		// channel and streamType
		int channel = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		int streamType = AudioManager.STREAM_MUSIC;

        // Focus is requested first. If it is refused, open throws before any receiver is
        // registered or any AudioTrack is created.
        int r = mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (r != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            throw new java.lang.Exception(ExceptionSpeakerOpenFailed);
        }

		// The stream type chosen here sets which stream's volume index the initial gain is based
		// on.
		if(mMode == Speaker.MODE_VOICE) {
			// change to use communication(VoIP) audio stream type
			streamType = AudioManager.STREAM_VOICE_CALL;

			// Gets the maximum volume index for a particular stream.
			mMaxVolume = mAudioManager.getStreamMaxVolume(streamType);
			// Gets the current volume index for a particular stream.
			mCurrentVolume = mAudioManager.getStreamVolume(streamType);
		}
		else if(mMode == MODE_MUSIC){
			streamType = AudioManager.STREAM_MUSIC;
			mMaxVolume = mAudioManager.getStreamMaxVolume(streamType);
			mCurrentVolume = mAudioManager.getStreamVolume(streamType);
		}

		// set the audio path to speaker
		mAudioManager.setSpeakerphoneOn(true);

		// The registered flags let close() skip unregisterReceiver, which throws
		// IllegalArgumentException for a receiver that is not registered.
		mVolumeChangedReceiverFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
		mContext.registerReceiver(mVolumeChangedReceiver, mVolumeChangedReceiverFilter);
		mVolumeChangedReceiverRegistered = true;

		mHeadsetPlugReceiverFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		mContext.registerReceiver(mHeadsetPlugReceiver, mHeadsetPlugReceiverFilter);
		mHeadsetPlugReceiverRegistered = true;


        // The track buffer is the minimum size for this rate, channel layout and 16-bit PCM.
        int minBufferSize = AudioTrack.getMinBufferSize(samplerate, channel, AudioFormat.ENCODING_PCM_16BIT);
        mMaxJitterSize = minBufferSize;
        int bufferSize = minBufferSize;

        //
        // Init AudioTrack
        //
        mAudioTrack = new AudioTrack(streamType,
        		samplerate,
        		channel,
				AudioFormat.ENCODING_PCM_16BIT,
			    bufferSize,
			    AudioTrack.MODE_STREAM);

		// Gain is current/max volume index. With max 15 and current 9, 1/15 * 9 = 0.6.
		mAudioTrack.setStereoVolume(1.0F / mMaxVolume * mCurrentVolume,
	                                1.0F / mMaxVolume * mCurrentVolume);

        mAudioTrack.play();
	}

	/**
	 * Closes the speaker.
	 */
	public void close() {
		if (mHeadsetPlugReceiverRegistered) {
			mHeadsetPlugReceiverRegistered = false;
			mContext.unregisterReceiver(mHeadsetPlugReceiver);
		}

		if (mVolumeChangedReceiverRegistered) {
			mVolumeChangedReceiverRegistered = false;
			mContext.unregisterReceiver(mVolumeChangedReceiver);
		}

		//  - close the AudioTrack object
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}

		mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
	}

	/**
	 * This function plays audio samples.
	 * @param data audio samples to be played.
	 * @return 0 on success, or -1 if the write failed.
     */
	public int playFrame(byte[] data) {
		int retVal = 0;

	    // compareAndSet clears the flag before the value is applied. A change arriving later sets
	    // it again and is picked up on the next frame.
	    if(mVolumeIsUpdated.compareAndSet(true,false)) {
	        synchronized(mVolumeIsUpdated) {
                mAudioTrack.setStereoVolume(mVolume, mVolume);
	        }
	    }

		// Stream-mode write. Only a negative result counts as failure. Every negative other than
		// ERROR_INVALID_OPERATION is logged as ERROR_BAD_VALUE.
		int write = mAudioTrack.write(data, 0, data.length);
		if (write < 0) {
			if (write == AudioTrack.ERROR_INVALID_OPERATION)
				Log.e(TAG, "AudioTrack.ERROR_INVALID_OPERATION");
			else
				Log.e(TAG, "ERROR_BAD_VALUE");
			retVal = -1;
		}

		return retVal;
	}

	
	// create the broadcast receiver object
	private BroadcastReceiver mHeadsetPlugReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_HEADSET_PLUG "state" is 0 when unplugged and 1 when plugged. Unplugging
			// routes output back to the speakerphone.
			if(intent.getIntExtra("state", 0) == 0) {
				mAudioManager.setSpeakerphoneOn(true);
				Log.d(TAG, "setSpeakerphoneOn true");
			} else if (intent.getIntExtra("state", 0) == 1) {
				mAudioManager.setSpeakerphoneOn(false);
				Log.d(TAG, "setSpeakerphoneOn false");
			}
		}
	};

	private final IntentFilter mHeadsetPlugReceiverFilter = new IntentFilter();
	private boolean mHeadsetPlugReceiverRegistered = false;


    // create the broadcast receiver object
    private BroadcastReceiver mVolumeChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {

                // The new gain is only stored and flagged here. The AudioTrack changes on the next
                // playFrame call.
                mCurrentVolume = mAudioManager.getStreamVolume(mMode == Speaker.MODE_VOICE ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
				Log.d(TAG, "android.media.VOLUME_CHANGED_ACTION " + mCurrentVolume);
                synchronized(mVolumeIsUpdated) {
                    mVolume = 1.0F / mMaxVolume * mCurrentVolume;
                    mVolumeIsUpdated.set(true);
                }
            }
        }
    };

    private final IntentFilter mVolumeChangedReceiverFilter = new IntentFilter();
    private boolean mVolumeChangedReceiverRegistered = false;

    /**
     * Both transient and permanent loss mute the track, and regaining focus restores current/max.
     * Other focus changes are ignored. All changes take effect on the next playFrame call.
     */
    AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            {
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                synchronized(mVolumeIsUpdated) {
                    mVolume = 0.0F;
                    mVolumeIsUpdated.set(true);
                }
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                Log.d(TAG, "AUDIOFOCUS_GAIN");
                synchronized(mVolumeIsUpdated) {
                    mVolume = 1.0F / mMaxVolume * mCurrentVolume;
                    mVolumeIsUpdated.set(true);
                }
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
            {
                Log.d(TAG, "AUDIOFOCUS_LOSS");
                synchronized(mVolumeIsUpdated) {
                    mVolume = 0.0F;
                    mVolumeIsUpdated.set(true);
                }
            }
        }
    };

}
