// Stand-in for DanmakuFlameMaster's GlobalFlagValues (the renderer's change counters): the type of
// DanmakuContext.mGlobalFlagValues, which items keep in their flags.
package master.flame.danmaku.danmaku.model;

public class GlobalFlagValues {
}
