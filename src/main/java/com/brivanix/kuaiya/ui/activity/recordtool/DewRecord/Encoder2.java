package com.brivanix.kuaiya.ui.activity.recordtool.DewRecord;

/**
 * Plain stand-in for a MediaCodec encoder feeding MkvMuxer: no codec is run. An encoder registers
 * itself on the muxer given to its constructor and is told by the muxer when the recording starts
 * and ends.
 */
public abstract class Encoder2 {

    public interface EncoderListener {
        void onPrepared(Encoder2 encoder);

        void onStopped(Encoder2 encoder);
    }

    private final EncoderListener listener;

    protected Encoder2(MkvMuxer muxer, EncoderListener listener) {
        this.listener = listener;
        muxer.addEncoder(this);
    }

    void onStarted() {
        if (listener != null) {
            listener.onPrepared(this);
        }
    }

    void onStopped() {
        if (listener != null) {
            listener.onStopped(this);
        }
    }
}
