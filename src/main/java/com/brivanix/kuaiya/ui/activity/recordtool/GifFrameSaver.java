/*
 * Grabs a short burst of rendered frames from a GLRecordRenderer, writes them as numbered PNGs
 * into one directory, and turns them into an animated GIF with FfmpegHelper. start clears the
 * directory, then polls the renderer on the main looper, and each captured bitmap goes to the
 * EventListener executor to be compressed to a PNG. The renderer is held weakly, so capture stops
 * quietly once it is collected. The static encode methods run ffmpeg on a new thread and call
 * OnEncodeListener on that thread, not on the main thread.
 */
package com.brivanix.kuaiya.ui.activity.recordtool;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.brivanix.kuaiya.FfmpegHelper;
import com.brivanix.library.event.EventListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class GifFrameSaver {

    /**
     * Weak so a pending capture never keeps the renderer alive; every tick re-checks it.
     */
    WeakReference<GLRecordRenderer> frameSourceRef;

    EventListener executor;
    Handler handler;
    File frameDir;

    public GifFrameSaver(GLRecordRenderer source, String outputDir) {
        this.frameSourceRef = new WeakReference<>(source);
        executor = new EventListener();
        handler = new Handler(Looper.getMainLooper());
        frameDir = new File(outputDir);
    }

    // Captures frames 1..10 at 80 ms intervals, retrying at once while no usable bitmap is available.
    private void captureFrame(final int index, int delay) {
        // Runs on the main thread; starting from index 1, frame 1 is taken 80 ms after start and
        // frame 10 no sooner than 800 ms after.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (frameSourceRef.get() != null) {
                    Bitmap bm = frameSourceRef.get().getFrameBitmap();
                    if (bm != null && !bm.isRecycled()) {
                        saveFrame(bm, index);
                        if (index < 10) {
                            captureFrame(index + 1, 80);
                        }
                    } else {
                        // Zero-delay repost retries on the next main-loop pass, with no limit,
                        // until a valid bitmap arrives, the renderer is gone, or cancel is called.
                        captureFrame(index, 0);
                    }
                }
            }
        }, delay);
    }

    public void cancel() {
        // A null token removes every pending Runnable on this handler, which ends the capture
        // chain; saves already handed to the executor are not removed here.
        handler.removeCallbacksAndMessages(null);
    }

    public void start() {
        // The clear is queued before any save, so frames from an earlier run are removed.
        clearFrameDir();
        captureFrame(1, 80);
    }

    private void clearFrameDir() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File[] list = frameDir.listFiles();
                if (list != null) {
                    for (File file : list) {
                        file.delete();
                    }

                }
            }
        });
    }

    private void saveFrame(final Bitmap bitmap, final int frameIndex) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again because the bitmap may have been recycled between capture and this
                // background run.
                if (!bitmap.isRecycled()) {
                    if (!frameDir.exists()) {
                        frameDir.mkdirs();
                    }
                    FileOutputStream fos = null;
                    try {
                        // Frames are named 1.png to 10.png so that the %d.png pattern in
                        // encodeDirToGif reads them in order.
                        fos = new FileOutputStream(new File(frameDir, frameIndex + ".png"));
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        // Recycled only after a compress; if the file cannot be opened, the
                        // exception skips this line and the bitmap stays unrecycled.
                        bitmap.recycle();
                    } catch (FileNotFoundException e) {
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                //ignore
                            }
                        }
                    }
                }
            }
        });
    }

    public interface OnEncodeListener{
        void onComplete();
    }

    public static void encodeDirToGif(final String dir, final boolean deleteFrames, final OnEncodeListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File frameDir  = new File(dir);
                File gifFile = new File(frameDir, "result.gif");
                // An existing result.gif is reused and ffmpeg is skipped, so a caller wanting a
                // fresh GIF must delete it first.
                if (!gifFile.exists()) {
                    FfmpegHelper.makeGif(frameDir.getPath()
                            + File.separator
                            + "%d.png", frameDir.getPath()
                            + File.separator
                            + "result.gif");

                }
                // listener must be non-null; it fires before frames are deleted, whether or not
                // ffmpeg produced a file.
                listener.onComplete();
                if (deleteFrames) {
                    File[] frames = frameDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            // Keeps result.gif and any other .gif; every other file in the
                            // directory, PNG frames included, is deleted.
                            return !name.endsWith(".gif");
                        }
                    });
                    if (frames != null) {
                        for (File f : frames) {
                            f.delete();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Same reuse rule as encodeDirToGif, but it converts a single source file through makeShortGif
     * and never deletes anything.
     */
    public static void encodeFileToGif(final String fileName, final String dir, final OnEncodeListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File gifFile = new File(dir, "result.gif");
                if (!gifFile.exists()) {
                    FfmpegHelper.makeShortGif(fileName, dir + File.separator + "result.gif");
                }
                listener.onComplete();
            }
        }).start();
    }
}
