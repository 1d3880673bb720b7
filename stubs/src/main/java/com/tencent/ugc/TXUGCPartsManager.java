// Stand-in for Tencent LiteAV's TXUGCPartsManager (the recorded parts): the stand-in recorder
// records none.
package com.tencent.ugc;

public class TXUGCPartsManager {

    public void deleteAllParts() {
    }

    public void deleteLastPart() {
    }

    public long getDuration() {
        return 0;
    }
}
