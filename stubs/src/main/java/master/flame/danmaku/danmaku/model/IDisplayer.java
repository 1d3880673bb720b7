// Replacement of DanmakuFlameMaster's IDisplayer: the display's density, read by parsers.
package master.flame.danmaku.danmaku.model;

public interface IDisplayer {
    float getDensity();
}
