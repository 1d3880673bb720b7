package com.brivanix.kuaiya.ui.activity.recordtool.DewRecord;

/**
 * Plain stand-in for the microphone track encoder of a take (no codec is run). It keeps the voice
 * preset that applies to the takes recorded after it is set.
 */
public class AudioEncoder2 extends Encoder2 {
    static float pitch;
    static float mix;
    static float roomSize;
    static boolean effectOn;

    public AudioEncoder2(MkvMuxer muxer, EncoderListener listener) {
        super(muxer, listener);
    }

    public static void setEffect(float pitch, float mix, float roomSize) {
        AudioEncoder2.pitch = pitch;
        AudioEncoder2.mix = mix;
        AudioEncoder2.roomSize = roomSize;
        effectOn = true;
    }

    public static void clearEffect() {
        effectOn = false;
    }
}
