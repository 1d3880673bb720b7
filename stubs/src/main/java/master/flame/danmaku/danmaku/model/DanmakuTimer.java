// Stand-in for DanmakuFlameMaster's DanmakuTimer (the drawing clock): a type handed to items and
// callbacks; the stand-in view keeps its own clock.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
}
