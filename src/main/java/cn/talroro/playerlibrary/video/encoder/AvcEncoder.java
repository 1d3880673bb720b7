/*
 * Encodes video through a MediaCodec whose input is a Surface rather than byte arrays.
 * discoveryEncoder picks a frame size, AVC level and profile. It then finds the first device
 * encoder supporting them and returns a format that carries that codec's name. openEncoder
 * consumes that format, creates the codec by name, and exposes its input surface through
 * getSurface. Each encodeFrame call queues a timestamp and drains at most one output buffer. It
 * hands format changes and encoded packets to the callback, pairing each packet with the oldest
 * queued timestamp. closeEncoder releases the codec and the surface.
 */
package cn.talroro.playerlibrary.video.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import cn.talroro.playerlibrary.Encoder;
import cn.talroro.playerlibrary.video.CameraFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class AvcEncoder extends Encoder {
    private static final String TAG = "AVC";
    public static final String ExceptionAvcEncoderOpenFailed = "AvcEncoder setViewport failed";
    private MediaCodec.BufferInfo mBufferInfo;
    private MediaCodec mEncoder;
    private Surface mSurface;
    private int mFps = 30;
    /**
     * Dequeue timeout in microseconds, set by openEncoder to one frame period.
     */
    private long mTimeout = -1;
    /**
     * Also receives csd-0 when the codec emits codec-config data during encoding.
     */
    private MediaFormat mFormat = null;   // encoder format

    public Surface getSurface() {
        return mSurface;
    }

    @Override
    public void openEncoder(final MediaFormat format) throws Exception {
        mFormat = format;
        if (mFormat == null) throw new Exception(ExceptionAvcEncoderOpenFailed);
        Log.e(TAG, "Setup encoder format = " + mFormat.toString());
        // KEY_FRAME_RATE must be present. At 30 fps the timeout is 1000000/30 = 33333 µs. A frame
        // rate of 0 makes the integer division throw ArithmeticException.
        mFps = mFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        mTimeout = 1000*1000/mFps;
        mBufferInfo = new MediaCodec.BufferInfo();
        try {
            // "name" is a custom key written by discoveryEncoder, so the format passed in must
            // carry it.
            mEncoder = MediaCodec.createByCodecName(mFormat.getString("name"));
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        mEncoder.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires createInputSurface between configure and start. Producers draw into
        // this surface instead of queueing input buffers.
        mSurface = mEncoder.createInputSurface();
        mEncoder.start();
    }

    @Override
    public void flushEncoder(){
        // Does nothing before openEncoder or after closeEncoder, when mEncoder is null.
        if(mEncoder != null){
            mEncoder.flush();
        }
    }

    @Override
    public int encodeFrame(byte[] data, long pts) {
        // data is never read, because frames arrive through the input surface. Each call queues
        // exactly one pts for a later output packet to claim.
        Long record = new Long(pts);
        ptsList.add(record);
        try {
            ByteBuffer[] encoderOutputBuffer = mEncoder.getOutputBuffers();
            // get extract format
            int index = mEncoder.dequeueOutputBuffer( mBufferInfo, mTimeout);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.w(TAG, "video dequeueOutputBuffer INFO_TRY_AGAIN_LATER");
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Log.w(TAG, "video dequeueOutputBuffer INFO_OUTPUT_BUFFERS_CHANGED");
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // get the csd info and send it to muxer
                MediaFormat outfmt = mEncoder.getOutputFormat();
                // Frame rate, bit rate and I-frame interval are copied from the requested format,
                // so the callback receives them together with the codec's output format.
                outfmt.setInteger(MediaFormat.KEY_FRAME_RATE, mFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
                outfmt.setInteger(MediaFormat.KEY_BIT_RATE, mFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                outfmt.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
                // A nonzero answer from the callback ends the call with -1.
                if(mCallback.onEncodeVideo(this, outfmt) != 0){
                    Log.w(TAG, "onEncodeVideo failed");
                    return -1;
                }
                Log.d(TAG, "video dequeueOutputBuffer INFO_OUTPUT_FORMAT_CHANGED: " + mFormat);
            } else if (index < 0) {
                Log.e(TAG, "video dequeueOutputBuffer failed " + index);
            } else {
                ByteBuffer buffer = encoderOutputBuffer[index];
                // Codec-config data is copied into a direct buffer, rewound, and stored as csd-0
                // on mFormat. It is not sent to the callback and does not consume a queued pts.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Set encoder format again.
                    byte[] codecConfig = new byte[mBufferInfo.size];
                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(mBufferInfo.size);
                    buffer.get(codecConfig, 0, mBufferInfo.size);
                    byteBuffer.put(codecConfig, 0, mBufferInfo.size);
                    byteBuffer.position(0);
                    mFormat.setByteBuffer("csd-0", byteBuffer);
                } else {
                    // The packet is paired with the oldest queued pts. For example, calls with pts
                    // 100, 133 and 166 made before the first packet appears give that packet 100.
                    // With an empty queue, next() throws and the catch returns -1.
                    Iterator<Long> iter = ptsList.iterator();
                    boolean keyframe = false;
                    if((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0){
                        keyframe = true;
                    }
                    // Limits the buffer to offset through offset+size, so the callback reads only
                    // this packet's bytes.
                    buffer.position(mBufferInfo.offset);
                    buffer.limit(mBufferInfo.offset + mBufferInfo.size);
                    if (mCallback.onEncodeVideo(this, buffer, mBufferInfo, iter.next().pts, keyframe) != 0) {
                        Log.e(TAG, "onEncodeVideo failed");
                        // On failure the buffer goes back to the codec and the pts stays queued.
                        mEncoder.releaseOutputBuffer(index, false);
                        return -1;
                    }
                    // The pts is removed only after the callback accepts the packet.
                    iter.remove();
                }
                // Both config and packet buffers are handed back here, so the codec can reuse
                // them.
                mEncoder.releaseOutputBuffer(index, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    @Override
    public void closeEncoder() {
        // stop and release sit in separate try blocks so release still runs when stop throws.
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mEncoder.release();
                mEncoder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The input surface is released after the codec that owns it has been released.
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        mBufferInfo = null;
        mFormat = null;
    }

    /**
     * Returns the format for the first matching encoder, or null when no encoder supports the mime
     * type with the chosen profile at or above the chosen level. The bitrate may be lowered by the
     * clamp below, and the returned format carries the lowered value.
     */
    public static MediaFormat discoveryEncoder(String mime, CameraFormat format, int fps, int bitrate, int gop) {
        String mimeType = mime;
        Log.d(TAG, "Find mime type = " + mimeType);
        int width = 0;
        int height = 0;
        // The size comes from the CameraFormat tables indexed by videoLevelMode, and isRotate
        // swaps width and height. Only an aspectRatioMode exactly equal to 1.7777778F picks the
        // 16:9 table; any other value uses 4:3.
        if(format.isRotate) {
            if (format.aspectRatioMode == 1.7777778F) {
                width = format.sizes_16_9[format.videoLevelMode].height;
                height = format.sizes_16_9[format.videoLevelMode].width;
            } else {
                width = format.sizes_4_3[format.videoLevelMode].height;
                height = format.sizes_4_3[format.videoLevelMode].width;
            }
        } else {
            if (format.aspectRatioMode == 1.7777778F) {
                width = format.sizes_16_9[format.videoLevelMode].width;
                height = format.sizes_16_9[format.videoLevelMode].height;
            } else {
                width = format.sizes_4_3[format.videoLevelMode].width;
                height = format.sizes_4_3[format.videoLevelMode].height;
            }
        }
        int level = 8192;
        int profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        // videoLevelMode 0 selects level 4.2, and any other value selects level 3.2. The bitrate
        // then picks the profile, and above the top threshold it is clamped. For example, mode 0
        // at 7,000,000 gives High, and mode 1 at 12,000,000 is cut to 10,240,000 with High 4:2:2.
        if(format.videoLevelMode == 0) {    // level 4.2
            level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
            if(bitrate <= 6400000) {        // base line
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            } else if(bitrate <= 8000000){  // High
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            } else if(bitrate <= 19200000){ // High 10
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10;
            } else if(bitrate <= 25600000){ // High 4:2:2
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422;
            } else {
                bitrate = 25600000;         // High 4:2:2 max
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422;
            }
        } else {    // level 3.2
            level = MediaCodecInfo.CodecProfileLevel.AVCLevel32;
            if(bitrate <= 2560000) {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            } else if(bitrate <= 3200000){
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            } else if(bitrate <= 7680000){
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10;
            } else if(bitrate <= 10240000){
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422;
            } else {
                bitrate = 10240000;
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422;
            }
        }

        // Codecs are scanned in MediaCodecList order and the first passing encoder wins. A codec
        // that fails the capability check is skipped through continue.
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            if (mediaCodecInfo.isEncoder()) {
                String[] types = mediaCodecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        Log.d(TAG, "Found encoder name = " + types[j]);
                        MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(mimeType);
                        if (!detectCodecCapabilities(codecCapabilities, level, profile)) {
                            continue;
                        }
                        // Size alignment is only queried on API 21 and later, where
                        // getVideoCapabilities exists. Older devices keep the table size
                        // unchanged.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                            int widthAlignment = videoCapabilities.getWidthAlignment();
                            int heightAlignment = videoCapabilities.getHeightAlignment();
                            // Rounds up to a multiple of the alignment with a bit mask. For
                            // example, 1080 with alignment 16 becomes (1080 + 15) & ~15 = 1088.
                            width = (width + (widthAlignment - 1)) & ~(widthAlignment - 1);
                            height = (height + (heightAlignment - 1)) & ~(heightAlignment - 1);
                            Log.d(TAG, "Video size alignment = " + widthAlignment + " " + heightAlignment);
                        }

                        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);
                        // Carries the chosen codec's name to openEncoder, which creates the codec
                        // from it.
                        mediaFormat.setString("name", mediaCodecInfo.getName());
                        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                        // Requests surface input, which matches the createInputSurface call in
                        // openEncoder.
                        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                        mediaFormat.setInteger(MediaFormat.KEY_LEVEL, level);
                        mediaFormat.setInteger(MediaFormat.KEY_PROFILE, profile);
                        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, gop);
                        // Requests variable bit rate, with the chosen bitrate as its target.
                        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                        Log.d(TAG, "Used encoder format = " + mediaFormat.toString());
                        return mediaFormat;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns true when any listed pair has exactly the requested profile and a level constant at
     * least as large. AVC level constants grow with the level, so >= also accepts higher levels.
     */
    private static boolean detectCodecCapabilities(MediaCodecInfo.CodecCapabilities capabitities, int level, int profile) {
        boolean check = false;
        for (int i = 0; i < capabitities.profileLevels.length; i++) {
            MediaCodecInfo.CodecProfileLevel profileLevel = capabitities.profileLevels[i];
            if (profileLevel.profile == profile && profileLevel.level >= level) {
                check = true;
                break;
            }
        }
        return check;
    }

    // Long List
    protected ArrayList<Long> ptsList = new ArrayList<Long>();
    /**
     * Inside AvcEncoder the name Long means this holder, not java.lang.Long. That is why ptsList
     * entries expose a final pts field set at construction.
     */
    private static class Long {
        public Long(long l) {
            pts = l;
        }

        public final long pts;
    }

    public AvcEncoder(Callback callback) throws Exception {
        super(callback);
    }
}
