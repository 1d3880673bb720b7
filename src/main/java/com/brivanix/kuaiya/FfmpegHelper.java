/*
 * Runs an ffmpeg executable kept in the app's native library directory, either by piping command
 * lines into an "sh" process or by exec'ing it directly, to cut clips, grab thumbnails,
 * concatenate lists, merge overlapping recorded segments and build GIFs. When ffmpeg leaves no
 * output file, Java fallbacks stand in: a byte copy of the source, a frame from
 * MediaMetadataRetriever, or a GIF encoded by GifWriter. initPaths must run before the
 * command-building methods, since they all read libDir and ffmpegPath. A merge goes mergeSegments,
 * then copyFile for each segment, then manageList, which crops and concatenates through
 * mergeList.txt, and finally one multi-input ffmpeg call or progress callbacks. Shared state is
 * the static segmentList plus fixed file names in the merge directory, so concurrent merges into
 * one directory share those files.
 */
package com.brivanix.kuaiya;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import com.brivanix.kuaiya.utils.Segment;
import com.brivanix.kuaiya.utils.SegmentList;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("NewApi")
public class FfmpegHelper {
    /**
     * Absolute path of the ffmpeg binary, set by initPaths; it stays null until that call.
     */
    private static String ffmpegPath;
    /**
     * Directory of the native libraries; it also acts as the run-once guard for initPaths.
     */
    private static String libDir;
    static ArrayList<Integer> pendingIndexes = new ArrayList<Integer>();

    /**
     * Runs its body only the first time, while libDir is still null; later calls with any Context
     * change nothing.
     */
    public static void initPaths(Context context) {
        if (libDir == null) {
            libDir = NativeLibLoader.getLibDir(context).getAbsolutePath();
            // Devices on LOLLIPOP or newer get the ffmpeg_pie build; older ones get ffmpeg_pic.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ffmpegPath = libDir + "/ffmpeg_pie";
            else
                ffmpegPath = libDir + "/ffmpeg_pic";
            try {
                // Marks the binary executable; exec does not wait for chmod to finish, and any
                // IOException is ignored.
                Runtime.getRuntime().exec("chmod 755 " + ffmpegPath);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Wraps a path for sh in single quotes and turns each inner quote into '\'' (close, escaped
     * quote, reopen), so it's becomes 'it'\''s'.
     */
    private static String quote(String src) {
        return "'" + src.replace("'", "'\\''") + "'";
    }

    /**
     * Blocks the caller until the shell exits, then falls back to copying the whole source if
     * toPath was not created. The listener gets 0 whatever ffmpeg's result was; an exception is
     * only logged, and the listener is then not called.
     */
    public static void cropClip(String fromPath, String toPath, long startMs, long durationMs, final Callbacks.ValueListener listener) {
        try {
            // redirectErrorStream merges stderr into stdout, so the ERROR reader below gets an
            // empty stream and all ffmpeg text reaches the OUTPUT reader.
            Process process = new ProcessBuilder().command("sh").redirectErrorStream(true).start();
            // -ss : specify the starting time, in seconds,
            // of the section of the work to be encoded
            // -t : clip length in seconds
            // -i : location of the input file name
            // -vcodec copy, copy -acodec copy : disable re-encoding video or audio
            String source = fromPath;
            // The unquoted path is kept in source because copyIfMissing opens the real file, not
            // the shell-quoted form.
            fromPath = quote(fromPath);
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            System.out.println("Debug-F: begin get crop video");
            // Lets the binary find its shared libraries in libDir ahead of any existing search
            // path.
            os.writeBytes("export LD_LIBRARY_PATH=" + libDir + ":$LD_LIBRARY_PATH\n");
            // Times are given in seconds with milliseconds: startMs 2500 and durationMs 3999 give
            // -ss 2.500 -t 3.999. The trailing exit lets waitFor return once ffmpeg ends.
            String cmd = ffmpegPath + " -ss " + String.format(Locale.US, "%.3f", startMs / 1000.0) + " -t " + String.format(Locale.US, "%.3f", durationMs / 1000.0)
                    + " -i " + fromPath + " -vcodec copy -acodec copy -y " + quote(toPath) + ";exit\n";
            os.write(cmd.getBytes("utf-8"));
            // Both readers drain the pipes so ffmpeg cannot stall on a full output buffer; they
            // must start before waitFor.
            StreamReaderThread errorGobbler = new StreamReaderThread(process.getErrorStream(), "ERROR", null);
            StreamReaderThread outputGobbler = new StreamReaderThread(process.getInputStream(), "OUTPUT", null);
            errorGobbler.start();
            outputGobbler.start();
            os.flush();
            System.out.println("Debug-F: begin get wait");
            // Returns only when sh ends, which the ";exit" appended to the command causes once
            // ffmpeg finishes.
            process.waitFor();
            os.close();
            // Runs after waitFor so that it sees whether ffmpeg produced the file.
            copyIfMissing(source, toPath);
            if (listener != null)
                listener.onIntValue(0);
        } catch (Exception e) {
            Log.e("Debug-F", "getBitmap1 : " + e);
            e.printStackTrace();
        }
    }

    /**
     * Same flow as cropClip but without -t, so everything from startMs to the end is kept. For
     * example, startMs 1500 gives -ss 1.500.
     */
    public static void cropFromStart(String fromPath, String toPath, long startMs, final Callbacks.ValueListener listener) {
        try {
            Process process = new ProcessBuilder().command("sh").redirectErrorStream(true).start();
            // -ss : specify the starting time, in seconds,
            // of the section of the work to be encoded
            // -i : location of the input file name
            // -vcodec copy, copy -acodec copy : disable re-encoding video or audio
            String source = fromPath;
            fromPath = quote(fromPath);
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            System.out.println("Debug-F: begin get crop video");
            os.writeBytes("export LD_LIBRARY_PATH=" + libDir + ":$LD_LIBRARY_PATH\n" +
                    "chcp 65001\n");
            String cmd = ffmpegPath + " -ss " + String.format(Locale.US, "%.3f", startMs / 1000.0) +
                    " -i " + fromPath + " -vcodec copy -acodec copy -y " + quote(toPath) + ";" + "exit\n";
            os.write(cmd.getBytes("utf-8"));
            StreamReaderThread errorGobbler = new StreamReaderThread(process.getErrorStream(), "ERROR", null);
            StreamReaderThread outputGobbler = new StreamReaderThread(process.getInputStream(), "OUTPUT", null);
            errorGobbler.start();
            outputGobbler.start();
            os.flush();
            System.out.println("Debug-F: begin get wait");
            process.waitFor();
            os.close();
            copyIfMissing(source, toPath);
            if (listener != null)
                listener.onIntValue(0);
        } catch (Exception e) {
            Log.e("Debug-F", "getBitmap2 : " + e);
            e.printStackTrace();
        }
    }

    /**
     * Returns at once and does the work on a new thread. interval is measured in the units of
     * duration and is passed to -ss as seconds: duration 10 and num 4 give 2.5, so frames come at
     * 0, 2.5, 5 and 7.5 s. The listener must be non-null, because it is called for each frame.
     */
    public static void generateCovers(final String filePath, final String toPath, int duration, final int num, final Callbacks.ValueListener listener) {
        final float interval = ((float) duration) / num;
        System.out.println("Debug-F: begin get cover");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String fromPath = quote(filePath);
                    Process process = new ProcessBuilder().command("sh").redirectErrorStream(true).start();
                    DataOutputStream os = new DataOutputStream(process.getOutputStream());
                    System.out.println("Debug-F: begin get picture");
                    os.writeBytes("export LD_LIBRARY_PATH=" + libDir + ":$LD_LIBRARY_PATH\n");
                    // -f: image2 ensures that the file type is forcibly specified
                    for (int i = 0; i < num; ++i) {
                        // All num commands go into one shell, each followed by an echo of
                        // "Debug-F:@@i", so the output reader learns when frame i is done.
                        String cmd = ffmpegPath + " -ss " + i * interval + " -t 0.001 -i " + fromPath + " -y -f image2 -s 720x405 " + quote(toPath + i + ".jpg") + ";" + "echo Debug-F:@@" + i + ";";
                        os.write(cmd.getBytes("utf-8"));
                    }

                    StreamReaderThread errorGobbler = new StreamReaderThread(process.getErrorStream(), "ERROR", null);
                    StreamReaderThread outputGobbler = new StreamReaderThread(process.getInputStream(), "OUTPUT", new Callbacks.ValueListener() {
                        @Override
                        public void onIntValue(int i) {
                        }

                        @Override
                        public void onFloatValue(float v) {
                        }

                        @Override
                        public void onStringValue(String s) {
                            // Reads the number after "@@": "Debug-F:@@3" gives 3, the index of the
                            // frame that ffmpeg has just handled.
                            int i = s.indexOf("@@");
                            if (i != -1) {
                                i = Integer.parseInt(s.substring(i + 2));
                                // The fallback time is in milliseconds, interval*1000, so frame 1
                                // with interval 2.5 is fetched at 2500 ms.
                                writeFrameIfMissing(filePath, (long) (i * interval * 1000), 720, 405, toPath + i + ".jpg");
                                listener.onIntValue(i);
                            }
                        }
                    });
                    errorGobbler.start();
                    outputGobbler.start();
                    // exit is queued after every frame command, so the shell ends only after the
                    // last echo.
                    os.writeBytes("exit\n");
                    os.flush();
                    process.waitFor();
                    os.close();
                } catch (Exception e) {
                    Log.e("Debug-F", "getBitmap3 : " + e);
                }
            }
        });
        thread.start();
    }

    // Get time interval in form of ("hh:mm:ss"),
    // where duration is in milliseconds.
    public static String formatDuration(long duration) {
        // Zero, negative, or a full day or more all give "00:00".
        if (duration <= 0 || duration >= 24 * 60 * 60 * 1000)
            return "00:00";

        // Whole seconds, split into fields. 3725000 ms gives 1 h 2 min 5 s, "1:02:05"; 65000 ms
        // gives "00:01:05". Hours are not zero-padded.
        int d = (int) (duration / 1000);
        int seconds = d % 60;
        int minutes = (d / 60) % 60;
        int hours = d / 3600;
        StringBuilder f = new StringBuilder();
        Formatter formatter = new Formatter(f, Locale.getDefault());
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("00:%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Appends one concat-demuxer line, file 'recordedN.mp4', with CRLF. The name is relative, so
     * ffmpeg resolves it against the directory of the list file. Errors are only printed.
     */
    private static void writeConcatEntry(String listFile, int index) {
        String stringForFile = "file 'recorded" + index + ".mp4'";
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listFile, true)));
            bw.write(stringForFile);
            bw.write("\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null)
                    bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Video processing function
    private static void cropAndReplace(String basePath, String origPath, long startTime, long duration) {
        String tempPath;
        tempPath = basePath + File.separator + "tempCrop.mp4";
        cropClip(origPath, tempPath, startTime, duration, null);
        File temp = new File(basePath + File.separator + "tempCrop.mp4");
        File orig = new File(origPath);
        temp.renameTo(orig);
    }

    // Video processing function
    private static void cropTempAndReplace(String basePath, String origPath, long startTime) {
        String tempPath;
        tempPath = basePath + File.separator + "tempCrop.mp4";
        cropFromStart(origPath, tempPath, startTime, null);
        File temp = new File(basePath + File.separator + "tempCrop.mp4");
        File orig = new File(origPath);
        temp.renameTo(orig);
    }

    /**
     * Writes the part of origPath from startTime to its end into croptemp.mp4 and appends it to
     * mergeList.txt, so concat plays it after the entries already listed.
     */
    private static void appendCroppedEntry(String basePath, String origPath, long startTime) {
        String stringForFile;
        final String cropPath;
        final String listPath;
        BufferedWriter bw;
        cropPath = basePath + File.separator + "croptemp.mp4";
        cropFromStart(origPath, cropPath, startTime, null);
        listPath = basePath + File.separator + "mergeList.txt";
        stringForFile = "file 'croptemp.mp4'";
        bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listPath, true)));
            bw.write(stringForFile);
            bw.write("\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null)
                    bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves an empty mergeList.txt, so the next pair's entries do not follow the old ones.
     */
    private static void resetMergeList(String basePath) {
        String mergeList;
        mergeList = basePath + File.separator + "mergeList.txt";
        File f = new File(mergeList);
        if (f != null) {
            try {
                f.delete();
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the static segmentList, not the list manageList was given, so both must be the same
     * object, as mergeSegments arranges. For a first clip 0–5000 and a second starting at 3000,
     * MISMATCH gives 3000 (the part of the first clip before the second starts) and FULL_COVERAGE
     * gives 2000 (the overlap). Any other type gives 0.
     */
    private static long computeOffset(int segmentType, SegmentInfo segmentInfo) {
        long offsetTime = 0;
        if (segmentType == SegmentInfo.TYPE_MISMATCH) {
            offsetTime = segmentList.get(segmentInfo.secondIndex).startTime - segmentList.get(segmentInfo.firstIndex).startTime;
        } else if (segmentType == SegmentInfo.TYPE_FULL_COVERAGE) {
            offsetTime = segmentList.get(segmentInfo.firstIndex).startTime + segmentList.get(segmentInfo.firstIndex).duration - segmentList.get(segmentInfo.secondIndex).startTime;
        }
        return offsetTime;
    }

    /**
     * Expects recordedN.mp4 files in mergeDirName. Each adjacent pair that overlaps is trimmed,
     * concatenated into tempConcat.mp4 and collapsed into one list entry, and that entry is then
     * checked against its new neighbour.
     */
    public static void manageList(final SegmentList segmentList, final String mergeDirName) {
        int i = 0;
        // 根据视频时间添加合并清单
        segmentList.sort();
        SegmentInfo segmentInfo;
        resetMergeList(mergeDirName);
        pendingIndexes.clear();

        // With fewer than two segments there is nothing to merge, though the list has already been
        // sorted and mergeList.txt emptied.
        if (segmentList.count <= 1)
            return;
        for (i = 0; i < segmentList.count - 1; i++) {
            segmentInfo = null;
            // The relationship between the two files has a separate type.
            if (segmentList.get(i + 1).startTime < segmentList.get(i).startTime + segmentList.get(i).duration) {//Front and back overlap
                // A later segment with a higher fileIndex makes MISMATCH: the first clip is cut
                // short and the second is kept whole. Otherwise the pair is FULL_COVERAGE: the
                // first is kept whole and the second loses its overlapping head.
                if (segmentList.get(i + 1).fileIndex > segmentList.get(i).fileIndex) {
                    long duration = segmentList.get(i + 1).startTime - segmentList.get(i).startTime;
                    segmentInfo = new SegmentInfo(SegmentInfo.TYPE_MISMATCH, i, i + 1, duration);
                } else {
                    long duration = segmentList.get(i).startTime + segmentList.get(i).duration - segmentList.get(i + 1).startTime;
                    segmentInfo = new SegmentInfo(SegmentInfo.TYPE_FULL_COVERAGE, i, i + 1, duration);
                }
                // The first segment ends after the second one
                if ((segmentList.get(i).startTime + segmentList.get(i).duration - (segmentList.get(i + 1).startTime + segmentList.get(i + 1).duration)) > 0) {
                    segmentInfo.setFlagged(true);
                }
            }
            if (segmentInfo != null) {
                // Only names are written here; the crops below replace these files in place before
                // concat reads them.
                writeConcatEntry(mergeDirName + File.separator + "mergeList.txt", segmentList.get(segmentInfo.firstIndex).fileIndex);
                // A flagged FULL_COVERAGE second clip lies wholly inside the first, so only the
                // first is listed.
                if (segmentInfo.getType() != SegmentInfo.TYPE_FULL_COVERAGE || (!segmentInfo.isFlagged())) {
                    writeConcatEntry(mergeDirName + File.separator + "mergeList.txt", segmentList.get(segmentInfo.secondIndex).fileIndex);
                }
                // The first clip outlasts the second one: append its remaining tail
                if (segmentInfo.getType() == SegmentInfo.TYPE_MISMATCH && segmentInfo.isFlagged()) {
                    String path1 = mergeDirName + File.separator + "recorded" + segmentList.get(segmentInfo.firstIndex).fileIndex + ".mp4";
                    // The first clip's tail starts where the second ends, relative to the first:
                    // 0–10000 with 3000–6000 gives 6000. This must run before the cropAndReplace
                    // below shortens that same file.
                    long offset = segmentList.get(segmentInfo.secondIndex).startTime - segmentList.get(segmentInfo.firstIndex).startTime + segmentList.get(segmentInfo.secondIndex).duration;
                    appendCroppedEntry(mergeDirName, path1, offset);
                }
                if (segmentInfo.getType() == SegmentInfo.TYPE_MISMATCH) {
                    // Keep only the part of the first clip before the second one starts
                    long duration = computeOffset(segmentInfo.type, segmentInfo);
                    String path1 = mergeDirName + File.separator + "recorded" + segmentList.get(segmentInfo.firstIndex).fileIndex + ".mp4";
                    // Keeps the first clip only up to the second's start, so the two play back to
                    // back in the list.
                    cropAndReplace(mergeDirName, path1, 0, duration);
                } else {
                    // Drop the overlapping head of the second clip
                    long duration = computeOffset(segmentInfo.type, segmentInfo);
                    String path2 = mergeDirName + File.separator + "recorded" + segmentList.get(segmentInfo.secondIndex).fileIndex + ".mp4";
                    cropTempAndReplace(mergeDirName, path2, duration);
                }
                try {
                    // A one-element array lets the anonymous listener record a code. It catches
                    // the exit code forwarded by concatFiles and the 333 sent when the disk is
                    // full.
                    final int[] exitCode = {0};
                    concatFiles(mergeDirName + File.separator + "mergeList.txt", mergeDirName + File.separator + "tempConcat.mp4", false, new Callbacks.ValueListener() {
                        @Override
                        public void onIntValue(int code) {
                            if (code != 0)
                                exitCode[0] = code;
                        }

                        @Override
                        public void onFloatValue(float v) {
                        }

                        @Override
                        public void onStringValue(String s) {
                        }
                    }, 0);
                    // A failed concat goes to the catch below, which leaves this pair unmerged and
                    // the list entries unchanged.
                    if (exitCode[0] != 0)
                        throw new IOException("concat exited with " + exitCode[0]);
                    // The merged end is the later of the two ends. For 0–5000 and 3000–8000, end
                    // is 8000, and the merged entry becomes start 0, duration 8000.
                    long end = (segmentList.get(segmentInfo.secondIndex).startTime + segmentList.get(segmentInfo.secondIndex).duration > segmentList.get(segmentInfo.firstIndex).startTime + segmentList.get(segmentInfo.firstIndex).duration) ?
                            segmentList.get(segmentInfo.secondIndex).startTime + (segmentList.get(segmentInfo.secondIndex).duration) :
                            segmentList.get(segmentInfo.firstIndex).startTime + segmentList.get(segmentInfo.firstIndex).duration;
                    segmentList.get(segmentInfo.getSecondIndex()).duration = end - segmentList.get(segmentInfo.getFirstIndex()).startTime;
                    segmentList.get(segmentInfo.getSecondIndex()).startTime = segmentList.get(segmentInfo.getFirstIndex()).startTime;
                    // After the first entry is removed, the merged entry, which keeps the second's
                    // fileIndex, shifts down to index firstIndex.
                    segmentList.remove(segmentInfo.getFirstIndex());
                    // The merged entry now sits at i and is checked again with its new neighbour.
                    i--;

                    resetMergeList(mergeDirName);
                    //Rename the merged new file to recorded (idx2) .mp4
                    File f = new File(mergeDirName + File.separator + "tempConcat.mp4");
                    // getFirstIndex now points at the merged entry, so the concat result takes the
                    // name of the second clip's file.
                    f.renameTo(new File(mergeDirName + File.separator + "recorded" + segmentList.get(segmentInfo.getFirstIndex()).fileIndex + ".mp4"));
                } catch (Exception e) {
                    // mergeList.txt is emptied so the next pair starts from a clean list.
                    System.out.println("Debug-Fm: manageList1 index 9 ");
                    resetMergeList(mergeDirName);
                    e.printStackTrace();
                }

            }
        }
    }

    public static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Does nothing and returns false when fromPath is missing. Otherwise video is stream-copied,
     * audio goes through -vol 1000, and true means only that the shell finished, not that ffmpeg
     * succeeded.
     */
    public static boolean copyFile(String fromPath, String toPath) throws IOException {
        boolean ret = false;
        {
            if (fileExists(fromPath)) {
                // ffmpeg -i a.mkv -vcodec copy -y -vol 1000 b.mkv
                Process process = new ProcessBuilder().command("sh").redirectErrorStream(true).start();
                DataOutputStream os = new DataOutputStream(process.getOutputStream());
                System.out.println("Debug-F: copyfile");
                os.writeBytes("export LD_LIBRARY_PATH=" + libDir + ":$LD_LIBRARY_PATH\n");
                String cmd = ffmpegPath + " -i " + quote(fromPath) + " -vcodec copy -y -vol 1000 " + quote(toPath) + ";";
                os.write(cmd.getBytes("utf-8"));
                StreamReaderThread errorGobbler = new StreamReaderThread(process.getErrorStream(), "ERROR", null);
                StreamReaderThread outputGobbler = new StreamReaderThread(process.getInputStream(), "OUTPUT", null);
                errorGobbler.start();
                outputGobbler.start();
                cmd = "exit\n";
                os.writeBytes(cmd);
                os.flush();
                try {
                    // An interrupt is only printed; the method still closes the stream and returns
                    // true.
                    process.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                os.close();

                ret = true;
            }
        }
        return ret;
    }

    /**
     * Set by mergeSegments and read by computeOffset during manageList.
     */
    public static SegmentList segmentList = null;

    /**
     * Runs on a new thread. With no progressCallback, ffmpeg lays each recorded clip over fromPath
     * at its start time into finalMerge.mkv; otherwise each merged segment's span and file path go
     * to progressCallback. On success the listener, which must be non-null, gets 0; any exception
     * is only logged.
     */
    public static void mergeSegments(final String fromPath, final String mergeDirName, final SegmentList list, final ProgressCallback progressCallback, final Callbacks.ValueListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // manageList then sorts, edits and removes entries on this clone.
                    segmentList = (SegmentList) list.clone();
                    for (int i = 0; i < segmentList.count; i++) {
                        final String originalPath = mergeDirName + File.separator + "recordedOriginal" + segmentList.get(i).fileIndex + ".mp4";
                        final String recordedPath = mergeDirName + File.separator + "recorded" + segmentList.get(i).fileIndex + ".mp4";
                        // Each recordedOriginalN.mp4 is copied to recordedN.mp4, so the cropping
                        // and renaming in manageList work on copies. A missing original is
                        // skipped.
                        copyFile(originalPath, recordedPath);
                    }
                    if (progressCallback == null) {
                        String fromPathQuote = quote(fromPath);
                        Process process = new ProcessBuilder().command("sh").redirectErrorStream(true).start();
                        DataOutputStream os = new DataOutputStream(process.getOutputStream());
                        System.out.println("Debug-F: begin get picture");
                        os.writeBytes("export LD_LIBRARY_PATH=" + libDir + ":$LD_LIBRARY_PATH\n");
                        String cmd = ffmpegPath + " -i " + fromPathQuote;

                        // Input 0 is fromPath. Each merged clip adds its own streams 0 and 1, so
                        // two clips give maps for 0:0 0:1 1:0 1:1 2:0 2:1, which expects a video
                        // and an audio stream in every input.
                        String map = " -map 0:0 -map 0:1 ";
                        System.out.println("Debug-Fm: manageList0 num = " + segmentList.count);
                        manageList(segmentList, mergeDirName);
                        System.out.println("Debug-Fm: manageList1 num = " + segmentList.count);
                        for (int index = 0; index < segmentList.count; index++) {
                            Segment segmentInfo = segmentList.segmentAt(index);
                            // -itsoffset places each clip at its start time, given in seconds
                            // with milliseconds: 65500 ms gives "65.500".
                            cmd = cmd + " -itsoffset " + String.format(Locale.US, "%.3f", segmentInfo.startTime / 1000.0) + " -i  " + quote(mergeDirName + File.separator + "recorded" + segmentInfo.fileIndex + ".mp4") + " ";
                            map = map + " -map " + (index + 1) + ":0 -map " + (index + 1) + ":1 ";
                        }
                        System.out.println("Debug-Fm: manageList2 num = " + segmentList.count);
                        // -codec copy muxes every mapped stream unchanged into the MKV output.
                        cmd = cmd + map + " -codec copy -y " + quote(mergeDirName + File.separator + "finalMerge.mkv") + ";";
                        System.out.println("Debug-Fm: cmd = " + cmd);
                        os.write(cmd.getBytes("utf-8"));

                        StreamReaderThread errorGobbler = new StreamReaderThread(process.getErrorStream(), "ERROR", null);
                        StreamReaderThread outputGobbler = new StreamReaderThread(process.getInputStream(), "OUTPUT", null);
                        errorGobbler.start();
                        outputGobbler.start();
                        cmd = "exit\n";
                        os.writeBytes(cmd);
                        os.flush();
                        process.waitFor();
                        os.close();
                        // Without the ffmpeg binary the clip itself stands in for the merge.
                        copyIfMissing(fromPath, mergeDirName + File.separator + "finalMerge.mkv");
                    } else {
                        // Resolves overlaps only; the files stay separate, and each is reported
                        // through progressCallback below.
                        manageList(segmentList, mergeDirName);

                        for (int index = 0; index < segmentList.count; index++) {
                            Segment segmentInfo = segmentList.segmentAt(index);
                            if (progressCallback != null)
                                progressCallback.onProgress(segmentInfo.startTime, segmentInfo.startTime + segmentInfo.duration, mergeDirName + File.separator + "recorded" + segmentInfo.fileIndex + ".mp4");
                        }
                    }
                    listener.onIntValue(0);
                } catch (Exception e) {
                    Log.e("Debug-F", "getBitmap6 : " + e);
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Runs synchronously. Each non-negative value is a time in whole seconds and gives
     * toPath+value.jpg at 96x96; the fallback reads the frame at value*1000 ms. The listener must
     * be non-null, and every exception is swallowed.
     */
    public static void extractThumbs(final String fromPath, final String toPath, final List<Long> list, final Callbacks.ValueListener listener) {
        try {
            String fromPathQuote = quote(fromPath);
            Process process = new ProcessBuilder().command("sh").redirectErrorStream(true).start();
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("export LD_LIBRARY_PATH=" + libDir + ":$LD_LIBRARY_PATH\n");
            for (long value : list) {
                if (value < 0)
                    continue;
                // The echo line starts with "@@", which the reader below tests with startsWith.
                String cmd = ffmpegPath + " -ss " + value + " -t 0.001 -i " + fromPathQuote + " -y -f image2 -s 96x96 " + quote(toPath + value + ".jpg") + ";" + "echo @@" + value + ";";
                os.write(cmd.getBytes("utf-8"));
            }

            StreamReaderThread errorGobbler = new StreamReaderThread(process.getErrorStream(), "ERROR", null);
            StreamReaderThread outputGobbler = new StreamReaderThread(process.getInputStream(), "OUTPUT", new Callbacks.ValueListener() {
                @Override
                public void onIntValue(int i) {
                }

                @Override
                public void onFloatValue(float v) {
                }

                @Override
                public void onStringValue(String s) {
                    if (s.startsWith("@@")) {
                        // "@@12" gives 12, the value that named the file toPath12.jpg.
                        int i = Integer.parseInt(s.substring(2));
                        writeFrameIfMissing(fromPath, i * 1000L, 96, 96, toPath + i + ".jpg");
                        listener.onIntValue(i);
                    }
                }
            });
            errorGobbler.start();
            outputGobbler.start();
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            os.close();
        } catch (Exception ignored) {

        }
    }

    /**
     * Two passes: palettegen writes palette.png beside the output, then paletteuse maps the frames
     * to it. fromPath is an image2 pattern read at 7 frames a second. If no GIF exists afterwards,
     * GifWriter builds one from the same pattern.
     */
    public static void makeGif(String fromPath, String toPath) {
        try {
            Process process = new ProcessBuilder().command("sh").redirectErrorStream(true).start();
            File f = new File(toPath);
            File palette = new File(f.getParentFile(), "palette.png");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("export LD_LIBRARY_PATH=" + libDir + ":$LD_LIBRARY_PATH\n");
            // Both ffmpeg commands are joined with ';' in one shell line, so the second runs once
            // the palette pass has ended.
            String cmd = (ffmpegPath + " -f image2 -framerate 7 -i " + quote(fromPath) +
                    " -vf \"fps=15,scale=-1:-1:flags=lanczos,palettegen\" -y " + quote(palette.getAbsolutePath()) + ";") +
                    (ffmpegPath + " -f image2 -framerate 7 -i " + quote(fromPath) +
                            " -i " + quote(palette.getAbsolutePath()) +
                            " -lavfi \"fps=15,scale=-1:-1:flags=lanczos [x]; [x][1:v] paletteuse\" -y " + quote(toPath) + ";");

            os.write(cmd.getBytes("utf-8"));

            StreamReaderThread errorGobbler = new StreamReaderThread(process.getErrorStream(), "ERROR", null);
            StreamReaderThread outputGobbler = new StreamReaderThread(process.getInputStream(), "OUTPUT", new Callbacks.ValueListener() {
                @Override
                public void onIntValue(int i) {
                }

                @Override
                public void onFloatValue(float v) {
                }

                @Override
                public void onStringValue(String s) {

                }
            });
            errorGobbler.start();
            outputGobbler.start();
            cmd = "exit\n";
            os.writeBytes(cmd);
            os.flush();
            process.waitFor();
            os.close();
            // Checked after waitFor, so an existing file means one of the ffmpeg passes wrote it,
            // or it was already there.
            if (!f.exists()) {
                GifWriter.writeFrames(fromPath, toPath);
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Keeps only the first second at 10 frames a second, scaled to 270x480, with a palette built
     * the same two-pass way. The fallback writeVideo produces the same frame count and size.
     */
    public static void makeShortGif(String fromPath, String toPath) {
        try {
            Process process = new ProcessBuilder().command("sh").redirectErrorStream(true).start();
            File f = new File(toPath);
            File palette = new File(f.getParentFile(), "palette.png");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("export LD_LIBRARY_PATH=" + libDir + ":$LD_LIBRARY_PATH\n");
            String cmd = (ffmpegPath + " -i " + quote(fromPath) +
                    " -t 1 -vf \"fps=10,scale=270:480:flags=lanczos,palettegen\" -y " + quote(palette.getAbsolutePath()) + ";") +
                    (ffmpegPath + " -i " + quote(fromPath) +
                            " -i " + quote(palette.getAbsolutePath()) +
                            " -t 1 -lavfi \"fps=10,scale=270:480:flags=lanczos [x]; [x][1:v] paletteuse\" -y " + quote(toPath) + ";");

            os.write(cmd.getBytes("utf-8"));

            StreamReaderThread errorGobbler = new StreamReaderThread(process.getErrorStream(), "ERROR", null);
            StreamReaderThread outputGobbler = new StreamReaderThread(process.getInputStream(), "OUTPUT", new Callbacks.ValueListener() {
                @Override
                public void onIntValue(int i) {
                }

                @Override
                public void onFloatValue(float v) {
                }

                @Override
                public void onStringValue(String s) {

                }
            });
            errorGobbler.start();
            outputGobbler.start();
            cmd = "exit\n";
            os.writeBytes(cmd);
            os.flush();
            process.waitFor();
            os.close();
            if (!f.exists()) {
                GifWriter.writeVideo(fromPath, toPath);
            }

        } catch (Exception ignored) {

        }
    }

    /**
     * Joins the files named in listFile with the concat demuxer and stream copy. The listener gets
     * the ffmpeg exit code (or 333 when the disk is full), plus progress as the output size in kB
     * divided by duration. Returns outPutPath unchanged.
     */
    public static String concatFiles(String listFile, String outPutPath, boolean deleteFile, final Callbacks.ValueListener listener, final long duration) throws Exception {
        ArrayList<String> args = new ArrayList<String>();
        args.add("-y");
        args.add("-f");
        args.add("concat");
        args.add("-i");
        args.add(new File(listFile).getCanonicalPath());
        args.add("-c");
        args.add("copy");
        args.add(new File(outPutPath).getCanonicalPath());

        runFfmpeg(args, new Callbacks.ValueListener() {
            // Once set, the later exit code is held back, so the listener's last int stays 333.
            boolean noSpaceLeft;

            @Override
            public void onIntValue(int i) {
                if (noSpaceLeft)
                    return;
                if (listener != null)
                    listener.onIntValue(i);
            }

            @Override
            public void onFloatValue(float v) {
            }

            @Override
            public void onStringValue(String s) {
                // A line such as "frame= 100 ... size=    2048kB time=..." yields "    2048", then
                // 2048; with duration 4096 that reports 0.5. manageList passes duration 0, so its
                // float is infinite, and its listener ignores floats.
                if (s.startsWith("frame=")) {
                    String c = s.substring(s.indexOf("size=") + 5);
                    if (c != null) {
                        c = c.toLowerCase();
                        c = c.substring(0, c.indexOf("kb"));
                    }
                    if (c != null) {
                        int size = Integer.valueOf(c.replace(" ", ""));
                        if (listener != null)
                            listener.onFloatValue(size / (float) duration);
                    }
                } else if (deleteFile && s.startsWith("###finish:")) {
                    // indexOf("#finish:") finds the match at index 2 of "###finish:", so +8 lands
                    // at index 10: "###finish:/a/b.mp4" gives "/a/b.mp4".
                    String path = s.substring(s.indexOf("#finish:") + 8);
                    File f = new File(path);
                    if (f != null)
                        f.delete();
                } else if (s.startsWith("av_interleaved_write_frame(): No space left on device")) {
                    if (listener != null)
                        listener.onIntValue(333);
                    noSpaceLeft = true;
                }
            }
        });

        return outPutPath;
    }

    /**
     * Drops the int result of execFfmpeg; callers see the exit code only through onIntValue.
     */
    public static void runFfmpeg(List<String> args, Callbacks.ValueListener listener) throws IOException, InterruptedException {
        execFfmpeg(args, listener);
    }


    /**
     * Inserts ffmpegPath at the front of the caller's list, which changes that list, and runs it
     * with no shell. Because an environment array is passed, the child gets only this one
     * variable. The listener must be non-null: it first receives the whole command line as a
     * string, then every output line, then the exit code.
     */
    private static int execFfmpeg(List<String> args, Callbacks.ValueListener listener) throws IOException, InterruptedException {
        String[] environment = new String[]{"LD_LIBRARY_PATH=" + libDir + ":$LD_LIBRARY_PATH"};
        StringBuffer cmdBuffer = new StringBuffer();
        args.add(0, ffmpegPath);
        for (String arg : args) {
            cmdBuffer.append(arg).append(' ');
        }
        listener.onStringValue(cmdBuffer.toString());
        Process process = Runtime.getRuntime().exec(args.toArray(new String[0]), environment);
        StreamReaderThread errorGobbler = new StreamReaderThread(process.getErrorStream(), "ERROR", listener);
        StreamReaderThread outputGobbler = new StreamReaderThread(process.getInputStream(), "OUTPUT", listener);
        errorGobbler.start();
        outputGobbler.start();
        int exitCode = process.waitFor();
        // Sent once waitFor has returned.
        listener.onIntValue(exitCode);
        return exitCode;
    }

    /**
     * Output when no ffmpeg binary ran: a plain copy of the input, a local path or a URL.
     */
    private static void copyIfMissing(String fromPath, String toPath) {
        File to = new File(toPath);
        if (to.exists()) {
            return;
        }
        try (InputStream in = fromPath.contains("://") ? new URL(fromPath).openStream() : new FileInputStream(fromPath);
             OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            // Copies 32 KB at a time until read reports the end of the stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            to.delete();
        }
    }

    /**
     * Output when no ffmpeg binary ran: the frame MediaMetadataRetriever gives, or a blank one.
     */
    private static void writeFrameIfMissing(String videoPath, long timeMs, int width, int height, String toPath) {
        File to = new File(toPath);
        if (to.exists()) {
            return;
        }
        try (OutputStream out = new FileOutputStream(to)) {
            grabFrame(videoPath, timeMs, width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException ignored) {
        }
    }

    /**
     * getFrameAtTime takes microseconds, so 2500 ms becomes 2500000. Any failure or null frame
     * gives a blank ARGB bitmap of width by height. A real frame is scaled to exactly that size,
     * without keeping its aspect ratio.
     */
    private static Bitmap grabFrame(String videoPath, long timeMs, int width, int height) {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (videoPath.contains("://")) {
                // Sources containing "://" go through the overload with a headers map, here an
                // empty one.
                retriever.setDataSource(videoPath, new HashMap<String, String>());
            } else {
                retriever.setDataSource(videoPath);
            }
            frame = retriever.getFrameAtTime(timeMs * 1000);
        } catch (Exception ignored) {
        } finally {
            try {
                // release runs even after a failure, and its own exceptions are ignored.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return frame == null ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                : Bitmap.createScaledBitmap(frame, width, height, true);
    }

    /**
     * Animated GIF written in plain Java (6x6x6 colour cube, LZW), used when no ffmpeg binary
     * built the GIF.
     */
    static class GifWriter {

        /** Frames named by a "%d.png" pattern, numbered from 0 or 1, shown 7 a second. */
        static void writeFrames(String pattern, String toPath) {
            List<Bitmap> frames = new ArrayList<>();
            // Tries numbers 0 to 999. A missing 0 is skipped so patterns can start at 1, and the
            // first later gap ends the scan.
            for (int i = 0; i < 1000; i++) {
                Bitmap frame = BitmapFactory.decodeFile(String.format(Locale.US, pattern, i));
                if (frame != null) {
                    frames.add(frame);
                } else if (i > 0) {
                    break;
                }
            }
            // 14 centiseconds per frame is about 7 frames a second.
            write(frames, 14, toPath);
        }

        /** The first second of a video, 10 frames of 270x480. */
        static void writeVideo(String videoPath, String toPath) {
            List<Bitmap> frames = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                // Frames at 0, 100, … 900 ms; with 10 cs each, the GIF lasts 1 s.
                frames.add(grabFrame(videoPath, i * 100, 270, 480));
            }
            write(frames, 10, toPath);
        }

        /**
         * An empty list writes no file. The first frame fixes the size; other frames are scaled to
         * it. IOExceptions are ignored.
         */
        private static void write(List<Bitmap> frames, int delayCs, String toPath) {
            if (frames.isEmpty()) {
                return;
            }
            int w = frames.get(0).getWidth();
            int h = frames.get(0).getHeight();
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(toPath))) {
                out.write("GIF89a".getBytes("US-ASCII"));
                // Little-endian width and height, then 0xF7: a global colour table is present,
                // with 8-bit colour and 2^(7+1) = 256 entries, background index 0 and no aspect
                // ratio.
                writeShort(out, w);
                writeShort(out, h);
                out.write(new byte[]{(byte) 0xF7, 0, 0});
                // Index i below 216 is red i/36, green i/6%6 and blue i%6, each times 51, so 215
                // is 255,255,255. Entries 216–255 are black filler.
                for (int i = 0; i < 256; i++) {
                    boolean cube = i < 216;
                    out.write(cube ? i / 36 * 51 : 0);
                    out.write(cube ? i / 6 % 6 * 51 : 0);
                    out.write(cube ? i % 6 * 51 : 0);
                }
                // NETSCAPE2.0 application block with sub-block 3,1 and loop count 0, so the
                // animation repeats forever.
                out.write(new byte[]{0x21, (byte) 0xFF, 0x0B});
                out.write("NETSCAPE2.0".getBytes("US-ASCII"));
                out.write(new byte[]{3, 1, 0, 0, 0});
                int[] argb = new int[w * h];
                byte[] indexes = new byte[w * h];
                for (Bitmap frame : frames) {
                    if (frame.getWidth() != w || frame.getHeight() != h) {
                        frame = Bitmap.createScaledBitmap(frame, w, h, true);
                    }
                    frame.getPixels(argb, 0, w, 0, 0, w, h);
                    for (int p = 0; p < argb.length; p++) {
                        int c = argb[p];
                        // Each channel is mapped from 0–255 to 0–5 and alpha is dropped:
                        // (255,128,0) gives 5,3,0, which is index 5*36+3*6+0 = 198.
                        indexes[p] = (byte) (((c >> 16 & 0xFF) * 6 / 256) * 36 + ((c >> 8 & 0xFF) * 6 / 256) * 6
                                + (c & 0xFF) * 6 / 256);
                    }
                    // Graphic control block with no flags, the frame delay and a terminator, then
                    // an image descriptor at 0,0 with the full size, no local colour table and an
                    // LZW minimum code size of 8.
                    out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
                    writeShort(out, delayCs);
                    out.write(new byte[]{0, 0, 0x2C, 0, 0, 0, 0});
                    writeShort(out, w);
                    writeShort(out, h);
                    out.write(new byte[]{0, 8});
                    // A new encoder for each frame, since Lzw keeps its table state and output
                    // buffer.
                    byte[] data = new Lzw().encode(indexes);
                    // Data sub-blocks of at most 255 bytes, each led by its length: 600 bytes go
                    // out as 255, 255 and 90, and a 0 closes the image.
                    for (int off = 0; off < data.length; off += 255) {
                        int len = Math.min(255, data.length - off);
                        out.write(len);
                        out.write(data, off, len);
                    }
                    out.write(0);
                }
                // The GIF trailer ends the file.
                out.write(0x3B);
            } catch (IOException ignored) {
            }
        }

        /**
         * Low byte first: 720 is written as 0xD0, 0x02.
         */
        private static void writeShort(OutputStream out, int value) throws IOException {
            out.write(value & 0xFF);
            out.write(value >> 8 & 0xFF);
        }

        /** GIF LZW for 8-bit pixels: codes of 9 to 12 bits, clear code 256, end code 257. */
        private static final class Lzw {
            /**
             * Codes are packed least-significant bit first: buffer holds pending bits, bits counts
             * them, and next is the next free table code.
             */
            private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            private int codeSize = 9;
            private int next = 258;
            private int buffer;
            private int bits;

            /**
             * Writes c at the current width, then resets the width to 9 after a clear code, or
             * widens it once next reaches 1<<codeSize; for example, next 512 at 9 bits moves to
             * 10, up to 12.
             */
            private void code(int c) {
                buffer |= c << bits;
                bits += codeSize;
                while (bits >= 8) {
                    bytes.write(buffer & 0xFF);
                    buffer >>>= 8;
                    bits -= 8;
                }
                if (c == 256) {
                    codeSize = 9;
                } else if (next >= (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }

            /**
             * Table keys are prefix<<8|k; prefix codes stay below 4096, so a key fits in an int.
             * data must not be empty, because data[0] is read first.
             */
            byte[] encode(byte[] data) {
                Map<Integer, Integer> table = new HashMap<>();
                code(256);
                int prefix = data[0] & 0xFF;
                for (int i = 1; i < data.length; i++) {
                    int k = data[i] & 0xFF;
                    Integer known = table.get(prefix << 8 | k);
                    if (known != null) {
                        prefix = known;
                        continue;
                    }
                    code(prefix);
                    // When the table reaches 4096 codes, a clear code is sent and the table
                    // restarts at 258.
                    if (next < 4096) {
                        table.put(prefix << 8 | k, next++);
                    } else {
                        code(256);
                        table.clear();
                        next = 258;
                    }
                    prefix = k;
                }
                code(prefix);
                code(257);
                // Fewer than 8 bits can remain; they are written as a final, zero-padded byte.
                if (bits > 0) {
                    bytes.write(buffer & 0xFF);
                }
                return bytes.toByteArray();
            }
        }
    }

    /**
     * Reads lines until the end of the stream with the default charset and passes each to
     * listener. With a null listener it only drains the stream. Read errors are printed.
     */
    private static class StreamReaderThread extends Thread {
        InputStream stream;
        String streamName;
        Callbacks.ValueListener listener;

        StreamReaderThread(InputStream stream, String streamName, Callbacks.ValueListener listener) {
            this.stream = stream;
            this.streamName = streamName;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(stream));
                String line;
                while ((line = br.readLine()) != null) {
                    if (listener != null)
                        listener.onStringValue(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Describes one overlapping pair of adjacent entries in the sorted list. type decides which
     * clip is trimmed; flagged means the first clip ends after the second.
     */
    private static class SegmentInfo {
        static final int TYPE_FULL_COVERAGE = 1;
        static final int TYPE_MISMATCH = 0;
        // Indexes of the two overlapping segments in the list
        int firstIndex;
        int secondIndex;
        int type;
        long duration;
        boolean flagged = false;

        public SegmentInfo(int type, int firstIndex, int secondIndex, long duration) {
            this.type = type;
            this.firstIndex = firstIndex;
            this.secondIndex = secondIndex;
            this.duration = duration;
        }

        public int getType() {
            return type;
        }

        public int getFirstIndex() {
            return firstIndex;
        }

        public int getSecondIndex() {
            return secondIndex;
        }

        public void setFlagged(boolean flagged) {
            this.flagged = flagged;
        }

        public boolean isFlagged() {
            return flagged;
        }
    }
}
