/*
 * Produces a per-device identifier string of the form uuid-random, with a suffix when the package
 * name ends in debug or staging. getDeviceId caches the string in a static field. initDeviceId
 * fills deviceUuid and deviceRandom from a private preferences file, otherwise from an encoded
 * JSON record in one of three files on external storage, otherwise by deriving a UUID from device
 * values and drawing a new six-digit number. Each time a value is recovered or created,
 * saveDeviceInfo writes the record to all three files, so the values can come back after the
 * preferences are cleared. readInfoFile skips a record whose stored seed differs from the caller's
 * seed.
 */
package com.brivanix.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.brivanix.library.log.Logger;
import com.brivanix.library.storage.FileStreams;
import com.brivanix.library.storage.StorageFiles;

public class DeviceIdentifier {

    /**
     * Full identifier string; null until the first getDeviceId call builds it.
     */
    private static String deviceIdCache = null;
    /**
     * Six-digit number paired with the UUID; 0 is read back from preferences when nothing is
     * stored, which marks the stored values as missing.
     */
    private static int deviceRandom;
    private static UUID deviceUuid;
    /**
     * 保存的文件路径
     */
    private static final String hiddenZFilePath = Environment.getExternalStorageDirectory()
            .toString() + "/.z";
    /**
     * Second copy of the encoded record; the three paths are tried in the order .z, Android/.i,
     * zapya/.cache/.i.
     */
    private static final String hiddenAndroidFilePath = Environment.getExternalStorageDirectory()
            .toString() + "/Android/.i";
    /**
     * Third copy, inside the directory that initDeviceId creates before any read or write.
     */
    private static final String cacheFilePath = Environment.getExternalStorageDirectory()
            .toString() + "/zapya/.cache/.i";

    /**
     * Rebuilds the string on every call while isSpamAction is true and otherwise returns the
     * cache. Example: uuid u with random 123456 gives u-123456; a package ending in debug gives
     * u-123456-02 and one ending in staging gives u-123456-03.
     */
    public static synchronized String getDeviceId(Context context, boolean isSpamAction) {
        if (deviceIdCache == null || isSpamAction) {
            if (deviceUuid == null || isSpamAction)
                initDeviceId(context, isSpamAction);

            deviceIdCache = deviceUuid.toString() + '-' + deviceRandom;

            // Overwrites the plain form built just above, so only one suffix is ever added.
            if (context.getPackageName().endsWith("debug")) {
                deviceIdCache = deviceUuid.toString() + '-' + deviceRandom + "-02";
            } else if (context.getPackageName().endsWith("staging")) {
                deviceIdCache = deviceUuid.toString() + '-' + deviceRandom + "-03";
            }

        }
        return deviceIdCache;
    }

    /**
     * Checked once without the lock and again inside it; getDeviceId is static synchronized, so it
     * already holds the same class monitor when it calls here.
     */
    private static void initDeviceId(final Context context, final boolean isSpamAction) {
        if (deviceUuid == null || isSpamAction) {
            synchronized (DeviceIdentifier.class) {
                if (deviceUuid == null || isSpamAction) {

                    // Makes sure the zapya/.cache directory exists so the third file can be
                    // written; any failure here is ignored and only that copy is lost.
                    try {
                        File file = StorageFiles.fromPath(Environment.getExternalStorageDirectory().toString() + "/zapya/.cache");
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                    } catch (Exception e) {
                        // 文件创建异常全词无视处理...
                    }

                    SharedPreferences shared = context.getSharedPreferences("device_id2.xml",
                            Context.MODE_PRIVATE);

                    // In spam mode the seed is the one first stored under device_info, not freshly
                    // computed, so records written earlier keep matching after device values
                    // change.
                    if (isSpamAction) {
                        String seed = shared.getString("device_info", "");
                        if (TextUtils.isEmpty(seed)) {
                            seed = getDeviceSeed(context);
                            SharedPreferences.Editor edit = shared.edit();
                            edit.putString("device_info", seed);
                            edit.commit();
                        }
                        boolean spam = false;
                        boolean changed = false;
                        // 依次读取保存的文件，读到后恢复uuid和random到配置中，并重写保存的文件
                        spam = readInfoFile(hiddenZFilePath, context, seed, true);
                        if (!spam) {
                            spam = readInfoFile(hiddenAndroidFilePath, context, seed, true);
                            changed = true;
                        }
                        if (!spam) {
                            spam = readInfoFile(cacheFilePath, context, seed, true);
                            changed = true;
                        }
                        if (spam && changed) {
                            saveDeviceInfo(seed);
                        }
                    }

                    // After the spam branch these keys hold whatever a successful file read just
                    // committed, so both paths end up here.
                    String id = shared.getString("device_id", null);
                    deviceRandom = shared.getInt("device_ran", 0);

                    // Both parts are needed; a stored UUID with random 0 counts as missing and
                    // goes on to the file and regeneration steps.
                    if (!TextUtils.isEmpty(id) && deviceRandom != 0) {
                        deviceUuid = UUID.fromString(id);
                    } else {
                        // 先尝试找隐藏文件
                        String seed = getDeviceSeed(context);
                        boolean found = readInfoFile(hiddenZFilePath, context, seed, true);
                        // Set whenever the first file gave no record; a hit in the second or third
                        // file then triggers another saveDeviceInfo.
                        boolean changefile = false;
                        if (!found) {
                            found = readInfoFile(hiddenAndroidFilePath, context, seed, true);
                            changefile = true;
                        }
                        if (!found) {
                            found = readInfoFile(cacheFilePath, context, seed, true);
                        }
                        if (found) {
                            if (changefile) {
                                saveDeviceInfo(seed);
                            }
                        } else {
                            // 重新生成
                            String android_id = Settings.Secure.getString(context.getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
                            try {
                                // An empty ANDROID_ID and one fixed value are both rejected here
                                // and fall through to the next source.
                                if (!TextUtils.isEmpty(android_id) && !"9774d56d682e549c".equals(android_id)) {
                                    deviceUuid = UUID.nameUUIDFromBytes(android_id.getBytes("utf8"));
                                } else {
                                    String redevice_id;
                                    try {
                                        redevice_id = DeviceInfoHelper.getSeed(context);
                                    } catch (Exception ex) {
                                        redevice_id = null;
                                    }

                                    // The helper's seed is used unless it is null, throws, or
                                    // starts with KY; after that generateFallbackUuid is the last
                                    // resort.
                                    if (redevice_id != null && !redevice_id.startsWith("KY")) {
                                        deviceUuid = UUID.nameUUIDFromBytes(redevice_id.getBytes("utf8"));
                                    } else {
                                        deviceUuid = generateFallbackUuid(context);
                                    }
                                }
                            } catch (UnsupportedEncodingException e) {
                                if (!TextUtils.isEmpty(android_id) && !"9774d56d682e549c".equals(android_id)) {
                                    deviceUuid = UUID.nameUUIDFromBytes(android_id.getBytes());
                                } else {
                                    String redevice_id = null;
                                    try {
                                        redevice_id = DeviceInfoHelper.getSeed(context);
                                    } catch (Exception ex) {
                                    }
                                    if (redevice_id != null && !redevice_id.startsWith("KY")) {
                                        deviceUuid = UUID.nameUUIDFromBytes(redevice_id.getBytes());
                                    } else {
                                        deviceUuid = generateFallbackUuid(context);
                                    }
                                }
                            }

                            // The range is 100000 to 999998: nextInt(899999) gives 0 to 899998,
                            // and 100000 is added. Readers reject anything below 100000.
                            Random random = new Random(System.currentTimeMillis());
                            deviceRandom = random.nextInt(899999) + 100000;
                            // commit writes synchronously, so the preferences are stored before
                            // the files are written.
                            SharedPreferences.Editor editor = shared.edit();
                            editor.putInt("device_ran", deviceRandom);
                            editor.putString("device_id", deviceUuid.toString());
                            editor.commit();

                            saveDeviceInfo(seed);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds JSON with u for the UUID, nd for the seed, and both r and p for the random, then
     * encodes it with DataCodec. The result goes to each of the three paths, and a failure on one
     * path does not stop the others.
     */
    private static void saveDeviceInfo(String seed) {
        JSONObject o = new JSONObject();
        try {
            o.put("u", deviceUuid.toString());
            o.put("nd", seed);
            o.put("r", deviceRandom);
            o.put("p", deviceRandom);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = o.toString();
        String en = DataCodec.encode(s);
        boolean v = false;
        if (writeInfoFile(hiddenZFilePath, en)) {
            v = true;
        }
        if (writeInfoFile(hiddenAndroidFilePath, en)) {
            v = true;
        }
        if (writeInfoFile(cacheFilePath, en)) {
            v = true;
        }
    }

    /**
     * Returns true only when the write call finished. The stream is flushed and closed in finally
     * even after an error, and the text is written with the platform default charset.
     */
    private static boolean writeInfoFile(String filePath, String data) {
        boolean result = false;
        if (filePath != null) {
            OutputStream os = null;
            try {
                os = FileStreams.openForWrite(StorageFiles.fromPath(filePath));
                os.write(data.getBytes());
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            } finally {
                if (os != null) {
                    try {
                        os.flush();
                        os.close();
                    } catch (IOException ee) {
                        ee.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true only when force is set and a record with a matching or empty nd and a random of
     * at least 100000 was loaded. In that case it commits the values to preferences and rewrites
     * all three files. A missing file, parse error or malformed u value returns false, and
     * exceptions are logged.
     */
    private static boolean readInfoFile(String filePath, Context context, String seed, boolean force) {
        boolean result = false;
        if (filePath != null) {
            FileInputStream fis = null;
            try {
                File file = StorageFiles.fromPath(filePath);
                if (file.exists()) {
                    byte[] buffer = new byte[(int) file.length()];
                    fis = new FileInputStream(file);
                    fis.read(buffer);
                    String json = new String(buffer);
                    if (!TextUtils.isEmpty(json)) {
                        json = DataCodec.decode(json);
                        JSONObject o = new JSONObject(json);

                        String nd = o.optString("nd");
                        // A seed mismatch is only logged; result stays false and the static fields
                        // are left as they were.
                        if (!TextUtils.isEmpty(nd) && !seed.equals(nd)) {
                            Logger.logVerbose("DeviceId", "device info changed, sdcard maybe moved to other phone");
                        } else {
                            // The static fields are assigned before the range check, so a rejected
                            // record still leaves its values in deviceUuid and deviceRandom until
                            // the caller overwrites them.
                            deviceUuid = UUID.fromString(o.optString("u"));
                            deviceRandom = o.optInt("r");
                            if (deviceRandom < 100000) {
                                return result;
                            }
                            if (deviceUuid != null && force) {
                                SharedPreferences shared = context.getSharedPreferences("device_id2.xml",
                                        Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = shared.edit();
                                edit.putInt("device_ran", deviceRandom);
                                edit.putString("device_id", deviceUuid.toString());
                                edit.commit();
                                saveDeviceInfo(seed);
                                result = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logWarn("DeviceId", "read:" + filePath);
                result = false;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ee) {
                        ee.printStackTrace();
                    }
                }
            }

        }
        return result;

    }

    /**
     * Concatenates brand, manufacturer, model, serial (empty below Gingerbread) and ANDROID_ID,
     * then appends widthPixels plus density as one numeric sum. Example: width 1080 and density
     * 3.0 append 1083.0.
     */
    private static String getDeviceSeed(Context context) {
        String serial = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            serial = Build.SERIAL;
        }
        String identify = Build.BRAND + Build.MANUFACTURER + Build.MODEL + serial
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        DisplayMetrics metrics = new DisplayMetrics();
        metrics = context.getResources().getDisplayMetrics();
        return identify + (metrics.widthPixels + metrics.density);

    }

    /**
     * Joins many Build fields, the ANDROID_ID and the display width, height and density, separated
     * by a tab when debug is true and by nothing otherwise. Debug also adds the locale country and
     * language, the network operator, the phone type and the release version.
     */
    public static String getDeviceInfo(boolean debug, Context context) {
        String padding = null;
        if (debug) {
            padding = "\t";
        } else {
            padding = "";
        }
        String serial = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            serial = Build.SERIAL;

        }
        String identify = Build.BOARD + padding + Build.BRAND + padding + Build.CPU_ABI + padding
                + Build.DEVICE + padding + Build.DISPLAY + padding + Build.FINGERPRINT + padding
                + Build.HOST + padding + Build.ID + padding + Build.MANUFACTURER + padding + Build.MODEL
                + padding + Build.PRODUCT + padding + Build.TAGS + padding + Build.TYPE + padding
                + Build.USER + padding + serial + padding + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        DisplayMetrics metrics = new DisplayMetrics();
        metrics = context.getResources().getDisplayMetrics();
        identify += padding + metrics.widthPixels + padding + metrics.heightPixels + padding
                + metrics.density;

        if (debug) {
            Locale localeL = context.getResources().getConfiguration().locale;
            identify += padding + localeL.getCountry() + padding + localeL.getLanguage();

            // The telephony service is only queried in debug mode.
            TelephonyManager telephonyManager = (TelephonyManager) (context
                    .getSystemService(Context.TELEPHONY_SERVICE));
            identify += padding + telephonyManager.getNetworkOperator() + padding
                    + telephonyManager.getPhoneType();
            identify += padding + "Android " + Build.VERSION.RELEASE;
        }
        return identify;
    }

    /**
     * Hashes getDeviceInfo(false) together with the telephony device id, the ANDROID_ID and the
     * helper's extra seed. Only when those three ids are all empty does it return a random UUID,
     * which cannot be derived again on a later run. A failing device id lookup leaves it as an
     * empty string.
     */
    private static UUID generateFallbackUuid(Context context) {
        String devInfo = getDeviceInfo(false, context);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = "";
        try {
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String extraId = DeviceInfoHelper.getExtraSeed();
        if (TextUtils.isEmpty(deviceId) && TextUtils.isEmpty(androidId) && TextUtils.isEmpty(extraId)) {
            return UUID.randomUUID();
        }
        return UUID.nameUUIDFromBytes(
                (devInfo.toString() + deviceId + androidId + extraId).getBytes());
    }
}
