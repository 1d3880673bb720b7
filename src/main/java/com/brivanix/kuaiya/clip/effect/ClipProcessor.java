/*
 * The constructor fixes the clip path that both prepare and export read. prepare stores the
 * listener that export later reports to, so prepare has to be called first. duration is filled in
 * by prepare's worker thread and stays 0 until then. Both prepare and export do their work on new
 * threads and post only their results back.
 */
package com.brivanix.kuaiya.clip.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plain stand-in for the clip effects engine (a native renderer and player): it adds a blank view,
 * plays nothing and applies no effect. prepare delivers thumbnails taken with
 * MediaMetadataRetriever; export copies the clip unchanged to the output path. Callbacks arrive
 * on the main thread.
 */
public class ClipProcessor {
    private final String path;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long duration;
    private ClipProcessListener listener;

    public ClipProcessor(Context context, FrameLayout parent, String path) {
        this.path = path;
        View view = new View(context);
        // The view is opaque black and fills the parent, since -1 is MATCH_PARENT for both sides.
        view.setBackgroundColor(0xFF000000);
        parent.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }

    public void prepare(final int count, final int width, final int height, ClipProcessListener listener) {
        this.listener = listener;
        new Thread(new Runnable() {
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // When the duration metadata is missing, duration becomes 0 and every
                    // thumbnail is taken at time 0.
                    duration = d == null ? 0 : Long.parseLong(d);
                    for (int i = 0; i < count; i++) {
                        // getFrameAtTime takes microseconds, hence the milliseconds times 1000.
                        // For example, with a 10000 ms clip and count 4, frame 1 is taken at 2500
                        // ms, which is 2500000 microseconds.
                        Bitmap frame = retriever.getFrameAtTime(duration * i / count * 1000);
                        // Frames that cannot be read are skipped, so the delivered indices can
                        // have gaps.
                        if (frame != null) {
                            final int index = i;
                            final long timeMs = duration * i / count;
                            final Bitmap thumb = Bitmap.createScaledBitmap(frame, width, height, true);
                            handler.post(new Runnable() {
                                public void run() {
                                    listener.onThumbnailReady(index, timeMs, thumb);
                                }
                            });
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    // Release has its own try, so a failure there still lets the final callback be
                    // posted.
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
                // This is posted even when extraction threw, so the listener always learns that
                // delivery has ended.
                handler.post(new Runnable() {
                    public void run() {
                        listener.onEffectError(0, null);
                    }
                });
            }
        }).start();
    }

    public void play() {
    }

    public void pause() {
    }

    public void seekTo(long timeMs) {
    }

    public long getDuration() {
        return duration;
    }

    public void startEffect(int effectId) {
    }

    public void stopEffect(int effectId) {
    }

    public void undoEffect() {
    }

    public void setSound(String soundPath) {
    }

    public void stopSound() {
    }

    public void export(final String outPath) {
        new Thread(new Runnable() {
            public void run() {
                // 0 means the copy succeeded; 1 means an IOException occurred while opening,
                // reading or writing.
                int code = 0;
                try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(outPath)) {
                    byte[] buffer = new byte[32 * 1024];
                    // read returns -1 at the end of the file, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    code = 1;
                }
                final int result = code;
                handler.post(new Runnable() {
                    public void run() {
                        // The output path is passed as the message, so the listener knows where
                        // the result was written.
                        listener.onEffectFinished(result, outPath);
                    }
                });
            }
        }).start();
    }
}
