// Replacement of DanmakuFlameMaster's DanmakuContext: the item factory and the global flags that
// parsers use. The drawing settings (style, speed, text scale, cache stuffer, line limits,
// overlapping) only steer a renderer; the stand-in DanmakuView draws nothing, so they are accepted
// and not kept.
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.GlobalFlagValues;

import java.util.Map;

public class DanmakuContext {
    public GlobalFlagValues mGlobalFlagValues = new GlobalFlagValues();
    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    public DanmakuContext setDanmakuStyle(int style, float... values) {
        return this;
    }

    public DanmakuContext setDuplicateMergingEnabled(boolean enabled) {
        return this;
    }

    public DanmakuContext setScrollSpeedFactor(float factor) {
        return this;
    }

    public DanmakuContext setScaleTextSize(float scale) {
        return this;
    }

    public DanmakuContext setCacheStuffer(BaseCacheStuffer stuffer, BaseCacheStuffer.Proxy proxy) {
        return this;
    }

    public DanmakuContext setMaximumLines(Map<Integer, Integer> pairs) {
        return this;
    }

    public DanmakuContext preventOverlapping(Map<Integer, Boolean> pairs) {
        return this;
    }
}
