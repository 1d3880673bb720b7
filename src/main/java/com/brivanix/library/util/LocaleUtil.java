/*
 * Reports whether the JVM default locale is anything other than Chinese for mainland China, by
 * reducing the locale to a short tag.
 */
package com.brivanix.library.util;

import java.util.Locale;

public class LocaleUtil {
    /**
     * True unless the tag is exactly zh-CN; for example zh with TW gives zh-TW and returns true.
     */
    public static boolean isNotSimplifiedChinese() {
        String language = getLocaleLanguageTag();

        return language == null || !language.trim().equals("zh-CN");
    }

    private static String getLocaleLanguageTag() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        // The country is lowercased, so CN and cn both match. Languages other than zh and pt
        // return just the language code, such as en.
        String country = locale.getCountry().toLowerCase();
        String tag = lang;
        if ("zh".equals(lang)) {
            if ("cn".equals(country)) {
                tag = "zh-CN";
            } else if ("tw".equals(country)) {
                tag = "zh-TW";
            }

        } else if ("pt".equals(lang)) {
            if ("br".equals(country)) {
                tag = "pt-BR";
            } else if ("pt".equals(country)) {
                tag = "pt-PT";
            }
        }
        return tag;
    }
}
