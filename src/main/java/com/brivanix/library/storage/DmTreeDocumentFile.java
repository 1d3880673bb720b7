/*
 * Routes the write-side file operations (creating directories and files, deleting, renaming and
 * checking writability) through Storage Access Framework document URIs on one storage volume.
 * Existence checks and listing still use the inherited plain File behaviour. Each instance keeps
 * its path and volume and computes its document URI once in the constructor through uriForPath.
 * That method maps the part of the path after the volume root onto a tree document id. Parents and
 * children are built with the same volume, so a traversal stays SAF-backed, and SecurityException
 * from the provider is reported as false.
 */
package com.brivanix.library.storage;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import com.brivanix.library.context.AppContext;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DmTreeDocumentFile extends File {
    private StorageVolume volume;
    /**
     * Computed once from path and volume; it is null when volume is null, because uriForPath
     * returns null then.
     */
    private Uri documentUri;
    private String path;

    public DmTreeDocumentFile(String path, StorageVolume volume) {
        super(path);
        this.path = path;
        this.volume = volume;
        this.documentUri = uriForPath(volume, this.path);
    }

    @Override
    public String getParent() {
        // Example: "/storage/ABCD/dir/a.txt" gives "/storage/ABCD/dir", "/a" gives "/", and "/"
        // gives null. A relative name with no separator, such as "abc", also gives "/".
        int index = path.lastIndexOf(separatorChar);
        if (index < 1) {
            // Selects the file system root or null if no parent.
            return path.length() > 1 ? separator : null;
        }
        return path.substring(0, index);
    }

    @Override
    public File getParentFile() {
        String p = getParent();
        // The parent shares this volume, so it keeps using SAF operations.
        return p == null ? null : new DmTreeDocumentFile(p, volume);
    }


    @Override
    public boolean mkdirs() {
        // An existing path only reports whether it is a directory. Otherwise every missing level
        // from the volume root down is created, so mkdir below also creates missing parents.
        if (exists()) {
            return isDirectory();
        }
        try {
            return createDirectoriesSaf(path);
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public boolean mkdir() {
        if (exists()) {
            return isDirectory();
        }
        try {
            return createDirectoriesSaf(path);
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public boolean createNewFile() throws IOException {
        // Matches the File contract: an existing file yields false rather than an error.
        if (exists()) {
            return false;
        }
        try {
            return createFileSaf();
        } catch (SecurityException e) {
            return false;
        }
    }


    @Override
    public boolean delete() {
        try {
            return DocumentOps.delete(AppContext.getContext(), this.documentUri);
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public boolean canWrite() {
        try {
            return DocumentOps.canWrite(AppContext.getContext(), this.documentUri);
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public boolean renameTo(File newPath) {
        try {
            // Only the last name of newPath is used, so the document is renamed inside its current
            // parent. Success means the helper returned a non-null URI.
            return DocumentsContractHelper.renameDocument(AppContext.getContext(), this.documentUri, newPath.getName()) != null;
        } catch (SecurityException e) {
            return false;
        }
    }


    @Override
    public File[] listFiles() {
        // Names come from the plain file system listing; null (not a directory or unreadable) is
        // passed through unchanged.
        String[] ss = super.list();
        if (ss == null) {
            return null;
        }
        int count = ss.length;
        File[] results = new File[count];
        for (int i = 0; i < count; i++) {
            results[i] = new DmTreeDocumentFile(path + separator + ss[i], volume);
        }
        return results;
    }

    @Override
    public File[] listFiles(FilenameFilter filter) {
        // A null filter accepts every name; the filter sees this directory and the bare child
        // name.
        String[] ss = list();
        if (ss == null) {
            return null;
        }
        List<File> files = new ArrayList<File>();
        for (String s : ss) {
            if (filter == null || filter.accept(this, s)) {
                files.add(new DmTreeDocumentFile(path + separator + s, volume));
            }
        }
        return files.toArray(new File[files.size()]);
    }

    @Override
    public File[] listFiles(FileFilter filter) {
        String[] ss = list();
        if (ss == null) {
            return null;
        }
        List<File> files = new ArrayList<File>();
        for (String s : ss) {
            // The child is wrapped before filtering, so the FileFilter receives the SAF-backed
            // instance.
            File f = new DmTreeDocumentFile(path + separator + s, volume);
            if (filter == null || filter.accept(f)) {
                files.add(f);
            }
        }
        return files.toArray(new File[files.size()]);
    }

    private boolean createDirectoriesSaf(String path) {
        String root = volume.path;
        // Requires path to start with the volume root followed by a separator. Example: root
        // "/storage/ABCD" and path "/storage/ABCD/a/b" give sub "a/b" and parts ["a","b"].
        String sub = path.length() > volume.path.length() ? path.substring(volume.path.length() + 1) : "";
        String[] parts = sub .split("\\/");
        String lastDir = root;
        for (int i = 0; i < parts.length; i++) {
            File f = new File(lastDir, parts[i]);
            if (!f.exists()) {
                // The missing level is created through the document URI of its already existing
                // parent. The first null result stops the walk and returns false.
                Uri u = uriForPath(volume, lastDir);
                Uri result = DocumentsContractHelper.createDirectory(AppContext.getContext(), u, parts[i]);
                if (result == null) {
                    return false;
                }
            }
            // Advances to "/storage/ABCD/a" so the next part is created under it.
            lastDir += File.separator + parts[i];
        }
        return true;
    }

    private boolean createFileSaf() {
        String p = getParent();
        // A parent shorter than the volume root would lie outside the volume, so nothing is
        // created.
        if (p == null || p.length() < volume.path.length()) {
            return false;
        }
        Uri u = uriForPath(volume, p);
        return DocumentsContractHelper.createDocument(AppContext.getContext(), u, "binary", getName()) != null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Uri uriForFile(StorageVolume volume, File f) {
        String filePath = null;
        try {
            // The canonical path resolves symlinks so the prefix matches the volume root; the
            // absolute path is the fallback when that fails.
            filePath = f.getCanonicalPath();
        } catch (IOException e) {
        }
        if (filePath == null) {
            filePath = f.getAbsolutePath();
        }
        return volume == null ? null : uriForPath(volume, filePath);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Uri uriForPath(StorageVolume volume, String path) {
        if (volume == null || path == null) {
            return null;
        }
        String rootPath = volume.path;
        // Example: root "/storage/ABCD" and path "/storage/ABCD/Music/x.mp3" give subPath
        // "Music/x.mp3" and document id "ABCD:Music/x.mp3". The root itself maps to "ABCD:". "%3A"
        // is the URL-encoded colon in the tree id.
        String subPath = path.length() > rootPath.length() ? path.substring(rootPath.length() + 1) : "";
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/" + volume.volumeId + "%3A");
        return DocumentsContract.buildDocumentUriUsingTree(uri, volume.volumeId + ":" + subPath);
    }
}
