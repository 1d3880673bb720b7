/*
 * Runs a main stream with a second IjkMediaPlayer that plays its own file during listed ranges of
 * the main position. While playing, a timer task compares the position with the MiniVideoInfo list
 * every 300 ms. Entering a range builds a minor player seeked to the offset into that range, and
 * leaving all ranges pauses it; each change is reported through notifyOnInfo. The synchronized
 * start, pause, stop and release drive both players and the timer, and start and main-player seeks
 * set needsSync so the next tick rebuilds the minor player.
 */
package lorbefen.media;

import android.media.AudioManager;
import android.view.Surface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import lorbefen.media.model.MiniVideoInfo;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class FlowMediaPlayer extends IjkMediaPlayer implements IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnPreparedListener, IMediaPlayer.OnSeekCompleteListener {


    /**
     * Null until a range is entered, and again after release, after removeLastInfo, or after a
     * stop or pause on it throws.
     */
    IjkMediaPlayer minorPlayer;
    Timer timer;
    PositionTask positionTask;

    private Surface surface;
    /**
     * True while the position lies in a range; start and pause touch the minor player only then.
     */
    private boolean minorPlaying = false;
    private int currentIndex = -1;
    private ArrayList<MiniVideoInfo> videoInfos = new ArrayList<>();
    /**
     * Volatile because start and the seek hook set it while the timer thread reads and clears it.
     */
    private volatile boolean needsSync = false;
    /**
     * Starts at -1, so a first tick outside all ranges reports nothing.
     */
    private int lastIndex = currentIndex;

    public ArrayList<MiniVideoInfo> getVideoInfos() {
        return videoInfos;
    }

    public void setVideoInfos(ArrayList<MiniVideoInfo> videoInfos) {
        this.videoInfos = videoInfos;
    }

    private class PositionTask extends TimerTask {
        @Override
        public void run() {
            if (videoInfos.size() <= 0) return;
            long currentPos = getCurrentPosition();
            String path = null;
            long seekPos = 0;
            // The first match wins, so where ranges overlap the earlier index is used.
            currentIndex = -1;
            for (int i = 0; i < videoInfos.size(); i++) {
                MiniVideoInfo info = videoInfos.get(i);
                if (isInRange(currentPos, info)) {
                    currentIndex = i;
                    path = info.getPath();
                    // A range starting at 5000 with the position at 7200 gives an offset of 2200
                    // into the minor file.
                    seekPos = currentPos - info.getStartPos();
                    break;
                }
            }

            // Acts only on a change or a pending sync. Ticks at 4800 then 5100 against a range
            // from 5000 to 9000 move the index from -1 to 0 and build the player once; later ticks
            // inside that range do nothing.
            if (currentIndex != lastIndex || needsSync) {
                needsSync = false;
                if (currentIndex != -1) {
                    initMinorPlayer(surface, seekPos, path);
                    minorPlaying = true;
                    // minor player started
                    notifyOnInfo(10200, 0);
                } else {
                    System.out.println("Debug-Ff1: seekto mini pause ");

                    minorPlaying = false;
                    // If pause throws, the reference is dropped without release.
                    if (minorPlayer != null) {
                        try {
                            minorPlayer.pause();
                        } catch (Exception e) {
                            minorPlayer = null;
                        }
                    }
                    // minor player stopped
                    notifyOnInfo(10201, 0);
                }
                lastIndex = currentIndex;
            }

        }
    }

    /**
     * Cancelling first leaves a single task scheduled after repeated starts; it ticks at once,
     * then every 300 ms.
     */
    private void startTimer() {
        stopTimer();
        timer = new Timer();
        positionTask = new PositionTask();
        timer.schedule(positionTask, 0, 300);
    }


    public void addVideoInfo(MiniVideoInfo info) {
        videoInfos.add(info);
    }

    /**
     * Tears down the current minor player whatever range it is playing; if stop throws, the player
     * is dropped unreleased.
     */
    public void removeLastInfo() {
        if (videoInfos.size() > 0) {
            videoInfos.remove(videoInfos.size() - 1);
        }
        if (minorPlayer != null) {
            try {
                minorPlayer.stop();
            } catch (Exception e) {
                minorPlayer = null;
                notifyOnInfo(10201, 0);
                return;
            }
            minorPlayer.release();
            minorPlayer = null;
            notifyOnInfo(10201, 0);
        }
    }

    /**
     * Always builds a fresh player, stopping and releasing any earlier one first. An IOException
     * from setDataSource is printed and preparation still goes ahead. The timer thread calls it
     * under the same lock as start, pause, stop and release, so they never reach a player it has
     * just released.
     */
    public synchronized void initMinorPlayer(Surface surface, long position, String path) {
        System.out.println("Debug-Ff1: initMinorMedia");
        if (minorPlayer != null) {
            minorPlayer.stop();
            minorPlayer.release();
        }
        try {
            minorPlayer = new IjkMediaPlayer();
            minorPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                minorPlayer.setDataSource(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            minorPlayer.setLooping(false);
            minorPlayer.setOnSeekCompleteListener(this);
            minorPlayer.setOnPreparedListener(this);
            minorPlayer.setOnInfoListener(this);
            if (surface != null) {
                minorPlayer.setSurface(surface);
            }
            // seek-at-start opens the file at the offset, and start-on-prepared plays it without a
            // start call, which is why onPrepared is empty.
            minorPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "seek-at-start", position);
            minorPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
            minorPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);

            minorPlayer.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        super.prepareAsync();
    }


    public void setMainSurface(Surface surface) {
        setSurface(surface);
    }

    /**
     * The surface is stored even when null, but only a non-null surface is pushed to a live
     * player.
     */
    public void setMinorSurface(Surface surface) {
        this.surface = surface;
        if (minorPlayer != null && this.surface != null) {
            System.out.println("Debug-F1122: in FlowMedia setMinor = " + surface);
            minorPlayer.setSurface(this.surface);
        }
    }

    @Override
    public synchronized void start() throws IllegalStateException {
        System.out.println("Debug-Ft:start");
        super.start();
        if (minorPlaying && minorPlayer != null) {
            minorPlayer.start();
        }
        startTimer();
        // A resume inside the same range shows no index change, so this flag makes the next tick
        // rebuild the player.
        needsSync = true;
    }

    @Override
    public synchronized void pause() throws IllegalStateException {
        System.out.println("Debug-Ft:pause");
        super.pause();
        if (minorPlaying && minorPlayer != null) {
            minorPlayer.pause();
        }
        // With no ticks while paused, the task cannot build a player that would start itself.
        stopTimer();
    }

    @Override
    public synchronized void stop() throws IllegalStateException {
        System.out.println("Debug-Ft:stop");

        super.stop();
        if (minorPlayer != null) {
            try {
                minorPlayer.stop();
            } catch (Exception e) {
                minorPlayer = null;
            }
        }
        stopTimer();
    }


    /**
     * The timer stops and the minor player is released with the main one.
     */
    @Override
    public synchronized void release() {
        // Cancelling the timer first stops further ticks from rebuilding a player during teardown.
        stopTimer();
        if (minorPlayer != null) {
            minorPlayer.release();
            minorPlayer = null;
        }
        super.release();
    }

    /**
     * A cancelled Timer cannot be reused, so startTimer makes new ones; repeated calls here are
     * harmless.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
        if (positionTask != null) {
            positionTask.cancel();
        }

    }

    /**
     * Both ends are inclusive, so a boundary shared by two ranges matches the earlier range.
     */
    private boolean isInRange(long currentPos, MiniVideoInfo info) {
        if (currentPos >= info.getStartPos() && currentPos <= info.getEndPos()) {
            return true;
        }
        return false;
    }


    @Override
    public void onSeekComplete(IMediaPlayer iMediaPlayer) {
        System.out.println("Debug-Ff1: onSeekComplete1");
        if (minorPlayer != null) {
            System.out.println("Debug-Ff1: onSeekComplete2");
            minorPlayer.start();
        }
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {

    }

    public void setVolumes(float left, float right) {
        setVolume(left, right);
        if (minorPlayer != null) {
            minorPlayer.setVolume(left, right);
        }
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        switch (what) {

            case 10001:
                // forward the minor player's 10001 info as 10202
                notifyOnInfo(10202, extra);
                break;
        }
        return false;
    }

    @Override
    protected final void notifyOnSeekComplete() {
        needsSync = true;
        super.notifyOnSeekComplete();
    }
}
