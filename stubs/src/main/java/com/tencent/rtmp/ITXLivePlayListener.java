// Stand-in for Tencent LiteAV's ITXLivePlayListener: player events (2004 begin, 2006 end, 2007
// loading) and network status.
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {
    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
