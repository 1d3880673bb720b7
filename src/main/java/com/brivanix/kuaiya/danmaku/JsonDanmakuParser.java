/*
 * Turns a JSON array of comment objects into danmaku items for the overlay. Each object's "c"
 * string gives time, colour, type and size as comma fields, and "m" gives its text. Entries with
 * too few or malformed fields, or a type the factory yields null for, are left out. A JSON error,
 * or no data source, makes parse return null.
 */
package com.brivanix.kuaiya.danmaku;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.android.JSONSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDanmakuParser extends BaseDanmakuParser {
        /*
         * { "c" : "43.00500,16777215,1,25,1388107132,0" // Time (Float), Color
         * (Integer), type, size,post time(long), uid hash (ignore) "m" :
         * "弹幕内容", "pid" : 0, // id }
         */

    @Override
    public Danmakus parse() {
        // mDataSource must be a JSONSource for the cast below.
        if (mDataSource != null) {
            try {
                Danmakus result = new Danmakus();
                JSONArray jsonArray = ((JSONSource) mDataSource).data();
                int childCount = jsonArray.length();
                BaseDanmaku correctItem = null;
                for (int i = 0; i < childCount; i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    correctItem = null;
                    // Each "c" needs at least four comma fields. Entries with fewer fields
                    // or a malformed number are skipped.
                    String[] values = object.optString("c").split(",");
                    if (values.length >= 4) {
                        try {
                            // For example, "43.00500" gives 43005 ms.
                            long time = (long) (Float.parseFloat(values[0]) * 1000); // 出现时间
                            int type = Integer.parseInt(values[2]); // 弹幕类型
                            float textSize = Float.parseFloat(values[3]); // 字体大小
                            // The OR forces the alpha byte to ff and the int cast keeps the low 32
                            // bits, so 16777215 becomes 0xFFFFFFFF, that is -1, opaque white.
                            int color = (int) ((0xff000000 | Long.parseLong(values[1])) & 0x00000000ffffffff); // 颜色
                            correctItem = mContext.mDanmakuFactory.createDanmaku(type, mContext);
                            if (correctItem != null) {
                                correctItem.setTime(time);
                                // Size 25 at density 3.0 gives 25 × 2.4 = 60.
                                correctItem.textSize = (textSize * (mDispDensity - 0.6f));
                                correctItem.textColor = color;
                                // Every colour here has alpha ff, so only opaque black, -16777216,
                                // gets a white shadow and all others get black.
                                correctItem.textShadowColor = color <= -16777216 ? 0xffffffff : 0xff000000;
                            }
                        } catch (NumberFormatException e) {
                            // An entry with a malformed number is skipped.
                            correctItem = null;
                        }
                    }
                    if (correctItem == null) {
                        continue;
                    }
                    correctItem.text = object.optString("m");

                    correctItem.setTimer(mTimer);

                    correctItem.flags = mContext.mGlobalFlagValues;
                    result.addItem(correctItem);
                }
                return result;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
