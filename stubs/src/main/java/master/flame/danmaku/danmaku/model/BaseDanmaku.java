// Replacement of DanmakuFlameMaster's BaseDanmaku: one danmaku item, the fields the app sets.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    public CharSequence text;
    public int padding;
    public byte priority;
    public float textSize = -1;
    public int textColor;
    public int textShadowColor;
    public int borderColor;
    public boolean isLive;
    public GlobalFlagValues flags;
    private long time;
    protected DanmakuTimer mTimer;

    public void setTime(long time) {
        this.time = time;
    }

    public void setTimer(DanmakuTimer timer) {
        mTimer = timer;
    }
}
