/*
 * Wraps an Android MediaCodec AAC decoder behind the Decoder callbacks. openDecoder must run
 * first: it builds a fresh AAC format from the caller's sample rate, channel count and "csd-0"
 * bytes, then configures and starts the codec. Each decodeFrame call pushes one encoded frame in
 * and polls once for output, handing decoded bytes to callback.onDecodeFrame or an updated format
 * to callback.onDecodeFormat. closeDecoder stops and releases the codec and drops the shared
 * bufferInfo and mediaFormat.
 */
package cn.talroro.playerlibrary.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import cn.talroro.playerlibrary.Decoder;

import java.nio.ByteBuffer;

public class AudioDecoder extends Decoder {

    // debugging
    //
    private static final String TAG = "AudioDecoder";

    // audio codec
    //
    private MediaCodec codec;

    /**
     * Reused by every dequeueOutputBuffer call; after a successful dequeue its size field gives
     * the decoded byte count.
     */
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Format the codec was configured with; it is later updated in place with the output channel
     * count and sample rate and passed to onDecodeFormat.
     */
    private MediaFormat mediaFormat;
    private final long kTimeOutUs = 5*1000;

    private int sampleRate;
    private int channelCount;

    public AudioDecoder(Callback callback) throws java.lang.Exception {
        super(callback);
    }

    @Override
    public void openDecoder(MediaFormat format) throws java.lang.Exception {
        // A null format is rejected before any codec is created.
        if(format == null) {
            throw new java.lang.Exception("null pointer");
        }

        Log.d(TAG, "audio format = " + format.toString());

        bufferInfo = new MediaCodec.BufferInfo();

        //
        // read the samplerate and channel count
        //
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        // The MIME type is fixed to AAC whatever the caller's format says; only rate, channels and
        // csd-0 carry over.
        mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        // "csd-0" holds the codec-specific configuration the AAC decoder is configured with.
        ByteBuffer buf = format.getByteBuffer("csd-0");
        mediaFormat.setByteBuffer("csd-0", buf);
        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(mediaFormat,null,null,0);
        codec.start();
    }

    @Override
    public int decodeFrame(byte[] data) {

        int retVal = 0;

        try {
            //
            // input stage
            //
            ByteBuffer[] inputBuffers = codec.getInputBuffers();

            // Waits up to 5000 microseconds (5 ms) for a free input slot.
            int inputBufferIndex = codec.dequeueInputBuffer(5*1000);
            if (inputBufferIndex >= 0)
            {
                //
                // Note that we don't have to fill up this input buffer entirely,
                // however we need to submit all the sample corresponding to one
                // output buffer. That's to say, if the inputBuffer is fully filled up,
                // we have to make sure one output will be generate too
                //
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.put(data, 0, data.length);
                // Queues the whole frame with presentation time 0 and no flags.
                codec.queueInputBuffer(inputBufferIndex, 0, data.length, 0, 0);
            }
            else if (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Any negative index other than try-again is failure; try-again is only logged,
                // and the call still goes on to drain output.
                Log.d(TAG, "audio dequeueOutputBuffer failed " + inputBufferIndex);
                return -1;
            }
            else
            {
                Log.d(TAG, "audio dequeueInputBuffer INFO_TRY_AGAIN_LATER");
            }

            //
            // output stage
            //
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            // Output is polled once per call, so at most one decoded buffer leaves per input
            // frame; any backlog drains on later calls.
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 5*1000);
            if (outputBufferIndex >= 0)
            {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                // Copies bufferInfo.size bytes into a new array, so the callback gets data that
                // outlives the codec buffer.
                byte[] result = new byte[bufferInfo.size];
                outputBuffer.get(result);

                // A nonzero callback result is failure; the buffer is still released before
                // returning -1.
                if (callback.onDecodeFrame(this, result) != 0)
                {
                    Log.e(TAG, "audio onDecodeFrame failed");
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                    return -1;
                }

                codec.releaseOutputBuffer(outputBufferIndex, false);
            }
            else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED )
            {
                Log.d(TAG, "audio dequeueOutputBuffer INFO_OUTPUT_BUFFERS_CHANGED");
            }
            else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED )
            {
                MediaFormat format = codec.getOutputFormat();
                Log.d(TAG, "audio dequeueOutputBuffer INFO_OUTPUT_FORMAT_CHANGED " + format);

                // Copies channel count and sample rate from the codec's actual output format, e.g.
                // a stream opened as 1 channel that decodes to 2 channels reports 2.
                mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));

                if (callback.onDecodeFormat(this, mediaFormat) != 0)
                {
                    Log.e(TAG, "audio onDecodeFormat failed");
                    return -1;
                }
            }
            else if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                Log.d(TAG, "audio dequeueOutputBuffer failed " + outputBufferIndex);
                return -1;
            }
            else
            {
                Log.d(TAG, "audio dequeueOutputBuffer INFO_TRY_AGAIN_LATER");
            }

            // Reached after a delivered frame, a handled buffers-changed or format-changed notice,
            // or try-again; all return 0.
            retVal = 0;
        } catch (java.lang.Exception e) {
            // Any exception from the codec calls becomes a -1 result instead of propagating.
            e.printStackTrace();
            retVal = -1;
        }

        return retVal;
    }

    @Override
    public void closeDecoder() {

        // release runs even if stop fails. codec is set to null only after release succeeds. A later call with codec
        // already null skips this block.
        if(codec != null) {
            try {
                codec.stop();
            } catch (java.lang.Exception e) {
                e.printStackTrace();
            }
            try {
                codec.release();
                codec = null;
            } catch (java.lang.Exception e) {
                e.printStackTrace();
            }
        }

        // Cleared whether or not a codec existed.
        bufferInfo = null;
        mediaFormat = null;
    }
}
