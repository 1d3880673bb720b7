// Stand-in for Tencent LiteAV's TXUGCPartsManager: the lengths of the parts the stand-in recorder
// took, in milliseconds.
package com.tencent.ugc;

import java.util.ArrayList;
import java.util.List;

public class TXUGCPartsManager {
    private final List<Long> parts = new ArrayList<>();

    synchronized void addPart(long durationMs) {
        parts.add(durationMs);
    }

    public synchronized void deleteAllParts() {
        parts.clear();
    }

    public synchronized void deleteLastPart() {
        if (!parts.isEmpty()) {
            parts.remove(parts.size() - 1);
        }
    }

    public synchronized long getDuration() {
        long sum = 0;
        for (long part : parts) {
            sum += part;
        }
        return sum;
    }
}
