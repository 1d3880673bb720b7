/*
 * Discovers volumes when the platform lister yields none. The primary external storage comes
 * first, followed by candidates from the mount command output, the SECONDARY_STORAGE environment
 * variable and a vold fstab file. Each candidate passes through addVolumeIfUsable, which requires
 * nonzero blocks and an existing, readable, writable directory. It also rejects an exact duplicate
 * path, and a marker-file test rejects storage already listed under another path. Every failure
 * during scanning is swallowed, so a source that cannot be read simply adds nothing.
 */
package com.brivanix.library.storage;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class StorageVolumes {

    // Runtime.exec("mount") or Runtime.exec("df")
    private static void scanMountCommand(boolean df, List<StorageVolume> volumes) {
        Process process = null;
        try {
            String command = df ? "df" : "mount";
            // In mount output the mount point is the second field, and in df output it is the
            // first. For mount, lines with fewer than two fields are skipped.
            int pathColumn = df ? 0 : 1;
            int skip = df ? 0 : 1;
            process = Runtime.getRuntime().exec(command);
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            while ((line = br.readLine()) != null) {
                // Splitting on single spaces can leave empty fields; an empty selected field is
                // skipped by the length check.
                String[] ss = line.trim().split(" ");
                String str = (ss.length > skip ? ss[pathColumn] : null);
                if (str != null && str.length() > 0) {
                    str = str.trim();
                    // Example: "dev /mnt/sdcard vfat rw" yields "/mnt/sdcard/". The slash means a
                    // plain string match with the primary root can miss, and the marker test then
                    // catches the alias.
                    if ('/' != str.charAt(str.length() - 1)) {
                        str = str + "/";
                    }
                    StorageVolume volume = new StorageVolume();
                    volume.path = str;
                    volume.removable = true;
                    volume.usb = StorageUtils.isUsbPath(str);

                    addVolumeIfUsable(volume, volumes);
                }
            }
        } catch (Exception e) {
        } finally {
            // The stream is closed and the process destroyed even when reading failed partway.
            if (process != null) {
                try {
                    process.getInputStream().close();
                } catch (IOException e) {
                }
                process.destroy();
            }
        }
    }

    private static void addSecondaryStorage(List<StorageVolume> volumes){
        final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        if (TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            return;
        }
        // Splits on the platform path separator, one candidate per entry.
        final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
        for (String str : rawSecondaryStorages) {
            StorageVolume volume = new StorageVolume();
            volume.path = str;
            volume.removable = true;
            volume.usb = StorageUtils.isUsbPath(str);
            addVolumeIfUsable(volume, volumes);
        }
    }


    private static void scanVoldFstab(List<StorageVolume> volumes) {

        File fstab = new File("/system/etc/internal_sd.fstab");
        File systemVoldFstab = new File("/system/etc/vold.fstab");
        File etcVoldFstab = new File("/etc/vold.fstab");

        // Preference order: internal_sd.fstab, then /system/etc/vold.fstab, then /etc/vold.fstab.
        // The empty branch keeps the first file.
        if (fstab.exists()) {
        } else if (systemVoldFstab.exists()) {
            fstab = systemVoldFstab;
        } else if (etcVoldFstab.exists()) {
            fstab = etcVoldFstab;
        }

        StringBuilder sb = new StringBuilder();
        // When none of the files exists, no volumes are added.
        if (fstab.exists()) {
            DataInputStream instream = null;
            FileInputStream fs = null;
            BufferedReader br = null;
            try {

                fs = new FileInputStream(fstab.toString());
                instream = new DataInputStream(fs);
                br = new BufferedReader(new InputStreamReader(instream));
                String readLine = null;
                while (null != (readLine = br.readLine())) {
                    sb.append(readLine + "\n");
                }
            } catch (Exception e) {

            } finally {
                try {
                    if (instream != null) {
                        instream.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (fs != null) {
                        fs.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                }

            }
            String[] lines = sb.toString().split("\n");
            for (String line : lines) {
                if (line == null) {
                    continue;
                }
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;
                }
                if (line.contains("dev_mount")) {
                    String[] temp = line.split("\\s");

                    if (temp.length > 2) {
                        // Example: "dev_mount sdcard /mnt/sdcard:ro auto" gives field three,
                        // "/mnt/sdcard:ro", and the text from the colon on is cut, leaving
                        // "/mnt/sdcard".
                        String str = temp[2];
                        if (str != null) {
                            int index = str.indexOf(':');
                            if (index != -1) {
                                str = str.substring(0, index);
                            }
                            StorageVolume volume = new StorageVolume();
                            volume.path = str;
                            volume.removable = true;
                            volume.usb = StorageUtils.isUsbPath(str);
                            addVolumeIfUsable(volume, volumes);
                        }
                    }
                }
            }

        }
    }


    public static List<StorageVolume> listVolumes() {
        List<StorageVolume> volumes = new ArrayList<StorageVolume>();

        StorageVolume v = new StorageVolume();
        // The primary entry is added without the usability checks, so it is always first.
        File f = Environment.getExternalStorageDirectory();
        String root = null;
        try {
            root = f.getCanonicalPath();
        } catch (IOException e) {
            root = f.getAbsolutePath();
        }
        v.path = root;
        v.primary = true;
        v.removable = Environment.isExternalStorageRemovable();
        volumes.add(v);

        scanMountCommand(false, volumes);
        addSecondaryStorage(volumes);
        scanVoldFstab(volumes);

        return volumes;

    }

    private static void addVolumeIfUsable(StorageVolume candidate, List<StorageVolume> volumes) {
        // Zero blocks means empty or unavailable storage.
        long blockCount = StorageUtils.getBlockCount(candidate.path);
        if (blockCount == 0) {
            return;
        }

        File f = new File(candidate.path);
        if (!f.exists() || !f.isDirectory()) {
            return;
        }
        if (!f.canRead() || !f.canWrite()) {
            return;
        }

        // Exact string comparison; differently spelled paths to the same place pass here and are
        // caught by the marker test.
        for (StorageVolume v : volumes) {
            if (TextUtils.equals(v.path, candidate.path)) {
                return;
            }
        }

        // A temporary marker file reveals whether this path is the same storage as a known volume.
        final String TEST = ".zt_" + System.currentTimeMillis() + "_zt";

        File sdTest = new File(candidate.path, TEST);
        if (!sdTest.exists()) {
            try {
                sdTest.createNewFile();
            } catch (IOException e) {
            }
            // Failing to create the marker rejects the candidate, so this also acts as a write
            // probe.
            if (!sdTest.exists()) {
                return;
            }
        }

        boolean duplicate = false;
        // If the marker is visible under a volume already listed, the candidate is the same
        // storage reached through another path.
        for (StorageVolume v : volumes) {
            File t = new File(v.path, TEST);
            if (t.exists()) {
                duplicate = true;
                break;
            }
        }
        // The marker is removed before the decision so no file is left behind either way.
        sdTest.delete();

        if (duplicate) {
            return;
        }
        volumes.add(candidate);
    }

}
