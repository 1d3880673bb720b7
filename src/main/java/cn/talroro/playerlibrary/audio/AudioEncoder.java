/*
 * Encodes raw PCM frames into AAC with an Android MediaCodec encoder behind the Encoder callbacks.
 * openEncoder reads and checks the MIME, rate, channels, bit rate and profile, derives a dequeue
 * timeout, then configures and starts the encoder. Each encodeFrame call queues one input frame,
 * records the caller's duration value in ptsList, and polls once for output. A format change goes
 * to mCallback.onEncodeAudio with the format, a config buffer is cached as "csd-0", and an encoded
 * buffer goes to mCallback.onEncodeAudio with the oldest recorded value, which is then removed.
 * closeEncoder stops and releases the encoder.
 */
package cn.talroro.playerlibrary.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import cn.talroro.playerlibrary.Encoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class AudioEncoder extends Encoder {

    // debugging
    //
    private static final String TAG = "AudioEncoder";

    // audio codec
    //
    private MediaCodec encoder;

    private String mime;
    private int sampleRate;
    private int channelCount;
    private int bitRate;
    private int aacProfileLevel;
    /**
     * Dequeue wait in microseconds; stays -1 until openEncoder computes it.
     */
    private long timeout = -1;

    private MediaCodec.BufferInfo bufferInfo;
    private MediaFormat encoderFormat;

    /**
     * FIFO of values from encodeFrame, one per queued input; its element type is the nested Long
     * class declared below, not java.lang.Long.
     */
    protected ArrayList<Long> ptsList = new ArrayList<Long>();

    public AudioEncoder(Callback callback) throws java.lang.Exception{
        super(callback);
    }

    @Override
    public void openEncoder(MediaFormat format) throws java.lang.Exception {

        if(format == null)
            throw new java.lang.Exception("null pointer");

        // All five keys are read here; only MIME, rate, channels and bit rate are checked below,
        // the profile is passed through as given.
        mime = new String(format.getString(MediaFormat.KEY_MIME));
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
        aacProfileLevel = format.getInteger(MediaFormat.KEY_AAC_PROFILE);

        // Only AAC with positive rate, channel count and bit rate is accepted, which also keeps
        // the division below from dividing by zero.
        if(!mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC) || sampleRate <=0 || channelCount <=0 || bitRate <= 0) {
            throw new java.lang.Exception("invalid params");
        }

        // Duration of one 1024-sample AAC frame in microseconds, with integer division first: at
        // 44100 Hz, 1000000 / 44100 = 22, times 1024 = 22528.
        timeout = (1000000 / sampleRate * 1024);

        bufferInfo = new MediaCodec.BufferInfo();

        encoderFormat = MediaFormat.createAudioFormat(mime, sampleRate, channelCount);
        // Keys are set by their raw string names "bitrate" and "aac-profile".
        encoderFormat.setInteger("bitrate", bitRate);
        encoderFormat.setInteger("aac-profile", aacProfileLevel);
        encoder = MediaCodec.createEncoderByType(mime);
        encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
    }

    @Override
    public int encodeFrame(byte[] data, long duration) {

        int result = 0;

        // Wraps the duration argument; this is the value later handed to the callback as pts.
        Long l = new Long(duration);
        // Added only once the input buffer below has been obtained.

        //
        // input
        //
        ByteBuffer[] inputBuffers = encoder.getInputBuffers();

        int inputBufferIndex = encoder.dequeueInputBuffer(timeout);
        if (inputBufferIndex >= 0)
        {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            // Clears the buffer so the frame is written from position 0 with the full capacity
            // available.
            inputBuffer.clear();

            inputBuffer.put(data);

            // The codec's own timestamp is wall-clock milliseconds, while the caller's value
            // travels separately through ptsList.
            encoder.queueInputBuffer(inputBufferIndex, 0, data.length, System.currentTimeMillis(), 0);
            // Recorded only when input was queued, so on try-again the frame is dropped with no
            // entry, keeping ptsList in step with queued inputs.
            ptsList.add(l);
        }
        else if (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER)
        {
            Log.w(TAG, "audio dequeueInputBuffer failed: " + inputBufferIndex);
            return -1;
        }
        else
        {
            Log.w(TAG, "audio dequeueInputBuffer INFO_TRY_AGAIN_LATER");
        }

        //
        // output
        //
        ByteBuffer[] outputBuffers = encoder.getOutputBuffers();

        // Output is polled once per call; format-change and config results consume no ptsList
        // entry.
        int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, timeout);
        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        {
            Log.w(TAG, "audio dequeueOutputBuffer INFO_OUTPUT_BUFFERS_CHANGED");
        }
        else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        {
            MediaFormat outputFormat = encoder.getOutputFormat();
            Log.w(TAG, "audio dequeueOutputBuffer INFO_OUTPUT_FORMAT_CHANGED: " + outputFormat);

            int onEncodeAudioRet = mCallback.onEncodeAudio(this, outputFormat);

            if(onEncodeAudioRet != 0)
            {
                Log.w(TAG, "onEncodeAudio failed");
                result = -1;
            }
        }
        else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
        {
            Log.w(TAG, "audio dequeueOutputBuffer INFO_TRY_AGAIN_LATER");
        }
        else if (outputBufferIndex < 0)
        {
            Log.w(TAG, "audio dequeueOutputBuffer failed: " + outputBufferIndex);
            result = -1;
        }
        else
        {
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            if(outputBuffer == null)
            {
                Log.e(TAG, "audio outputBuffers[" + outputBufferIndex + "] was null");
                result = -1;
            }
            else
            {
                //
                // This is the codec config buffer, we'd like to cache it for later usage
                //
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                {
                    // A codec config buffer carries stream setup rather than audio; it is copied
                    // into a direct buffer rewound to 0 and stored as "csd-0" in encoderFormat,
                    // not passed to the callback.
                    byte[] outData = new byte[bufferInfo.size];
                    ByteBuffer buf = ByteBuffer.allocateDirect(bufferInfo.size);

                    outputBuffer.get(outData, 0, bufferInfo.size);
                    buf.put(outData,0,bufferInfo.size);
                    buf.position(0);

                    encoderFormat.setByteBuffer("csd-0", buf);
                }
                else
                {
                    // The oldest entry is paired with this encoded buffer, matching outputs to
                    // inputs in queue order.
                    Iterator<Long> iterator = ptsList.iterator();
                    Long head = iterator.next();
                    // Limits the buffer to the valid range from bufferInfo.offset to offset plus
                    // size before the callback reads it.
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                    int onEncodeAudioRet = mCallback.onEncodeAudio(AudioEncoder.this, outputBuffer, bufferInfo, head.pts, true);

                    if(onEncodeAudioRet != 0)
                    {
                        Log.w(TAG, "onEncodeAudio failed");
                        result = -1;
                        // On callback failure the buffer is released and the entry stays in
                        // ptsList.
                        encoder.releaseOutputBuffer(outputBufferIndex, false);
                        return result;
                    }

                    // The entry is removed only after the callback succeeded.
                    iterator.remove();
                }

                // Reached for both config and encoded buffers.
                encoder.releaseOutputBuffer(outputBufferIndex, false);
            }
        }

        return result;
    }

    @Override
    public void flushEncoder() {
    }

    @Override
    public void closeEncoder() {

        if(encoder != null)
        {
            try {
                encoder.stop();
            }
            catch (java.lang.Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Runs in finally, so the encoder is released even if stop throws.
                encoder.release();
                encoder = null;
            }
        }

        // Cleared whether or not an encoder existed.
        mime = null;
        bufferInfo = null;
        encoderFormat = null;
    }

    private static class Long {
        public final long pts;
        public Long(long pts) { this.pts = pts; }
    }
}
