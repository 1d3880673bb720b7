/*
 * Plain holder of recorder settings, filled through its Builder and read directly by
 * ExtAudioRecorder in the same package.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.DewRecord;

import android.os.Handler;

/**
 * Settings of ExtAudioRecorder: where failures are reported and how the microphone is sampled.
 */
public class ShareContent {
    ExtAudioRecorder.OnFailListener failListener;
    /**
     * When null, failures are reported on whichever thread hit them, which can be the recording
     * thread.
     */
    Handler handler;
    /**
     * Default 44100 Hz; it sets both the capture rate and the rates written into the WAV header.
     */
    int sampleRate = 44100;
    boolean uncompressed = true;

    public static class Builder {
        private final ShareContent content = new ShareContent();

        public Builder setFailListener(ExtAudioRecorder.OnFailListener listener) {
            content.failListener = listener;
            return this;
        }

        public Builder setHandler(Handler handler) {
            content.handler = handler;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            content.sampleRate = sampleRate;
            return this;
        }

        public Builder setUncompressed(boolean uncompressed) {
            content.uncompressed = uncompressed;
            return this;
        }

        /**
         * Returns the same instance every time, so setters called after build still change it.
         */
        public ShareContent build() {
            return content;
        }
    }
}
