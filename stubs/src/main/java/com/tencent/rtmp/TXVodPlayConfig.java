// Stand-in for Tencent LiteAV's TXVodPlayConfig: the playback cache settings, which the stand-in
// player (it caches nothing) does not use.
package com.tencent.rtmp;

public class TXVodPlayConfig {

    public void setCacheFolderPath(String path) {
    }

    public void setMaxCacheItems(int maxCacheItems) {
    }
}
