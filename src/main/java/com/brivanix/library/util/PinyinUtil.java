package com.brivanix.library.util;

import android.os.Build;

import java.util.ArrayList;

/**
 * Spells Chinese characters in pinyin (ICU Han-Latin, API 24+; on older systems each character
 * spells as itself).
 */
public class PinyinUtil {

    public static class Token {
        public String spelling;
    }

    private static PinyinUtil instance;
    private Object transliterator;

    public static synchronized PinyinUtil getInstance() {
        if (instance == null) {
            instance = new PinyinUtil();
        }
        return instance;
    }

    private PinyinUtil() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                transliterator = android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII");
            } catch (Exception e) {
            }
        }
    }

    /** One token per character of the input, with its pinyin (lower case, no tones). */
    public synchronized ArrayList<Token> convert(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null) {
            return tokens;
        }
        for (int i = 0; i < input.length(); ) {
            int cp = input.codePointAt(i);
            Token t = new Token();
            t.spelling = new String(Character.toChars(cp));
            if (transliterator != null && Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                t.spelling = ((android.icu.text.Transliterator) transliterator).transliterate(t.spelling).trim();
            }
            tokens.add(t);
            i += Character.charCount(cp);
        }
        return tokens;
    }
}
