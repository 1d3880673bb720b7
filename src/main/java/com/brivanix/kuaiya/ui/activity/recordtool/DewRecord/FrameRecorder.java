package com.brivanix.kuaiya.ui.activity.recordtool.DewRecord;

/**
 * Plain stand-in for the video track encoder of a take (no codec is run): the renderer hands it
 * frames once the muxer has started.
 */
public class FrameRecorder extends Encoder2 {
    final int width;
    final int height;

    public FrameRecorder(MkvMuxer muxer, EncoderListener listener, int width, int height) {
        super(muxer, listener);
        this.width = width;
        this.height = height;
    }
}
