// Stand-in for DanmakuFlameMaster's SpannedCacheStuffer (draws Spanned text): the stand-in view
// draws nothing.
package master.flame.danmaku.danmaku.model.android;

public class SpannedCacheStuffer extends BaseCacheStuffer {
}
