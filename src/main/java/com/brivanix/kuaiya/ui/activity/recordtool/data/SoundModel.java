/*
 * Holds one preset's values; getSound fills mix and room size as fractions, such as 0.5.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.data;

public class SoundModel {
    public float pitch;
    public float mix;
    public float roomSize;
    public String name;

    @Override
    public String toString() {
        return "SoundModel{" +
                "soundPitch=" + pitch +
                ", soundMix=" + mix +
                ", roomSize=" + roomSize +
                ", name='" + name + '\'' +
                '}';
    }
}
