/*
 * Concatenates a recorded project's segment files, in list order, into one file named "combine" in
 * the project directory, and reports the result through a callback. The constructor snapshots the
 * segment list and directory path, so later changes to the project's list do not affect a running
 * task. `start` runs the work on a shared executor. The volatile `cancelled` flag can be set from
 * another thread and is checked between buffer reads and between segments. With exactly one
 * segment nothing is copied, and that segment's own file becomes the output.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.project;

import com.brivanix.library.thread.ExecutorHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CombineTask implements Runnable {

    /**
     * A copy of the project's list taken at construction, so adding or removing segments on the
     * project cannot disturb the copy loop.
     */
    protected List<ProjectSegment> segments;
    protected String dirPath;
    /**
     * Volatile because `RecordProjectManager.ProjectEntry.release` sets it from the manager's
     * thread while `run` polls it on an executor thread.
     */
    protected volatile boolean cancelled;
    /**
     * Held weakly, so `getContext` may return null; the manager's OP_OPERATE handling checks for
     * that before using it.
     */
    private WeakReference<Object> contextRef;
    private CombineCallback callback;

    CombineTask(RecordProject project, CombineCallback callback, Object _context) {
        contextRef = new WeakReference<Object>(_context);
        segments = new ArrayList<ProjectSegment>();
        segments.addAll(project.segments);
        dirPath = project.path;
        this.callback = callback;
    }

    protected Object getContext() {
        return contextRef.get();
    }

    private String combinedFilePath() {
        return dirPath + File.separator + "combine";
    }

    /**
     * For example, a single segment "a.mp4" gives dirPath/a.mp4, while two or more segments give
     * dirPath/combine.
     */
    protected String getOutputPath() {
        if (segments.size() == 1) {
            return dirPath + File.separator + segments.get(0).text;
        } else {
            return combinedFilePath();
        }
    }

    /**
     * `run` executes on `ExecutorHolder.executor`, never on the caller's thread, so the result
     * always arrives asynchronously through the callback.
     */
    protected void start() {
        ExecutorHolder.executor.execute(this);
    }

    /**
     * Copies in 32 KB chunks and returns early once cancelled, leaving `dest` partly written;
     * `run` checks the flag afterwards and discards the output.
     */
    private void copyInto(OutputStream dest, File sourceFile) throws IOException {
        FileInputStream fis = null;
        byte[] buffer = new byte[32 * 1024];
        try {
            fis = new FileInputStream(sourceFile);
            while (!cancelled) {
                int read = fis.read(buffer);
                if (read < 0) {
                    return;
                }
                // Checked again after the blocking read, so a cancel that arrives during the read
                // does not write one more chunk.
                if (cancelled) {
                    return;
                } else if (read > 0) {
                    dest.write(buffer, 0, read);
                }
            }

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void run() {
        FileOutputStream outStream = null;
        // 只有在完整拼接（或仅有一个片段）时才视为成功，取消或出错都算失败
        boolean failed = true;
        // Computed even in the single-segment case so that `finally` can delete it on failure or
        // cancellation.
        File outputFile = new File(combinedFilePath());

        try {
            // Cancelling before the task starts leaves `failed` true, so `finally` still deletes
            // the output and reports -1.
            if (cancelled) {
                return;
            }

            // An empty list is not caught here: it produces an empty "combine" file and reports
            // success.
            if (segments.size() == 1) {
                failed = false;
                return;
            }

            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }
            // FileOutputStream truncates an existing "combine" file, so leftovers from an earlier
            // run are overwritten.
            outStream = new FileOutputStream(outputFile);

            Iterator<ProjectSegment> itor = segments.iterator();

            while (itor.hasNext()) {
                ProjectSegment segment = itor.next();

                copyInto(outStream, new File(dirPath, segment.text));

                if (cancelled) {
                    return;
                }
            }
            failed = false;
        } catch (Exception e) {
            failed = true;
            return;
        } finally {
            // The stream is closed before the delete below, so the file is no longer open when it
            // is removed.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }

            // Every exit path, including the early returns, reaches this point, so the callback
            // runs exactly once on the executor thread.
            if (failed) {
                outputFile.delete();
                callback.onCombineResult(-1, this);
            } else {
                callback.onCombineResult(0, this);
            }
        }
    }

    /**
     * A resultCode of 0 means the output at `getOutputPath` is ready; -1 means cancellation or an
     * error.
     */
    interface CombineCallback {

        void onCombineResult(int resultCode, CombineTask task);
    }

}
