// Replacement of DanmakuFlameMaster's IDanmakus: a collection of danmaku items.
package master.flame.danmaku.danmaku.model;

public interface IDanmakus {
    boolean addItem(BaseDanmaku item);
}
