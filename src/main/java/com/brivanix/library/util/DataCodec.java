package com.brivanix.library.util;

import java.nio.charset.Charset;

/**
 * Reversible text encoding of stored data (UTF-8 bytes through Base64Codec).
 */
public class DataCodec {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encode(String s) {
        return Base64Codec.encode(s.getBytes(UTF8));
    }

    public static String decode(String s) {
        return new String(Base64Codec.decode(s.toCharArray()), UTF8);
    }
}
