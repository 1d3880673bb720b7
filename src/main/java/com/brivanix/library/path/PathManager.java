/*
 * Resolves where the app keeps its files on shared storage and keeps that location current. The
 * singleton starts from the saved default disk, falling back to external storage, and does its
 * real setup when the dispatcher delivers MSG_INIT to handleMessage: it matches the root against
 * mounted volumes, creates the working directories, connects a MediaScannerConnection and starts
 * FileObservers. Root changes arrive through setRootPath, from AppSettings or the storage-changed
 * broadcast, as MSG_SET_ROOT; scanPath and observer events queue MSG_SCAN_PATH; release after
 * markForRelease queues MSG_DESTROY.
 */
package com.brivanix.library.path;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.brivanix.library.context.AppContext;
import com.brivanix.library.event.EventListener;
import com.brivanix.library.event.EventListener.StorageListener;
import com.brivanix.library.event.EventMessage;
import com.brivanix.library.log.Logger;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.storage.StorageFiles;
import com.brivanix.library.storage.StorageManager2;
import com.brivanix.library.storage.StorageVolume;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Keeps the storage root and the HCHome home directory under it, creates the working directories,
 * watches the download folder and drives media scans. Work is routed through the dispatcher as
 * messages that handleMessage handles.
 */
public class PathManager implements StorageListener {
    private static PathManager instance;
    private EventListener dispatcher;
    private MediaScannerConnection mediaScanner;
    /**
     * Set by markForRelease and cleared by every getInstance, so release tears down only when no
     * getInstance call came in between.
     */
    private static boolean released;

    public static String rootDirName = "HCHome"; // 固定根目录名

    private String rootPath; // 根目錄
    private String homeDir; // 家目录
    /**
     * Root the current observers were created for; restartWatching compares against it so an
     * unchanged root keeps the existing observers.
     */
    private String watchedRoot; // 当前被观察的目录

    /**
     * All three observers watch one directory, since getFileDir, getTaskDir and getSharedDir
     * return the same download path; the type only selects which MediaStore table deletions are
     * removed from.
     */
    private StorageObserver audioObserver = null; // 監聽audioObserver
    private StorageObserver videoObserver = null; // 監聽videoObserver
    private StorageObserver imageObserver = null; // 監聽imageObserver

    private StorageManager2 storageManager;
    private Context context;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private PathManager(Context context) {
        this.context = context;
        // storageChangedReceiver is a field initializer, so it is already assigned when this
        // constructor body registers it; the same holds for homeSubPath used below.
        this.context.registerReceiver(storageChangedReceiver, new IntentFilter("com.brivanix.kuaiya.storage_changed"));
        // rootPath gets a provisional value here so the getters return a usable path before
        // MSG_INIT is handled and replaces it with the resolved root.
        this.rootPath = AppSettings.getInstance().getDefaultDisk();

        if (TextUtils.isEmpty(rootPath)) {
            this.rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        this.homeDir = this.rootPath + this.homeSubPath;// 拼接出home目录

        // 监听挂载分区的变更
        storageManager = StorageManager2.getInstance();
        storageManager.register();

        this.dispatcher = new EventListener(this);
        // Setup that touches storage volumes, directories and the media scanner is deferred to
        // handleMessage through this message.
        this.dispatcher.sendEvent(MSG_INIT);
    }

    // 观察根目录下的媒体目录
    private void restartWatching(String root) {
        // A repeated root, for example MSG_SET_ROOT for the root already watched, leaves the
        // observers running; a different root stops the old three and creates new ones.
        if (!root.equals(this.watchedRoot)) {
            this.watchedRoot = root;
            stopWatchers();
            String path = getFileDir();
            audioObserver = new StorageObserver(path, StorageObserver.AUDIO);
            audioObserver.startWatching();
            path = getTaskDir();
            videoObserver = new StorageObserver(path, StorageObserver.VIDEO);
            videoObserver.startWatching();

            path = getSharedDir();
            imageObserver = new StorageObserver(path, StorageObserver.IMAGE);
            imageObserver.startWatching();
        }
    }

    /**
     * Declared after the constructor but initialized before its body runs, like every instance
     * field initializer; root "/storage/emulated/0" gives home "/storage/emulated/0/HCHome".
     */
    private String homeSubPath = File.separator + rootDirName;

    @Override
    public boolean handleMessage(EventMessage msg) {
        if (msg.what == MSG_INIT) {
            String defaultPath = AppSettings.getInstance().getDefaultDisk();

            // Unlike the constructor, this also replaces a saved disk that exists but cannot be
            // written.
            if (!isWritable(defaultPath)) {
                defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

            rootPath = resolveStorageRoot(defaultPath);
            homeDir = rootPath + homeSubPath;
            ensureDirectories();

            this.mediaScanner = new MediaScannerConnection(this.context,
                    new MediaScannerConnection.MediaScannerConnectionClient() {
                        public void onMediaScannerConnected() {
                        }

                        public void onScanCompleted(String path, Uri uri) {
                            // After each completed scan the no-media flag is set back to true,
                            // undoing the false set before scanning a home under /Android/data.
                            PathManager.setMediaScanNoMedia(PathManager.this.context, true);
                        }
                    });

            this.mediaScanner.connect();
            restartWatching(rootPath);
        } else if (msg.what == MSG_DESTROY) {
            // A home under an app-specific /Android/data path gets the no-media flag set on
            // teardown, the same state restored after scans.
            if (homeDir.contains("/Android/data")) {
                setMediaScanNoMedia(this.context, true);
            }
            stopWatchers();
            // mediaScanner is created only in MSG_INIT, so this relies on MSG_INIT having been
            // handled first.
            this.mediaScanner.disconnect();
        } else if (msg.what == MSG_SCAN_PATH) {
            if (homeDir.contains("/Android/data")) {
                setMediaScanNoMedia(this.context, false);
            }
            try {
                this.mediaScanner.scanFile((String) msg.obj, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + msg.obj));
            context.sendBroadcast(intent);

        } else if (msg.what == MSG_SET_ROOT) {
            // setRootPath already stored the raw path; here it is matched against mounted volumes
            // and may be replaced, and home, directories and observers then follow the resolved
            // root.
            rootPath = resolveStorageRoot((String) msg.obj);
            this.homeDir = this.rootPath + this.homeSubPath;
            ensureDirectories();
            restartWatching(rootPath);

        }
        return true;
    }

    // 确认目录是否可写
    private boolean isWritable(String path) {
        return StorageFiles.fromPath(path).canWrite();
    }

    public static synchronized PathManager getInstance() {
        if (instance == null) {
            instance = new PathManager(AppContext.getContext());
        }
        // Every call cancels a pending markForRelease, so a caller that obtains the instance after
        // the mark keeps it alive.
        released = false;
        return instance;
    }

    public static synchronized void release() {
        // Acts only after markForRelease; the instance is shut down and dropped, so the next
        // getInstance builds a new one and registers its receivers again.
        if (released) {
            if (instance != null) {
                instance.shutdown();
            }
            instance = null;
        }
    }

    public static synchronized void markForRelease() {
        released = true;
    }

    /**
     * Creates each working directory only when it is missing or not a directory; several getters
     * return the same download path, so after the first mkdirs those checks find it present.
     * mkdirs results are ignored, except that the log directory gets one retry.
     */
    private void ensureDirectories() {
        File file = StorageFiles.fromPath(this.homeDir);
        if ((!file.exists()) || (!file.isDirectory())) {
            file.mkdirs();
        }
        file = StorageFiles.fromPath(getCacheDir());
        if ((!file.exists()) || (!file.isDirectory())) {
            file.mkdirs();
        }

        file = StorageFiles.fromPath(getLogDir());
        if ((!file.exists()) || (!file.isDirectory())) {
            // 创建log
            if (!file.mkdirs()) {
                file.mkdirs();
            }
        }
        file = StorageFiles.fromPath(getStoreDir());
        if ((!file.exists()) || (!file.isDirectory())) {
            file.mkdirs();
        }
        file = StorageFiles.fromPath(getFileDir());
        if ((!file.exists()) || (!file.isDirectory())) {
            file.mkdirs();
        }
        file = StorageFiles.fromPath(getTaskDir());
        if ((!file.exists()) || (!file.isDirectory())) {
            file.mkdirs();
        }
        file = StorageFiles.fromPath(getSharedDir());
        if ((!file.exists()) || (!file.isDirectory())) {
            file.mkdirs();
        }
        file = StorageFiles.fromPath(getDownloadDirE());
        if ((!file.exists()) || (!file.isDirectory())) {
            file.mkdirs();
        }
        file = StorageFiles.fromPath(getDownloadFolder());
        if ((!file.exists()) || (!file.isDirectory())) {
            file.mkdirs();
        }
        file = StorageFiles.fromPath(getDownloadDir());
        if ((!file.exists()) || (!file.isDirectory())) {
            file.mkdirs();
        }
        // An empty .nomedia file inside the download directory; a failure to create it is only
        // logged.
        file = StorageFiles.fromPath(getNoMediaFile());
        if ((!file.exists()) || (!file.isFile())) {
            try {
                file.createNewFile();
            } catch (IOException e1) {
                Logger.logDebug("DmPathManager", e1.getMessage());
            }

        }
        file = StorageFiles.fromPath(getDownloadPath());
        if ((!file.exists()) || (!file.isDirectory())) {
            file.mkdirs();
        }
        file = StorageFiles.fromPath(getCacheTbDir());
        if ((!file.exists()) || (!file.isDirectory())) {
            file.mkdirs();
        }
        file = StorageFiles.fromPath(getThumbDir());
        if ((!file.exists()) || (!file.isDirectory())) {
            file.mkdirs();
        }
        file = StorageFiles.fromPath(getCardDir());
        if ((!file.exists()) || (!file.isDirectory())) {
            file.mkdirs();
        }
    }

    /**
     * MSG_DESTROY is queued before the storage manager and receiver are unregistered;
     * unregisterReceiver throws when the receiver is not registered, and that is swallowed.
     */
    private void shutdown() {
        this.dispatcher.sendEvent(MSG_DESTROY);
        storageManager.unregister();
        try {
            this.context.unregisterReceiver(storageChangedReceiver);
        } catch (Exception e) {
        }
    }

    // 解析真正的存储根目录
    private String resolveStorageRoot(String root) {
        // The match is an exact string comparison with each volume path, so "/storage/x/" with a
        // trailing slash does not match "/storage/x".
        List<StorageVolume> volumes = storageManager.getVolumes();
        // 确认设置的分区存在
        for (StorageVolume vol : volumes) {
            if (TextUtils.equals(root, vol.path)) {
                return root;
            }
        }
        // 否则便设置为 外置存储
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            for (StorageVolume vol : volumes) {
                // 获取外置sd卡
                if (vol.removable && !vol.usb) {
                    return vol.path;
                }
            }
            return Environment.getExternalStorageDirectory().getPath();
        } else {
            return Environment.getExternalStorageDirectory().getPath();
        }
    }

    private void stopWatchers() {
        if (audioObserver != null) {
            audioObserver.stopWatching();
        }
        if (videoObserver != null) {
            videoObserver.stopWatching();
        }
        if (imageObserver != null) {
            imageObserver.stopWatching();
        }
    }

    public String getRootPath() {
        return rootPath;
    }

    public String getHomeDir() {
        return homeDir;
    }

    public String getDownloadDir() {
        return homeDir + File.separator + "download";
    }

    public String getNoMediaFile() {
        return homeDir + File.separator + "download" + File.separator + ".nomedia";
    }

    public String getDownloadPath() {
        return homeDir + File.separator + "download";
    }

    public String getDownloadFolder() {
        return homeDir + File.separator + "download";
    }

    /**
     * Prefers the app's external cache directory; when that call returns null, as it does while
     * shared storage is unavailable, or throws, ".cache" under home is used.
     */
    public String getCacheDir() {
        File f = null;
        try {
            f = this.context.getExternalCacheDir();
        } catch (Exception ex) {
        }
        return f == null ? homeDir + File.separator + ".cache" : f.getAbsolutePath() + File.separator + ".cache";
    }

    /**
     * Same fallback rule as getCacheDir, with a "tb" subdirectory below ".cache".
     */
    public String getCacheTbDir() {
        File f = null;
        try {
            f = this.context.getExternalCacheDir();
        } catch (Exception ex) {
        }
        return f == null ? (homeDir + File.separator + ".cache" + File.separator + "tb") : (f
                .getAbsolutePath() + File.separator + ".cache" + File.separator + "tb");
    }

    public String getLogDir() {
        return homeDir + File.separator + ".log";
    }

    public String getStoreDir() {
        return homeDir + File.separator + "download";
    }

    public String getFileDir() {
        return homeDir + File.separator + "download";
    }

    public String getTaskDir() {
        return homeDir + File.separator + "download";
    }

    public String getSharedDir() {
        return homeDir + File.separator + "download";
    }

    public String getCardDir() {
        return homeDir + File.separator + "card";
    }

    public String getDownloadDirE() {
        return homeDir + File.separator + "download";
    }

    public String getThumbDir() {
        return homeDir + File.separator + "thumb";
    }

    /**
     * Each byte is masked to 0..255 so negative bytes are not sign-extended, and single digits are
     * padded: byte -1 gives "ff", byte 10 gives "0a". sep is appended after every byte, including
     * the last.
     */
    private static String bytesToHex(byte[] b, String sep) {
        StringBuilder buffer = new StringBuilder();
        int i;
        for (byte a : b) {
            i = a & 0xff;
            String s = Integer.toHexString(i);
            if (s.length() == 1) {
                buffer.append('0');
            }
            buffer.append(s);
            buffer.append(sep);
        }
        return buffer.toString();
    }

    /**
     * Returns base plus the 32 hex digits of the MD5 of s, encoded in the platform default
     * charset, so equal inputs always map to the same path; returns null if MD5 is unavailable.
     */
    public static String buildHashedPath(String s, String base) {
        String ret = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes());
            ret = base + File.separator + bytesToHex(md.digest(), "");
        } catch (NoSuchAlgorithmException e) {
        }
        return ret;
    }

    /**
     * True when home does not start with the primary external storage path, in which case the
     * state is not checked, or when that state is "mounted"; home "/storage/sdcard1/HCHome"
     * against "/storage/emulated/0" gives -1 and so true.
     */
    public boolean isStorageAvailable() {
        return ((this.homeDir.indexOf(Environment.getExternalStorageDirectory().toString()) != 0))
                || (Environment.getExternalStorageState().equals("mounted"));
    }

    /**
     * Returns null when storage is unavailable or StatFs rejects the path; the cache directory is
     * created first so StatFs queries an existing path.
     */
    public StatFs getStatFs() {
        StatFs fs = null;
        if (isStorageAvailable()) {
            File f = StorageFiles.fromPath(getCacheDir());
            if (!f.exists()) {
                f.mkdirs();
            }

            try {
                fs = new StatFs(getCacheDir());
            } catch (Exception ex) {
            }
        }
        return fs;
    }

    /**
     * Root and home change at once from the raw path so getters reflect it immediately;
     * MSG_SET_ROOT then resolves it against mounted volumes and may change both. A null path is
     * ignored.
     */
    public void setRootPath(String path) {
        if (path != null) {
            this.rootPath = path;
            this.homeDir = this.rootPath + this.homeSubPath;
            dispatcher.dispatchMessage(dispatcher.obtainMessage(MSG_SET_ROOT, path));
        }

    }

    private static final int MSG_INIT = 0;
    private static final int MSG_DESTROY = 1;
    private static final int MSG_SCAN_PATH = 2;
    private static final int MSG_SET_ROOT = 3;

    public void scanPath(String path) {
        dispatcher.dispatchMessage(dispatcher.obtainMessage(MSG_SCAN_PATH, path));
    }

    /**
     * Re-submits the current root so it is checked against the volumes mounted now; if that volume
     * is gone, resolveStorageRoot falls back and home moves with it.
     */
    private BroadcastReceiver storageChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            setRootPath(rootPath);
        }
    };

    private class StorageObserver extends FileObserver {
        public static final int VIDEO = 0;
        public static final int AUDIO = 1;
        public static final int IMAGE = 2;
        String watchPath;
        int mediaType;

        public StorageObserver(String path, int mediaType) {
            super(path);
            watchPath = path;
            this.mediaType = mediaType;

        }

        /**
         * Runs on FileObserver's own thread with path relative to watchPath; null paths and ".dm"
         * files are ignored.
         */
        @Override
        public void onEvent(int event, String path) {
            if (path == null) {
                return;
            }
            if (path.endsWith(".dm")) {
                return;
            }
            // Masking drops flag bits outside ALL_EVENTS, such as the directory flag, so the
            // switch sees only the event kind.
            int e = event & FileObserver.ALL_EVENTS;
            switch (e) {
                case FileObserver.MOVED_TO:
                case FileObserver.CREATE:
                    scanPath(watchPath + File.separator + path);
                    break;
                case FileObserver.DELETE:

                    // Relative names are made absolute so they match the full paths stored in the
                    // MediaStore DATA column.
                    if (!path.startsWith("/")) {
                        path = watchPath + File.separator + path;
                    }
                    // Removes the row whose DATA equals the deleted path from the table picked by
                    // mediaType.
                    if (mediaType == VIDEO) {
                        context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA
                                + "=?", new String[] {
                                path
                        });
                    } else if (mediaType == AUDIO) {
                        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA
                                + "=?", new String[] {
                                path
                        });
                    } else if (mediaType == IMAGE) {
                        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA
                                + "=?", new String[] {
                                path
                        });
                    }
                    break;
                default:
                    break;
            }

        }

        public void startWatching() {
            super.startWatching();
        }

        public void stopWatching() {
            super.stopWatching();
        }

    }

    // 通过反射设置 MediaScanner 客户端的 mNoMedia 标志
    private static void setMediaScanNoMedia(Context context, boolean noMedia) {
        // Any failure, including a missing class, constructor or field, is printed and ignored, so
        // the flag change is best effort.
        try {
            Class scannerClass = Class.forName("android.media.MediaScanner");
            Constructor constructor = scannerClass.getDeclaredConstructor(new Class[] { Context.class });
            Object scanner = constructor.newInstance(new Object[] { context });
            Field clientField = scannerClass.getDeclaredField("mClient");
            clientField.setAccessible(true);
            Object client = clientField.get(scanner);
            // mNoMedia is looked up on the client object's runtime class, not on a declared type.
            Field noMediaField = client.getClass().getDeclaredField("mNoMedia");
            noMediaField.setAccessible(true);
            noMediaField.setBoolean(client, noMedia);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
    }

}
