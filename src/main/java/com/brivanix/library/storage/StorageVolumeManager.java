/*
 * Lists the device's storage volumes by calling hidden platform methods through reflection. The
 * constructor resolves the needed Methods once; a class or method that cannot be found stays null,
 * and the invoke helpers turn a null method, a failed call or an unexpected result type into a
 * default value. getStorageVolumes builds StorageVolume records with a path-name USB guess, then
 * markUsbVolumes overwrites that guess from VolumeInfo disks matched by path prefix.
 */
package com.brivanix.library.storage;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageVolumeManager {

    /**
     * Every Method field here is null when the platform lacks it; only this one and
     * getVolumesMethod are null-checked before use, the rest go through invokeMethod.
     */
    Method getVolumeListMethod;

    Method getUuidMethod;
    Method getPathMethod;
    Method isPrimaryMethod;
    Method getDescriptionMethod;
    Method isRemovableMethod;

    /**
     * Used only by markUsbVolumes.
     */
    Method getVolumesMethod;
    Method getDiskMethod;
    Method getVolumePathMethod;

    StorageManager storageManager;
    Context context;

    /**
     * Finds public methods only, inherited ones included; a null class or a missing method gives
     * null rather than throwing.
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        Method method = null;
        if (clazz != null) {
            try {
                method = clazz.getMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
            }
        }
        return method;
    }

    /**
     * Same lowercase substring test as in StorageUtils; it seeds each volume's usb flag.
     */
    public static boolean isUsbPath(String path) {
        path = path.toLowerCase();
        return path.contains("usb") || path.contains("otg") || path.contains("udisk");
    }

    private static String invokeForString(Method method, Object receiver, String def,
                                          Object... args) {
        Object result = invokeMethod(method, receiver, args);
        // A non-String result is converted with toString; only a null result, as from a failed or
        // missing method, yields def.
        return result instanceof String ? (String) result
                : result != null ? result.toString() : def;
    }

    private static boolean invokeForBoolean(Method method, Object receiver) {
        Object result = invokeMethod(method, receiver);
        return result instanceof Boolean ? (Boolean) result : false;
    }

    private static Object invokeMethod(Method method, Object receiver, Object... args) {
        Object result = null;
        if (method != null) {
            try {
                // Any exception, including one thrown by the target method, is swallowed and
                // leaves null.
                result = method.invoke(receiver, args);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public StorageVolumeManager(Context context) {
        storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Class<?> classStorageVolume = null;
        try {
            // A missing class leaves this variable null, which findMethod turns into null Methods.
            classStorageVolume = Class.forName("android.os.storage.StorageVolume");
        } catch (ClassNotFoundException e) {
        }

        getVolumeListMethod = findMethod(StorageManager.class, "getVolumeList");

        getUuidMethod = findMethod(classStorageVolume, "getUuid");

        getPathMethod = findMethod(classStorageVolume, "getPath");

        isPrimaryMethod = findMethod(classStorageVolume, "isPrimary");

        getDescriptionMethod = findMethod(classStorageVolume, "getDescription", Context.class);

        isRemovableMethod = findMethod(classStorageVolume, "isRemovable");

        Class<?> classVolumeInfo = null;
        try {
            classVolumeInfo = Class.forName("android.os.storage.VolumeInfo");
        } catch (ClassNotFoundException e) {
        }
        getVolumesMethod = findMethod(StorageManager.class, "getVolumes");

        getDiskMethod = findMethod(classVolumeInfo, "getDisk");

        getVolumePathMethod = findMethod(classVolumeInfo, "getPath");
        this.context = context;
    }

    /**
     * The usb flag starts from the path-name test. markUsbVolumes may then replace it with the
     * disk's own USB flag.
     */
    public List<StorageVolume> getStorageVolumes() {
        List<StorageVolume> list = new ArrayList<>();
        try {
            if (getVolumeListMethod == null) {
                return markUsbVolumes(list);
            }
            // The result is walked with java.lang.reflect.Array because its element type is not
            // referenced at compile time.
            Object result = getVolumeListMethod.invoke(storageManager);
            if (result == null) {
                return markUsbVolumes(list);
            }
            int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                StorageVolume volume = new StorageVolume();
                volume.path = invokeForString(getPathMethod, storageVolumeElement, null);
                // Entries without a path are skipped, so every listed volume has a non-null path,
                // which findVolumeByPath relies on.
                if (volume.path == null)
                    continue;

                volume.volumeId = invokeForString(getUuidMethod, storageVolumeElement, null);
                volume.primary = invokeForBoolean(isPrimaryMethod, storageVolumeElement);
                volume.label = invokeForString(getDescriptionMethod, storageVolumeElement, null, context);
                volume.removable = invokeForBoolean(isRemovableMethod, storageVolumeElement);
                volume.usb = isUsbPath(volume.path);
                list.add(volume);
            }

        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }

        // An access or invocation failure stops the loop but keeps the volumes already collected.
        return markUsbVolumes(list);
    }

    /**
     * For each VolumeInfo whose path matches a listed volume and that has a disk, the usb flag is
     * overwritten with that disk's isUsb result.
     */
    private List<StorageVolume> markUsbVolumes(List<StorageVolume> list) {
        if (getVolumesMethod == null)
            return list;
        try {
            Object r = getVolumesMethod.invoke(storageManager);
            if (r == null) {
                return list;
            }
            // A non-List result fails this cast and is caught below, returning the list unchanged.
            List<Object> volumeInfos = (List<Object>) r;
            Method isUsbMethod = null;
            for (Object info : volumeInfos) {
                // A VolumeInfo with no path, or whose path prefixes no listed volume path, is
                // ignored.
                StorageVolume volume = findVolumeByPath(list, invokeForString(getVolumePathMethod, info, null));
                if (volume == null) {
                    continue;
                }
                Object disk = invokeMethod(getDiskMethod, info);
                if (disk == null) {
                    continue;
                }
                // isUsb is resolved from the first disk's class and reused; if it is absent, the
                // exception ends the loop and the remaining flags keep their path-based value.
                if (isUsbMethod == null) {
                    isUsbMethod = disk.getClass().getDeclaredMethod("isUsb");
                }
                volume.usb = invokeForBoolean(isUsbMethod, disk);
            }
        } catch (Exception e) {
        }

        return list;
    }

    private StorageVolume findVolumeByPath(List<StorageVolume> list, String path) {
        // Returns the first volume whose path starts with the given one, e.g. "/storage/emulated"
        // matches "/storage/emulated/0".
        if (path == null || list == null || list.size() < 1) {
            return null;
        }
        for (StorageVolume volume : list) {
            if (volume.path.startsWith(path)) {
                return volume;
            }
        }
        return null;
    }
}
