/*
 * Installs the player's native libraries from a bundled 7z asset into a private app directory,
 * then loads them from there. ensureInstalled keeps an existing install when the required files
 * exist and the lock file records a finished state, a supported ABI folder and version 22 or
 * above. Otherwise it wipes the directory and extracts the first supported ABI's folder flat into
 * it. loadNativeLibraries prepends that directory to the class loader's native search path and
 * loads each library by absolute path. Both entry points lock on the class.
 */
package com.brivanix.kuaiya;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.brivanix.kuaiya.mvkPlayer.AbiUtils;
import com.brivanix.lib7z.ExtractCallback;
import com.brivanix.lib7z.Z7Extractor;

import dalvik.system.PathClassLoader;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkLibLoader;

public class NativeLibLoader {
    /**
     * Every one of these must exist as a regular file in the lib dir for an install to count as
     * present; the check covers only these names.
     */
    private static final String[] requiredFiles = new String[] {
            "libsoundtouch.so", "libijkffmpeg.so", "libijksdl.so", "libijkplayer.so", "ffmpeg_pic", "ffmpeg_pie"
    };

    /**
     * Set once all six libraries have loaded, under the class lock, and never reset, so later
     * calls return without loading again.
     */
    public static volatile boolean initialized = false;

    // Puts the private lib dir in front of the class loader's native library directories
    private static void patchNativeLibPath(Context context)throws Exception{
        // A loader that is not a PathClassLoader throws here; the caller swallows every exception,
        // and the field is only replaced at the end, so a failure leaves the search path
        // unchanged.
        PathClassLoader pathClassLoader = (PathClassLoader) context.getClassLoader();
        // pathList and nativeLibraryDirectories are private platform fields reached by reflection,
        // so their names and types must match the running Android version.
        Class dexClassLoaderClass = Class.forName("dalvik.system.BaseDexClassLoader");
        Field pathListField = dexClassLoaderClass.getDeclaredField("pathList");
        pathListField.setAccessible(true);
        Object pathList = pathListField.get(pathClassLoader);
        Field nativeLibDirsField = pathList.getClass().getDeclaredField("nativeLibraryDirectories");
        nativeLibDirsField.setAccessible(true);
        // Before Android M the field holds a File array and from M on a List, so the private dir
        // is prepended in whichever form the field has.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            File[] nativeLibDirs = (File[]) nativeLibDirsField.get(pathList);
            // New array one slot longer, e.g. existing dirs [d0, d1] become [libDir, d0, d1].
            Object dirs = Array.newInstance(File.class, nativeLibDirs.length + 1);
            Array.set(dirs, 0, getLibDir(context));
            for (int i = 1; i < nativeLibDirs.length + 1; i++) {
                Array.set(dirs, i, nativeLibDirs[i - 1]);
            }
            nativeLibDirsField.set(pathList, dirs);
        } else {
            List nativeLibDirs = (List) nativeLibDirsField.get(pathList);
            // Copies into a fresh list before inserting, so the field gets a new list and the old
            // list object is left as it was.
            List tmpDirs = new ArrayList();
            tmpDirs.addAll(nativeLibDirs);
            tmpDirs.add(0, getLibDir(context));
            nativeLibDirsField.set(pathList, tmpDirs);
        }
    }

    public static void loadNativeLibraries(Context context) {
        // Uses the same monitor as the synchronized ensureInstalled, so loading cannot overlap an
        // extraction.
        synchronized(NativeLibLoader.class) {
            if (!initialized) {
                try {
                    patchNativeLibPath(context);
                } catch (Exception ignored) {

                }
                // A failure stops the remaining loads and leaves initialized false, so a later
                // call runs the whole sequence again; SecurityException is not caught.
                DirLibLoader libLoader = new DirLibLoader(context);
                try {
                    libLoader.loadLibrary("ijkffmpeg");
                    libLoader.loadLibrary("ijksdl");
                    libLoader.loadLibrary("ijkplayer");
                    libLoader.loadLibrary("mplayer");
                    libLoader.loadLibrary("speex");
                    libLoader.loadLibrary("soundtouch");
                    initialized = true;
                } catch (UnsatisfiedLinkError e) {
                    // Libraries not installed: initialized stays false.
                }
            }
        }
    }

    /**
     * Contents of the .lock file: state 2 marks a finished install, folder is the extracted
     * archive folder (a supported ABI name), and version is 22 when written by installLibs.
     */
    public static class LoaderState {
        public int state;
        public String folder = "";
        public int version = 0;
    }

    private static class DirLibLoader implements IjkLibLoader {
        private String libDir;

        public DirLibLoader(Context context) {
            // Resolved once; each name maps to lib<name>.so in this dir, e.g. ijkplayer becomes
            // libijkplayer.so.
            libDir = getLibDir(context).getPath();
        }

        @Override
        public void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException {
            System.load(libDir + File.separator + "lib" + libName + ".so");
        }
    }

    /**
     * Set only by installLibs after a reuse or a successful extraction; isLoaded also rechecks the
     * files, so a deleted file makes it report false.
     */
    private static volatile boolean loaded;

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable t) {
                // Ignore.
            }
        }
    }

    private static boolean areLibsPresent(Context context) {
        // Stops at the first missing or non-file entry, so the result is true only if all required
        // names are regular files.
        boolean present = false;
        File dir = getLibDir(context);
        for (String name : requiredFiles) {
            File f = new File(dir, name);
            present = f.exists() && f.isFile();
            if (!present) {
                // a required file is missing
                break;
            }
        }
        return present;
    }

    public static boolean isLoaded(Context context) {
        return loaded && areLibsPresent(context);
    }

    public static File getLibDir(Context context) {
        return context.getDir("libs", Context.MODE_PRIVATE);
    }

    /**
     * Reads three lines: state, folder, version. A missing file or a non-numeric state keeps the
     * defaults (0, empty, 0). A bad version keeps the state and folder already read, but version 0
     * still fails the reuse check.
     */
    private static LoaderState readState(File lockFile) {
        LoaderState state = new LoaderState();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(lockFile));
            state.state = Integer.valueOf(reader.readLine());
            state.folder = reader.readLine();
            String version = reader.readLine();
            // An absent third line gives null here and leaves version 0.
            if (!TextUtils.isEmpty(version)) {
                state.version = Integer.valueOf(version);
            }
        } catch (IOException ignored) {
        } catch (NumberFormatException ignored) {
        } finally {
            closeQuietly(reader);
        }
        return state;
    }

    /**
     * Writes the three-line layout that readState parses. installLibs ignores the result, so a
     * failed write only means the next call extracts again.
     */
    private static boolean writeState(LoaderState state, File lockFile) {
        FileWriter f = null;
        try {
            lockFile.createNewFile();
            f = new FileWriter(lockFile);
            f.write(String.valueOf(state.state));
            f.write("\n");
            f.write(state.folder);
            f.write("\n");
            f.write(String.valueOf(state.version));
        } catch (IOException ignored) {
            return false;
        } finally {
            closeQuietly(f);
        }
        return true;
    }

    private static boolean installLibs(Context context) {
        File dir = getLibDir(context);
        File lockFile = new File(dir, ".lock");
        LoaderState state = readState(lockFile);
        List<String> abis = AbiUtils.getSupportedAbis(context);
        // Reuse needs all four conditions; any other case, including an ABI no longer in the
        // supported list, reinstalls from scratch.
        if (areLibsPresent(context) && state.state == 2 && abis.contains(state.folder) &&
                state.version >= 22) {
            loaded = true;
            FfmpegHelper.initPaths(context);
            return true;
        } else {
            // delete all files in dst dir
            File[] list = dir.listFiles();
            // Deletes .lock along with the rest, so an install interrupted before the lock is
            // rewritten reads as incomplete next time.
            if (list != null) {
                for (File file : list) {
                    file.delete();
                }
            }
            try {
                final List<String> extractedDirs = new ArrayList<String>();
                // first pass only collects the top-level folder names of the archive
                ExtractCallback extractCallback = new ExtractCallback() {
                    @Override
                    public String onPreExtract(String name, long size) {
                        // Keeps the text before the first separator, e.g. entry a/libx.so records
                        // a; each folder is added once.
                        if (name.contains(File.separator)) {
                            name = name.substring(0, name.indexOf(File.separator));
                        }
                        if (!extractedDirs.contains(name)) {
                            extractedDirs.add(name);
                        }
                        return null;
                    }
                };
                Z7Extractor.extractAsset(context.getAssets(), "codec.7z", dir.getAbsolutePath(),
                        extractCallback);
                boolean found = false;
                // Takes the first ABI, in the order AbiUtils returns, that has a folder in the
                // archive; if none matches, this returns false with the directory already emptied.
                for (String abi : abis) {
                    if (extractedDirs.contains(abi)) {
                        state.folder = abi;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
                // Example: folder abc gives prefix abc/, so abc/libijksdl.so comes back as
                // libijksdl.so and entries outside that folder get null.
                final String prefix = state.folder + File.separator;
                // second pass extracts the chosen folder's files flat into the lib dir
                extractCallback = new ExtractCallback() {
                    @Override
                    public String onPreExtract(String name, long size) {
                        if (name.startsWith(prefix)) {
                            return name.replaceFirst(prefix, "");
                        }
                        return null;
                    }
                };
                Z7Extractor.extractAsset(context.getAssets(), "codec.7z", dir.getAbsolutePath(),
                        extractCallback);
                // Success depends only on the required files; the lock then records state 2 and
                // version 22 so the next call takes the reuse path.
                if (areLibsPresent(context)) {
                    state.state = 2;
                    state.version = 22;
                    writeState(state, lockFile);
                    loaded = true;
                    FfmpegHelper.initPaths(context);
                    return true;
                }
            } catch (Exception ignored) {
            }
            // Reached when extraction throws or when the second pass leaves a required file
            // missing.
            return false;
        }
    }

    /**
     * Locks the class, so concurrent callers extract one at a time.
     */
    public static synchronized boolean ensureInstalled(Context context) {
        return installLibs(context);
    }
}
