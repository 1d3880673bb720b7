/*
 * Static helpers for BaseDanmaku items: a collision test between two items, drawing an item into a
 * reusable DrawingCache, the byte size of a four-byte-per-pixel bitmap, a content match, a
 * total-order comparator, and setting text split into lines. isCollision filters on types and s()
 * values before calling collidesAt, which gets rectangles from a() at a given time and compares
 * them through checkOverlap.
 */
package master.flame.danmaku.danmaku.util;

import android.text.TextUtils;

import master.flame.danmaku.danmaku.model.android.DrawingCache;
import master.flame.danmaku.danmaku.model.android.f;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.b;
import master.flame.danmaku.danmaku.model.m;

public class DanmakuUtils {

    /**
     * Returns false for differing types. A danmaku2.s() not above danmaku1.s() counts as a
     * collision, so the timer check only sees positive gaps: with timer 3000, danmaku1.s() 1000
     * and danmaku2.s() 4500 give 3500 and no collision.
     */
    public static boolean isCollision(m context, BaseDanmaku danmaku1,
                                      BaseDanmaku danmaku2, long timer, long lastTime) {
        int type1 = danmaku1.o();
        if (type1 != danmaku2.o())
            return false;
        if (danmaku1.g())
            return false;
        long duration1 = danmaku2.s() - danmaku1.s();
        if(duration1 <= 0)
            return true;
        if (Math.abs(duration1) >= timer)
            return false;
        if (danmaku1.f() || danmaku2.f())
            return false;

        // fixed types 5 and 4 always count as colliding
        if (type1 == 5
                || type1 == 4) {
            return true;
        }
        // Rectangles are compared at lastTime and again at danmaku1.s() plus danmaku1.a().
        return collidesAt(context, danmaku1, danmaku2, lastTime)
                || collidesAt(context, danmaku1, danmaku2, danmaku1.s() + danmaku1.a());
    }

    private static boolean collidesAt(m context, BaseDanmaku danmaku1,
                                      BaseDanmaku danmaku2, long time) {
        float[] rect1 = danmaku1.a(context, time);
        float[] rect2 = danmaku2.a(context, time);
        // A null rectangle from either item means no collision.
        if (rect1 != null && rect2 != null) {
            return checkOverlap(danmaku1.o(), danmaku2.o(), rect1, rect2);
        }
        return false;
    }

    // rects are {left, top, right, bottom}
    private static boolean checkOverlap(int type1, int type2, float[] rect1, float[] rect2) {
        // Only matching types 1 and 6 can overlap: for type 1, danmaku2's left edge at 100 against
        // danmaku1's right edge at 120 overlaps.
        if (type1 == type2) {
            if (type1 == 1) {
                return rect2[0] < rect1[2];
            }
            if (type1 == 6) {
                return rect2[2] > rect1[0];
            }
        }
        return false;
    }

    public static DrawingCache drawToCache(BaseDanmaku danmaku, m context,
                                           DrawingCache cache) {
        // The passed cache is reused and returned, and drawing happens only when h() yields a
        // holder.
        if (cache == null)
            cache = new DrawingCache();
        cache.a((int) Math.ceil(danmaku.o),
                (int) Math.ceil(danmaku.p), context.h(), false);
        f holder = cache.h();
        if (holder != null) {
            ((b)context).a(danmaku, holder.a, 0, 0, true);
            if (context.b()) {
                holder.a(context.e(), context.f(), context.k(), context.l());
            }
        }
        return cache;
    }

    public static int bitmapSize(int width, int height) {
        // Four bytes per pixel, so 100 by 50 gives 20000.
        return width * height * 4;
    }

    public static final boolean isSameContent(BaseDanmaku d1, BaseDanmaku d2) {
        // An item never matches itself, and two null contents match.
        if (d1 == d2) {
            return false;
        } else {
            if (d1.b_3 == d2.b_3) {
                return true;
            } else if (d1.b_3 != null && d1.b_3.equals(d2.b_3)) {
                return true;
            }
        }
        return false;
    }

    public static final int compareDanmaku(BaseDanmaku item1, BaseDanmaku item2) {
        if (item1 == item2) {
            return 0;
        }
        if (item1 == null) {
            return -1;
        }
        if (item2 == null) {
            return 1;
        }
        // Order keys are r(), then o(), then content, where null content sorts first and text
        // compares by toString, then fields f and r by sign, and finally hashCode.
        long diff = item1.r() - item2.r();
        if (diff > 0) {
            return 1;
        }
        if (diff < 0) {
            return -1;
        }
        int typeDiff = item1.o() - item2.o();
        if (typeDiff > 0) {
            return 1;
        }
        if (typeDiff < 0) {
            return -1;
        }
        if (item1.b_3 != null) {
            if (item2.b_3 == null) {
                return 1;
            }
        } else {
            return -1;
        }
        int gap = item1.b_3.toString().compareTo(item2.b_3.toString());
        if (gap != 0) {
            return gap;
        }
        gap = item1.f - item2.f;
        if (gap != 0) {
            return gap < 0 ? -1 : 1;
        }
        gap = item1.r - item2.r;
        if (gap != 0) {
            return gap < 0 ? -1 : 1;
        }

        return Integer.compare(item1.hashCode(), item2.hashCode());
    }

    /**
     * Splits on the two-character sequence slash-n, not on a newline, and keeps trailing empty
     * pieces: "a/nb" gives c_3 {"a","b"}, while text without it leaves c_3 unchanged.
     */
    public static void setContent(BaseDanmaku danmaku, CharSequence text) {
        danmaku.b_3 = text;
        if (!TextUtils.isEmpty(text) && text.toString().contains("/n")) {
            String[] lines = String.valueOf(danmaku.b_3).split("/n", -1);
            if (lines.length > 1) {
                danmaku.c_3 = lines;
            }
        }
    }
}
