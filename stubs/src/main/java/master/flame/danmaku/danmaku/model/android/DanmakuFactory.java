// Replacement of DanmakuFlameMaster's DanmakuFactory: makes an item for a known type (1 scroll
// right-to-left, 4 bottom, 5 top, 6 scroll left-to-right, 7 special) and null for any other.
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {

    public BaseDanmaku createDanmaku(int type) {
        return createDanmaku(type, null);
    }

    public BaseDanmaku createDanmaku(int type, DanmakuContext context) {
        switch (type) {
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
                return new BaseDanmaku();
            default:
                return null;
        }
    }
}
