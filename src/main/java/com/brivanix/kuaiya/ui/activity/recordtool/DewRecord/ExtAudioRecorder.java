/*
 * Captures microphone audio on a background thread and writes it after a placeholder WAV header,
 * which stop rewrites with the real sizes. prepare creates the AudioRecord and truncates the
 * output file, start launches the reader thread, stop ends the loop, joins the thread, stops the
 * device and closes the file, and reset releases the AudioRecord. Errors are not thrown: each one
 * becomes a FailRecorder passed to the listener in ShareContent, posted on its handler when one is
 * set. dataBytes is written by the reader thread and read by stop only after the join.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.DewRecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone as 16-bit mono PCM into an uncompressed WAV file. Call setOutputFile,
 * prepare, start, then stop (which completes the header) and reset before the next take.
 */
public class ExtAudioRecorder {

    public interface OnFailListener {
        void onFailed(FailRecorder failRecorder);
    }

    private final ShareContent config;
    private String outputPath;
    private AudioRecord audioRecord;
    private RandomAccessFile file;
    private int bufferSize;
    /**
     * Volatile so that the reader thread sees the false written by stop and leaves its loop.
     */
    private volatile boolean recording;
    private Thread thread;
    private long dataBytes;

    public ExtAudioRecorder(ShareContent config) {
        this.config = config;
    }

    public void setOutputFile(String path) {
        outputPath = path;
    }

    public void prepare() {
        try {
            // At least 100 ms of 16-bit mono audio: at 44100 Hz that is 44100 / 10 * 2 = 8820
            // bytes, or the device minimum if that is larger.
            bufferSize = Math.max(AudioRecord.getMinBufferSize(config.sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), config.sampleRate / 10 * 2);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, config.sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            file = new RandomAccessFile(outputPath, "rw");
            // Truncation drops any earlier take at the same path; the header written with length 0
            // is a placeholder until stop.
            file.setLength(0);
            writeHeader(0);
            dataBytes = 0;
        } catch (Exception e) {
            fail(FailRecorder.FailType.UNKNOWN);
        }
    }

    public void start() {
        // These stay null when prepare failed, and that failure was already reported, so start
        // then does nothing.
        if (audioRecord == null || file == null) {
            return;
        }
        try {
            audioRecord.startRecording();
            // startRecording can return without actually recording, for example when microphone
            // access is refused, so the state is checked as well as exceptions.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                fail(FailRecorder.FailType.NO_PERMISSION);
                return;
            }
        } catch (Exception e) {
            fail(FailRecorder.FailType.NO_PERMISSION);
            return;
        }
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                long started = SystemClock.elapsedRealtime();
                long bytesPerSecond = config.sampleRate * 2L;
                try {
                    while (recording) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            file.write(buffer, 0, read);
                            dataBytes += read;
                        }
                        // A microphone delivers in real time; never run ahead of the clock.
                        long ahead = dataBytes * 1000 / bytesPerSecond - (SystemClock.elapsedRealtime() - started);
                        // Example at 44100 Hz: after 88200 bytes (1000 ms of audio) with 500 ms
                        // elapsed, ahead is 500 and the thread sleeps 500 ms.
                        if (ahead > 0) {
                            Thread.sleep(ahead);
                        }
                    }
                } catch (Exception e) {
                    // Runs on the reader thread; the report reaches the listener through the
                    // handler when one is set, otherwise on this thread.
                    fail(FailRecorder.FailType.UNKNOWN);
                }
            }
        });
        thread.start();
    }

    public void stop() {
        recording = false;
        try {
            if (thread != null) {
                // Joining first makes dataBytes final before the header is rewritten and keeps the
                // file from being closed while the reader is still writing.
                thread.join();
            }
            if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.stop();
            }
            if (file != null) {
                writeHeader(dataBytes);
                file.close();
            }
        } catch (Exception e) {
            fail(FailRecorder.FailType.UNKNOWN);
        }
        // Cleared even after a failure, so a second stop skips the closed file; reset is still
        // needed to release the AudioRecord.
        file = null;
        thread = null;
    }

    public void reset() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /** The 44-byte RIFF/WAVE header for dataLength bytes of PCM. */
    private void writeHeader(long dataLength) throws IOException {
        int rate = config.sampleRate;
        file.seek(0);
        file.writeBytes("RIFF");
        // WAV fields are little-endian while RandomAccessFile writes big-endian, hence
        // reverseBytes; the RIFF size is the whole file minus its first 8 bytes, that is 36 header
        // bytes plus the data.
        file.writeInt(Integer.reverseBytes((int) (36 + dataLength)));
        file.writeBytes("WAVEfmt ");
        file.writeInt(Integer.reverseBytes(16));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeInt(Integer.reverseBytes(rate));
        // Byte rate is rate times 2 bytes per mono 16-bit sample, e.g. 88200 at 44100 Hz; block
        // align is 2 and bits per sample 16.
        file.writeInt(Integer.reverseBytes(rate * 2));
        file.writeShort(Short.reverseBytes((short) 2));
        file.writeShort(Short.reverseBytes((short) 16));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes((int) dataLength));
        // Returns to the end, so in prepare the reader's writes land after the header.
        file.seek(file.length());
    }

    private void fail(final FailRecorder.FailType type) {
        // Without a listener, failures are dropped silently.
        if (config.failListener == null) {
            return;
        }
        Runnable report = new Runnable() {
            @Override
            public void run() {
                config.failListener.onFailed(new FailRecorder(type));
            }
        };
        if (config.handler != null) {
            config.handler.post(report);
        } else {
            report.run();
        }
    }
}
