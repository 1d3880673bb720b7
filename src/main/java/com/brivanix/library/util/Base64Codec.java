/*
 * Encodes bytes with the standard 64-character alphabet and no '=' padding, escaping 'i', '+' and
 * '/' so the output holds only letters and digits; decode reverses both steps. Both methods pack
 * bits into accumulator j, with n counting its valid low bits.
 */
package com.brivanix.library.util;

import java.io.ByteArrayOutputStream;

public class Base64Codec {
    private static final String TAG = Base64Codec.class.getName();

    private static char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    private static byte[] DECODE_TABLE = new byte[128];
    static {
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODE_TABLE[ALPHABET[i]] = (byte) i;
        }
    }

    public static String encode(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        int j = 0;
        int n = 0;
        try {
            for (int i = 0; i < b.length; i++) {
                j <<= 8;
                j |= b[i] & 0xFF;
                n += 8;
                // Each time six bits are available, one character is emitted and only the leftover
                // n bits are kept; byte 0x4D gives j=77, n=8, then index 19 'T', leaving j=1, n=2.
                while (n > 5) {
                    n -= 6;
                    char c = ALPHABET[j >> n];

                    // Escape 'i', '+' and '/' as "ia", "ib" and "ic".
                    sb.append(c == 'i' ? "ia" : c == '+' ? "ib" : c == '/' ? "ic" : Character
                            .valueOf(c));
                    j &= ((1 << n) - 1);
                }
            }
            if (n > 0) {
                // Leftover bits are left-aligned: j=1, n=2 gives index 16 'Q', so {0x4D} encodes
                // to "TQ".
                char c = ALPHABET[j << (6 - n)];

                // Escape 'i', '+' and '/' as "ia", "ib" and "ic".
                sb.append(c == 'i' ? "ia" : c == '+' ? "ib" : c == '/' ? "ic" : Character.valueOf(c));
            }
        } catch (Exception ex) {
        }
        return sb.toString();
    }

    public static byte[] decode(char[] buf) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        int j = 0;
        int n = 0;
        try {
            for (int i = 0; i < buf.length; i++) {
                char c = buf[i];

                if (c == 'i') { // Revert the "i" splice
                    c = buf[++i];
                    // Any other follower is no escape: c becomes 'i' again and i steps back, so
                    // the follower is read on the next pass.
                    c = c == 'a' ? 'i' : c == 'b' ? '+' : c == 'c' ? '/' : buf[--i];
                }

                j <<= 6;
                j |= DECODE_TABLE[c];
                n += 6;
                // Each eight bits yield one byte; fewer than eight trailing bits are dropped. Any
                // exception ends decoding with the bytes written so far.
                while (n > 7) {
                    n -= 8;
                    out.write(j >> n);
                    // clean out upper bits
                    j &= ((1 << n) - 1);
                }
            }
        } catch (Exception ex) {
        }
        return out.toByteArray();
    }

}
