// Replacement of ijkplayer's IjkLibLoader: the hook through which an app loads the player's
// native libraries. The replacement player itself needs none.
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
