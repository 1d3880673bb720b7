/*
 * Parses a JSON object with an optional "lang" string and a required "texts" array, picks one text
 * at random when the language tag fits the device locale, and can turn itself back into the same
 * JSON shape.
 */
package com.brivanix.kuaiya.update;

import android.text.TextUtils;

import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedTexts {

    public String lang;
    public JSONArray texts;

    public LocalizedTexts(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        lang = obj.optString("lang");
        texts = obj.getJSONArray("texts");
    }

    public boolean isLocaleMatch() {
        // An empty tag or one containing DEFAULT matches every locale; otherwise the test is a
        // substring match, so a tag "zh_CN,en_US" matches the locale zh_CN.
        if (TextUtils.isEmpty(lang) || lang.contains("DEFAULT")) {
            return true;
        } else {
            return lang.contains(Locale.getDefault().toString());
        }
    }

    public String randomText() {
        if (texts == null || texts.length() == 0 || !isLocaleMatch()) {
            return null;
        }
        int index = new Random(System.currentTimeMillis()).nextInt(texts.length());
        try {
            return texts.getString(index);
        } catch (JSONException e) {
            // do nothing
        }
        return null;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("lang", lang);
            obj.put("texts", texts);
        } catch (JSONException e) {
            // do nothing
        }
        return obj;
    }
}
