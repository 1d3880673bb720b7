/*
 * Computes lowercase MD5 hex digests of strings and files. fileMd5Cached puts two caches in front
 * of computeFileMd5: an in-memory map keyed by path, modification time and size, and a private
 * preferences file keyed by path that holds a JSON record of digest, time and size. A stored
 * digest is reused only while the file's time and size still match, so a changed file is read
 * again.
 */
package com.brivanix.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.brivanix.library.context.AppContext;

public class Md5Util {
    private static final char[] hexChars = new char[]{'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Writes each byte as two hex characters, high nibble first; the masks keep negative bytes in
     * range, so 0x3C becomes 3c and -1 becomes ff.
     */
    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(hexChars[(x & 0xf0) >>> 4]);
            sb.append(hexChars[x & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Hashes the UTF-8 bytes of the string. A missing MD5 algorithm is rethrown unchecked; an
     * encoding failure returns an empty string.
     */
    public static String md5(String str) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(str.getBytes("utf-8"));
            return toHex(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return "";
    }

    /**
     * Opened on the first cache miss through AppContext, which must have a context by then.
     */
    static private SharedPreferences prefs = null;
    /**
     * Key format is absolutePath_lastModified_length, for example /a/b_5_42. A new time or size
     * gives a new key, and entries are only added here, never removed.
     */
    static public HashMap<String, String> md5Cache = new HashMap<>();

    /**
     * Returns null for a null path, a missing path, a directory, or a failed read.
     */
    static public String fileMd5Cached(String filepath) {
        String md5value = null;
        if (filepath != null) {
            File file = new File(filepath);

            if (file.exists() && file.isFile()) {
                long lastModified = file.lastModified();
                String cacheKey = file.getAbsolutePath() + "_" + lastModified + "_" + file.length();

                if (md5Cache.containsKey(cacheKey)) {
                    md5value = md5Cache.get(cacheKey);
                } else {
                    if (prefs == null)
                        prefs = AppContext.getContext().getSharedPreferences("md5pref", Context.MODE_PRIVATE);

                    String cachedMd5 = prefs.getString(file.getAbsolutePath(), null);
                    if (!TextUtils.isEmpty(cachedMd5)) {
                        try {
                            JSONObject obj = new JSONObject(cachedMd5);
                            md5value = obj.getString("m");
                            long lastTime = obj.getLong("l");
                            long size = obj.getLong("s");
                            // The stored record counts only if both time and size match. Otherwise
                            // md5value is recomputed below, replacing the digest taken from the
                            // record.
                            if (lastModified == lastTime && size == file.length()) {
                                md5Cache.put(cacheKey, md5value);
                                return md5value;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    long start = System.currentTimeMillis();
                    // A limit of -1 hashes the whole file.
                    md5value = computeFileMd5(filepath, -1l);
                    long end = System.currentTimeMillis();
                    if (!TextUtils.isEmpty(md5value)) {
                        md5Cache.put(cacheKey, md5value);
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("m", md5value);
                            // Time and size are read from the file again here, and the record
                            // replaces any earlier one for the same path.
                            obj.put("l", file.lastModified());
                            obj.put("s", file.length());
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString(file.getAbsolutePath(), obj.toString());
                            edit.commit();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
        return md5value;
    }

    /**
     * Reads 4096-byte chunks. A negative sizeLimit hashes everything; otherwise reading stops
     * before the chunk that takes the running total past the limit. Example: with limit 5000, the
     * first 4096 bytes are hashed, the next chunk brings the total to 8192, and the loop stops.
     * Any error returns null.
     */
    static public String computeFileMd5(String filepath, long sizeLimit) {
        String md5value = null;
        InputStream is = null;

        try {
            is = new FileInputStream(filepath);
            byte[] buf = new byte[4096];

            int total = 0;
            int len = 0;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            while ((len = is.read(buf)) > 0) {
                total += len;
                if (sizeLimit >= 0 && total > sizeLimit) {
                    break;
                }
                md5.update(buf, 0, len);
            }
            md5value = toHex(md5.digest());
        } catch (FileNotFoundException e) {
            //文件不存在
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return md5value;
    }
}
