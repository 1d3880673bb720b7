/*
 * Decodes H.264 frames with an Android MediaCodec that draws its output straight onto a Surface.
 * openDecoder must run first: it asks the callback to accept the incoming format, then builds a
 * new video/avc format from that format's size and csd buffers. setPreviewSurface then creates,
 * configures and starts the codec with the stored format. Each decodeFrame call feeds one
 * compressed frame and drains at most one output buffer. closeDecoder stops and releases the codec
 * and drops the stored format.
 */
package cn.talroro.playerlibrary.video.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import cn.talroro.playerlibrary.Decoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AvcDecoder extends Decoder {
    private static final String TAG = "VideoDecoder";
    public static final String ExceptionAvcDecoderInvalidParams = "AvcDecoder invalid params";
    private MediaCodec.BufferInfo mBufferInfo;
    private MediaFormat mMediaFormat;
    private MediaCodec mDecoder;
    private Surface mSurface;
    private int mWidth;
    private int mHeight;

    public AvcDecoder(Decoder.Callback callback) throws Exception {
        super(callback);
    }

    /**
     * Relies on the mMediaFormat built by openDecoder, so it must be called after it. Each call
     * creates, configures and starts a new codec bound to the given surface.
     */
    public void setPreviewSurface(final Surface surface) throws IOException {
        mSurface = surface;
        mBufferInfo = new MediaCodec.BufferInfo();
        mDecoder = MediaCodec.createDecoderByType("video/avc");
        mDecoder.configure(mMediaFormat, mSurface, null, 0);
        mDecoder.start();
    }

    @Override
    public void openDecoder(MediaFormat format) throws Exception {
        // A nonzero answer from the callback rejects the stream before any state is stored.
        if (callback.onDecodeFormat(this, format) != 0) {
            throw new Exception("AvcDecoder invalid params");
        }

        mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);

        mMediaFormat = MediaFormat.createVideoFormat("video/avc",
                mWidth,
                mHeight);

        // csd-0 is copied every time, while csd-1 is copied only when the source format has it.
        mMediaFormat.setByteBuffer("csd-0", format.getByteBuffer("csd-0"));
        if (format.containsKey("csd-1")) {
            mMediaFormat.setByteBuffer("csd-1", format.getByteBuffer("csd-1"));
        }
        mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    }

    @Override
    public int decodeFrame(byte[] data) {
        try {
            ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
            // Waits up to 300 ms (MediaCodec timeouts are in microseconds) for a free input
            // buffer. When none frees up, the frame is dropped with a warning, but output is still
            // drained below and the call can still return 0.
            int inputIndex = mDecoder.dequeueInputBuffer(300 * 1000);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputIndex];
                inputBuffer.clear();
                inputBuffer.put(data, 0, data.length);
                mDecoder.queueInputBuffer(inputIndex, 0, data.length, 0, 0);
            } else if (inputIndex == MediaCodec.INFO_TRY_AGAIN_LATER){
                Log.w(TAG, "video dequeueInputBuffer INFO_TRY_AGAIN_LATER");
            }  else {
                Log.w(TAG, "video dequeueInputBuffer failed " + inputIndex);
                return -1;
            }

            int outputIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, 300 * 1000);
            if (outputIndex >= 0) {
                // Frames are rendered to the surface, so the callback gets null instead of pixel
                // data. A nonzero answer returns the buffer without rendering it.
                if (callback.onDecodeFrame(this, null) != 0) {
                    Log.e(TAG, "video onOutputFrame failed");
                    mDecoder.releaseOutputBuffer(outputIndex, false);
                    return -1;
                }

                // Passing true sends this buffer to the configured surface for display.
                mDecoder.releaseOutputBuffer(outputIndex, true);
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Format changes, buffer changes and try-again are only logged, and the call still
                // returns 0.
                Log.d(TAG, "video dequeueOutputBuffer INFO_OUTPUT_FORMAT_CHANGED " + mDecoder.getOutputFormat());
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Log.d(TAG, "video dequeueOutputBuffer INFO_OUTPUT_BUFFERS_CHANGED");
            } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER){
                Log.w(TAG, "video dequeueOutputBuffer INFO_TRY_AGAIN_LATER");
            }  else {
                Log.e(TAG, "video dequeueOutputBuffer failed " + outputIndex);
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    @Override
    public void closeDecoder() {
        // stop and release sit in separate try blocks so release still runs when stop throws.
        if (mDecoder != null) {
            try {
                mDecoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mDecoder.release();
                mDecoder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mBufferInfo = null;
        mMediaFormat = null;
    }
}
