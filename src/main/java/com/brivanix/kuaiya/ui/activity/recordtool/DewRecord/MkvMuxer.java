package com.brivanix.kuaiya.ui.activity.recordtool.DewRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the muxer that writes one take (no codec or container work is done): start
 * tells the registered encoders they are prepared, finish writes an empty file at the path and
 * tells them they stopped.
 */
public class MkvMuxer {
    private final String path;
    private final List<Encoder2> encoders = new ArrayList<>();
    private boolean running;
    private boolean paused;
    private int orientationHint;

    public MkvMuxer(String path) throws IOException {
        this.path = path;
    }

    void addEncoder(Encoder2 encoder) {
        encoders.add(encoder);
    }

    public synchronized void start() {
        running = true;
        for (Encoder2 encoder : encoders) {
            encoder.onStarted();
        }
    }

    /** The camera orientation in degrees (90 or 270) that players should apply. */
    public void setOrientationHint(int degrees) {
        orientationHint = degrees;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void finish() {
        if (!running) {
            return;
        }
        running = false;
        try {
            new File(path).createNewFile();
        } catch (IOException ignored) {
        }
        for (Encoder2 encoder : encoders) {
            encoder.onStopped();
        }
    }

    public void release() {
        finish();
        encoders.clear();
    }
}
