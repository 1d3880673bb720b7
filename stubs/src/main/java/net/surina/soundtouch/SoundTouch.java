// Replacement of the SoundTouch JNI wrapper in Java, with no native library. processFile reads a
// PCM16 WAV, changes the pitch by resampling, sets the length for the tempo by overlap-add, adds
// an echo for mix/roomSize, and writes a PCM16 WAV of the same rate and channels.
package net.surina.soundtouch;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SoundTouch {
    private static final int FRAME = 2048;

    private float tempo = 1.0f;
    private float pitchSemiTones;
    private float mix;
    private float roomSize;

    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    public void setPitchSemiTones(float pitchSemiTones) {
        this.pitchSemiTones = pitchSemiTones;
    }

    public void setMix(float mix) {
        this.mix = mix;
    }

    public void setRoomSize(float roomSize) {
        this.roomSize = roomSize;
    }

    /** The input file's own header gives the rate, as in SoundTouch's file processing. */
    public void setSampleRate(int sampleRate) {
    }

    /** The input file's own header gives the channels, as in SoundTouch's file processing. */
    public void setChannels(int channels) {
    }

    /** Returns 0 on success, -1 when the input is missing or no PCM16 WAV, or on a write error. */
    public int processFile(String inputFile, String outputFile) {
        try {
            byte[] wav = readAll(new File(inputFile));
            ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            if (wav.length < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) {
                return -1; // not "RIFF" ... "WAVE"
            }
            int channels = 0, rate = 0, bits = 0, dataPos = -1, dataLen = 0;
            for (int pos = 12; pos + 8 <= wav.length; ) {
                int id = in.getInt(pos), len = in.getInt(pos + 4);
                if (id == 0x20746d66 && in.getShort(pos + 8) == 1) { // "fmt ", PCM
                    channels = in.getShort(pos + 10);
                    rate = in.getInt(pos + 12);
                    bits = in.getShort(pos + 22);
                } else if (id == 0x61746164) { // "data"
                    dataPos = pos + 8;
                    dataLen = len < 0 || len > wav.length - dataPos ? wav.length - dataPos : len;
                    break;
                }
                pos += 8 + len + (len & 1);
            }
            if (bits != 16 || channels < 1 || dataPos < 0) {
                return -1;
            }
            int frames = dataLen / (2 * channels);
            double pitch = Math.pow(2, pitchSemiTones / 12.0);
            float[][] out = new float[channels][];
            for (int c = 0; c < channels; c++) {
                float[] x = new float[frames];
                for (int i = 0; i < frames; i++) {
                    x[i] = in.getShort(dataPos + 2 * (i * channels + c));
                }
                out[c] = echo(stretch(resample(x, pitch), pitch / tempo), rate);
            }
            writeWav(new File(outputFile), out, rate);
            return 0;
        } catch (IOException | IndexOutOfBoundsException e) {
            return -1;
        }
    }

    /** Reads x at the given rate (linear interpolation): raises the pitch and shortens by rate. */
    private static float[] resample(float[] x, double rate) {
        float[] y = new float[Math.max(0, (int) ((x.length - 1) / rate))];
        for (int i = 0; i < y.length; i++) {
            double p = i * rate;
            int k = (int) p;
            float f = (float) (p - k);
            y[i] = x[k] * (1 - f) + x[k + 1] * f;
        }
        return y;
    }

    /**
     * Overlap-adds Hann-windowed frames at half-frame output steps, read at input steps of
     * 1/factor of that, so the result lasts factor times as long and keeps its pitch.
     */
    private static float[] stretch(float[] x, double factor) {
        int hop = FRAME / 2;
        double inHop = hop / factor;
        float[] y = new float[(int) (x.length * factor)];
        for (int k = 0; k * hop < y.length; k++) {
            int src = (int) (k * inHop);
            for (int j = 0; j < FRAME && k * hop + j < y.length; j++) {
                float w = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * j / FRAME));
                y[k * hop + j] += src + j < x.length ? w * x[src + j] : 0;
            }
        }
        return y;
    }

    /** Feedback echo: delay 10..100 ms by roomSize, level up to 0.5 by mix. */
    private float[] echo(float[] y, int rate) {
        int delay = (int) (rate * (0.01f + 0.09f * roomSize));
        if (mix > 0 && delay > 0) {
            for (int i = delay; i < y.length; i++) {
                y[i] += 0.5f * mix * y[i - delay];
            }
        }
        return y;
    }

    private static byte[] readAll(File f) throws IOException {
        byte[] b = new byte[(int) f.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        try {
            in.readFully(b);
        } finally {
            in.close();
        }
        return b;
    }

    private static void writeWav(File f, float[][] data, int rate) throws IOException {
        int channels = data.length, frames = data[0].length, dataLen = frames * channels * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46464952).putInt(36 + dataLen).putInt(0x45564157);
        b.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.putInt(0x61746164).putInt(dataLen);
        for (int i = 0; i < frames; i++) {
            for (float[] ch : data) {
                b.putShort((short) Math.max(-32768, Math.min(32767, Math.round(ch[i]))));
            }
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        try {
            out.write(b.array());
        } finally {
            out.close();
        }
    }
}
