/*
 * AudioTrack subclass whose constructor and byte-array write pass their arguments straight to
 * AudioTrack, so it behaves as the platform class does.
 */
package tv.danmaku.ijk.media.player;

import android.media.AudioTrack;

public class IjkAudioTrack extends AudioTrack {

    public IjkAudioTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode) throws IllegalArgumentException {
        super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
    }

    @Override
    public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        return super.write(audioData, offsetInBytes, sizeInBytes);
    }

}
