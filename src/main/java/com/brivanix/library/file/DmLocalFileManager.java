/*
 * Turns local images, videos and folder contents into FileItem lists for display. In
 * loadLocalFiles, a folder category lists the folder named by its title. An image or video
 * category first asks MediaStore through queryMedia, and only when that yields null walks the
 * storage roots with scanMedia and scan. Media items are then sorted newest first and grouped by
 * day or by folder. The groups are handed in order to a GallerySorter or VideoSorter, whose
 * regroup lays out the rows.
 */
package com.brivanix.library.file;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.brivanix.library.file.observer.CategoryWatcher;
import com.brivanix.library.file.observer.MediaCategoryWatcher;
import com.brivanix.library.file.observer.VideoCategoryWatcher;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.storage.StorageManager2;
import com.brivanix.library.storage.StorageVolume;
import com.brivanix.library.util.MediaTypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads local images and videos (from MediaStore, or by scanning the storage when there is no
 * media provider) and folder contents as FileItems, grouped for display.
 */
public class DmLocalFileManager {

    /**
     * Result of loadLocalFiles; files and items are one shared list, and sorter stays null for
     * folder results.
     */
    public static class LocalFileResult {
        public ArrayList<FileItem> files;
        public ArrayList<FileItem> items;
        public FileCategorySorter sorter;
        public List<Object> extras = new ArrayList<Object>();
    }

    /**
     * A URI with no scheme or the file scheme gives its path directly; any other URI is queried
     * for the DATA column of its first row. A null URI, a null or empty cursor, or any query
     * exception gives null, and the cursor is closed on every path.
     */
    public static String getFilePath(ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        Cursor c = null;
        try {
            c = resolver.query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Null when the file does not exist. In a folder category the item is typed by its file: a
     * directory, an image, a video or another file.
     */
    public static FileItem getFileItem(File file, DmFileCategory category) {
        if (file == null || !file.exists()) {
            return null;
        }
        FileItem item = new FileItem(category);
        String name = file.getName();
        item.path = file.getAbsolutePath();
        item.displayName = name;
        item.title = name;
        int dot = name.lastIndexOf('.');
        // The extension keeps its dot: "a.tar.gz" gives ".gz", "README" gives "", and ".nomedia"
        // gives ".nomedia" while also being marked not visible.
        item.extension = dot < 0 ? "" : name.substring(dot);
        item.folderName = file.getParentFile() == null ? null : file.getParentFile().getName();
        item.size = file.length();
        item.modifiedTime = file.lastModified();
        // java.io.File offers only the last-modified time, so createdTime copies it.
        item.createdTime = item.modifiedTime;
        item.visible = !name.startsWith(".");
        if (category.primaryType == DmFileCategory.TYPE_FOLDER) {
            // A directory maps to 0 and stays TYPE_FOLDER with secondaryType 0, and image or video
            // files take those types with secondaryType 0. Any other file, audio included, becomes
            // TYPE_FOLDER with secondaryType 1.
            int type = file.isDirectory() ? 0 : MediaTypeUtils.getTypeByPath(name);
            item.primaryType = type == MediaTypeUtils.TYPE_IMAGE ? DmFileCategory.TYPE_IMAGE
                    : type == MediaTypeUtils.TYPE_VIDEO ? DmFileCategory.TYPE_VIDEO : DmFileCategory.TYPE_FOLDER;
            item.secondaryType = file.isDirectory() || item.primaryType != DmFileCategory.TYPE_FOLDER ? 0 : 1;
        }
        return item;
    }

    /** The visible files of a folder, by name. */
    public static List<FileItem> listFolder(String dir) {
        List<FileItem> list = new ArrayList<FileItem>();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            // listFiles gives null when dir cannot be listed, which leaves the list empty; sorting
            // File objects orders them by path name, and subdirectories are left out.
            Arrays.sort(files);
            for (File f : files) {
                if (f.isFile() && !f.getName().startsWith(".")) {
                    list.add(getFileItem(f, new DmFileCategory(DmFileCategory.TYPE_FOLDER, 0)));
                }
            }
        }
        return list;
    }

    public static LocalFileResult loadCategory(Context context, DmFileCategory category) {
        return loadLocalFiles(context, category);
    }

    /**
     * Images and videos come newest first, grouped by day; images are grouped by folder instead
     * when the resource image mode is not 0. A folder category (title = path) lists that folder.
     */
    public static LocalFileResult loadLocalFiles(Context context, DmFileCategory category) {
        LocalFileResult result = new LocalFileResult();
        result.items = new ArrayList<FileItem>();
        result.files = result.items;
        // A null title gives an empty list and a null sorter.
        if (!category.isMediaCategory()) {
            if (category.title != null) {
                result.items.addAll(listFolder(category.title));
            }
            return result;
        }
        List<FileItem> all = queryMedia(context, category);
        // Only a null from queryMedia starts the file walk; an empty query result is kept as it
        // is.
        if (all == null) {
            all = scanMedia(category);
        }
        Collections.sort(all, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem a, FileItem b) {
                return a.modifiedTime < b.modifiedTime ? 1 : a.modifiedTime > b.modifiedTime ? -1 : 0;
            }
        });
        boolean byFolder = category.isImage() && AppSettings.getInstance().getResourceImageMode() != 0;
        // LinkedHashMap keeps keys in first-seen order, so groups come out newest first, and each
        // group's first item is its newest file, which becomes coverItem.
        Map<String, List<FileItem>> grouped = new LinkedHashMap<String, List<FileItem>>();
        for (FileItem item : all) {
            // A day key is the local midnight in milliseconds as text, so files at 09:05 and 14:30
            // on one day share a key; a folder key is the parent directory path.
            String key = byFolder ? new File(item.path).getParent() : String.valueOf(dayStart(item.modifiedTime));
            List<FileItem> list = grouped.get(key);
            if (list == null) {
                list = new ArrayList<FileItem>();
                grouped.put(key, list);
            }
            list.add(item);
        }
        result.sorter = category.isImage() ? new GallerySorter() : new VideoSorter();
        for (Map.Entry<String, List<FileItem>> e : grouped.entrySet()) {
            FileGroup g = new FileGroup();
            g.coverItem = e.getValue().get(0);
            g.count = e.getValue().size();
            g.path = byFolder ? e.getKey() : "";
            g.name = byFolder ? g.coverItem.folderName : e.getKey();
            g.title = g.name;
            result.sorter.addGroup(g);
            // Items are appended group by group, so each group's files sit together in items in
            // group order; with folder grouping this departs from pure time order.
            result.items.addAll(e.getValue());
        }
        // regroup has to come after the last addGroup so that the row layout covers every group.
        result.sorter.regroup();
        return result;
    }

    /**
     * Any category that is not video, folders included, gets a MediaCategoryWatcher.
     */
    public static CategoryWatcher<DmFileCategory> createCategoryWatcher(Context context, DmFileCategory category) {
        return category.isVideo() ? new VideoCategoryWatcher(context, category)
                : new MediaCategoryWatcher(context, category);
    }

    /**
     * Truncates to 00:00:00.000 of the same day in the default time zone.
     */
    private static long dayStart(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Null when there is no media provider. */
    private static List<FileItem> queryMedia(Context context, DmFileCategory category) {
        boolean video = category.isVideo();
        Uri uri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selection = null;
        String[] args = null;
        // Camera rows are limited to bucket_id values hashed from each storage root joined with
        // each camera directory, with one bound ? per hash. For example, two roots and three
        // directories give six args and "bucket_id IN (?,?,?,?,?,?)".
        if (category.isCamera()) {
            List<String> hashes = new ArrayList<String>();
            for (String root : storageRoots()) {
                for (String dir : CameraPathHashes.DIRECTORIES) {
                    hashes.add(CameraPathHashes.hashPath(root + "/" + dir));
                }
            }
            args = hashes.toArray(new String[hashes.size()]);
            StringBuilder sb = new StringBuilder("bucket_id IN (?");
            for (int i = 1; i < args.length; i++) {
                sb.append(",?");
            }
            selection = sb.append(')').toString();
        }
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.MIME_TYPE, "bucket_display_name", "duration"};
        // Images drop the last column, duration, so columns 0 to 6 are common and column 7 is read
        // only for video.
        if (!video) {
            projection = Arrays.copyOf(projection, 7);
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, projection, selection, args, null);
            if (c == null) {
                return null;
            }
            List<FileItem> list = new ArrayList<FileItem>();
            while (c.moveToNext()) {
                FileItem item = new FileItem(category);
                // artist carries the MediaStore row id as text.
                item.artist = String.valueOf(c.getLong(0));
                item.path = c.getString(1);
                item.displayName = c.getString(2);
                item.title = item.displayName;
                item.size = c.getLong(3);
                // DATE_MODIFIED is in seconds; times 1000 matches the milliseconds of
                // File.lastModified in the scan path.
                item.modifiedTime = c.getLong(4) * 1000;
                item.createdTime = item.modifiedTime;
                item.mimeType = c.getString(5);
                item.folderName = c.getString(6);
                if (video) {
                    item.durationMillis = c.getLong(7);
                }
                item.visible = true;
                list.add(item);
            }
            return list;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** The usable storage volumes, or the primary external storage while none is known. */
    private static List<String> storageRoots() {
        List<String> roots = new ArrayList<String>();
        for (StorageVolume v : StorageManager2.getInstance().getUsableVolumes()) {
            roots.add(v.path);
        }
        if (roots.isEmpty()) {
            roots.add(Environment.getExternalStorageDirectory().getPath());
        }
        return roots;
    }

    /** Walks the camera folders, or the storage roots, for files of the category's media type. */
    private static List<FileItem> scanMedia(DmFileCategory category) {
        List<FileItem> list = new ArrayList<FileItem>();
        int type = category.isVideo() ? MediaTypeUtils.TYPE_VIDEO : MediaTypeUtils.TYPE_IMAGE;
        for (String root : storageRoots()) {
            if (category.isCamera()) {
                for (String dir : CameraPathHashes.DIRECTORIES) {
                    scan(new File(root, dir), category, type, 0, list);
                }
            } else {
                scan(new File(root), category, type, 0, list);
            }
        }
        return list;
    }

    private static void scan(File dir, DmFileCategory category, int type, int depth, List<FileItem> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Dot-named entries are skipped, and because hidden directories are skipped too, their
            // contents are never walked.
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                // The start directory is depth 0, and a directory at depth 4 is listed but not
                // entered. From a root, root/DCIM/a/b/c/x.jpg is found, but
                // root/DCIM/a/b/c/d/y.jpg is not.
                if (depth < 4) {
                    scan(f, category, type, depth + 1, out);
                }
            } else if (MediaTypeUtils.getTypeByPath(f.getName()) == type) {
                out.add(getFileItem(f, category));
            }
        }
    }
}
