/*
 * Holds one range of the main player's position, in that position's units, and the file the minor
 * player shows while the position lies between startPos and endPos inclusive.
 */
package lorbefen.media.model;

import java.io.Serializable;

public class MiniVideoInfo implements Serializable {
    private String path;
    private long startPos;
    private long endPos;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getStartPos() {
        return startPos;
    }

    public void setStartPos(long startPos) {
        this.startPos = startPos;
    }

    public long getEndPos() {
        return endPos;
    }

    public void setEndPos(long endPos) {
        this.endPos = endPos;
    }
}
