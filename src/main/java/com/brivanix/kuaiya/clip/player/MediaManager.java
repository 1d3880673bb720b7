/*
 * Plays a list of ClipMediaPlayer clips one after another on a shared HandlerThread and relays
 * progress and the end of the list to a PlaybackListener on the main thread. Sources are added
 * with addSource or insertSource, then start plays from index 0; each clip's completion moves
 * currentIndex forward and starts the next clip, unless playAt chose a clip by hand. A Timer posts
 * the current clip's position every 100 ms, and a bound SurfaceView attaches its surface to the
 * current clip and pauses or resumes playback as the surface changes or goes away.
 */
package com.brivanix.kuaiya.clip.player;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MediaManager implements VideoCompletionListener {

    /**
     * Set by playAt and cleared by start; while set, a finished clip ends the sequence instead of
     * advancing.
     */
    private boolean manualSelect;
    private SurfaceHolder surfaceHolder;
    private final ArrayList<ClipMediaPlayer> players = new ArrayList<>();
    /**
     * playing gates onVideoComplete; paused makes pauseCurrent and resumeCurrent act only once
     * each until the other is called.
     */
    private boolean playing = false;
    private boolean paused = false;
    private int currentIndex = 0;
    private PlaybackListener listener;
    private final Handler mainHandler;
    private HandlerThread playerThread;

    /**
     * Also clears paused, so a resumeCurrent right after a seek does nothing until pauseCurrent
     * runs again.
     */
    public void seekCurrent(int progress) {
        if (currentIndex < players.size()) {
            ClipMediaPlayer current = players.get(currentIndex);
            current.seekTo(progress);
            paused = false;
        }
    }

    protected Timer progressTimer;    // 计时器
    protected ProgressTask progressTask;

    public void releaseThread() {
        if (playerThread != null) {
            // quitSafely exists only from API 18, so older versions quit at once and drop pending
            // messages.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                playerThread.quit();
            } else {
                playerThread.quitSafely();
            }
            playerThread = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        releaseThread();
    }

    /**
     * 每100ms更新一下进度
     */

    public class ProgressTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread, so the position is read there and handed to mainHandler as
            // a Long for onProgress.
            if (currentIndex < players.size()) {
                ClipMediaPlayer current = players.get(currentIndex);
                if (current != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = current.currentPosition();
                    mainHandler.sendMessage(msg);
                }
            }
        }
    }

    public MediaManager(PlaybackListener listener) {
        this.listener = listener;
        // The thread starts here because every ClipMediaPlayer built later takes its looper.
        playerThread = new HandlerThread("Debug-F: MediaManager");
        playerThread.start();
        this.listener = listener;
        mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if (MediaManager.this.listener != null) {
                            MediaManager.this.listener.onAllCompleted();
                        }
                        break;
                    case 1:
                        if (MediaManager.this.listener != null) {
                            MediaManager.this.listener.onProgress((long) msg.obj);
                        }
                        break;
                }

                return true;
            }
        });
    }

    public void bindSurface(SurfaceView view) {
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.w("Debug-F: MediaManager", "surfaceCreated: ");
                surfaceHolder = holder;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.w("Debug-F: MediaManager", "surfaceChanged: holder = " + holder);
                surfaceHolder = holder;
                // The new surface is attached to the current clip before resuming, because
                // resumeCurrent starts playback without a surface.
                if (currentIndex < players.size()) {
                    ClipMediaPlayer playingPlayer = players.get(currentIndex);
                    playingPlayer.attachSurface(holder);
                }
                resumeCurrent();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.w("Debug-F: MediaManager", "surfaceDestroyed: ");
                surfaceHolder = null;
                // Pausing here is what later lets surfaceChanged resume the clip, since
                // resumeCurrent acts only while paused.
                pauseCurrent();
            }
        });
    }

    /**
     * clearAll also removes pending main-thread messages, dropping queued progress and completion
     * callbacks from the released clips.
     */
    public void stop() {
        cancelProgressTimer();
        clearAll();
        currentIndex = 0;
        playing = false;
        paused = false;
    }

    public void start() {
        manualSelect = false;
        if(players !=null && players.size()>0){
            ClipMediaPlayer currentPlayer = players.get(currentIndex);
            // Clears the display from whichever clip was current before restarting at index 0;
            // when clip 0 has no source, nothing plays but the timer still runs.
            currentPlayer.detachSurface();
            if(!players.get(0).hasNoSource){
                players.get(0).start(surfaceHolder);
            }
            currentIndex = 0;
            paused = false;
            playing = true;
            startProgressTimer();
        }
    }

    /**
     * Out-of-range indexes are ignored; with manualSelect set, the selected clip's completion
     * reports onAllCompleted instead of advancing.
     */
    public void playAt(int index) {
        manualSelect = true;
        if(players !=null && index>=0 && index<players.size()){
            ClipMediaPlayer playingPlayer = players.get(index);
            playingPlayer.start(surfaceHolder);
            currentIndex = index;
            paused = false;
            playing = true;
            startProgressTimer();
        }
    }

    //全局禁播(全局播放接口)
    public void pauseCurrent() {
        if (!paused && currentIndex < players.size()) {
            ClipMediaPlayer currentPlayer = players.get(currentIndex);
            currentPlayer.pause();
            paused = true;
        }
    }

    //全局启播(全局播放接口)
    public void resumeCurrent() {
        if (paused && currentIndex < players.size()) {
            ClipMediaPlayer currentPlayer = players.get(currentIndex);
            currentPlayer.playWithoutSurface();
            paused = false;
        }
    }

    private void clearAll() {
        while (players.size() > 0) {
            players.remove(0).release();
        }
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void addSource(String path) {
        players.add(new ClipMediaPlayer(players.size(), path, this, playerThread));
    }

    /**
     * 动态插入一个media source，在指定位置 index。
     *
     * @param index index
     * @param path  插入的路径
     */
    public void insertSource(int index, String path) {
        // index may equal size to append; currentIndex shifts so it keeps naming the same clip.
        // Example: three clips, currentIndex 1, insert at 0 gives four clips and currentIndex 2.
        if (index < 0 || index > players.size()) {
            return;
        }
        players.add(index, new ClipMediaPlayer(index, path, this, playerThread));
        if (index <= currentIndex && currentIndex + 1 < players.size()) {
            currentIndex += 1;
        }
    }

    /**
     * 开启计时器
     */
    public void startProgressTimer() {
        // Cancelling first keeps only one timer running; the task runs immediately, then every 100
        // ms.
        cancelProgressTimer();
        progressTimer = new Timer();
        progressTask = new ProgressTask();
        progressTimer.schedule(progressTask, 0, 100);
    }

    public void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        if (progressTask != null) {
            progressTask.cancel();
        }
    }

    @Override
    public void onVideoComplete(int index) {
        // Advances from currentIndex, not the index argument, after detaching the finished clip's
        // surface; after the last clip or a playAt clip, what 0 on mainHandler calls
        // onAllCompleted.
        final int playindex = currentIndex;
        if (!playing || players == null) {
            return;
        }
        ClipMediaPlayer previous = players.get(playindex);
        previous.detachSurface();
        int nextIndex = playindex + 1;
        Log.d("Debug-F: MediaManager", "videoComplete: playindex = " + currentIndex);
        if (nextIndex < players.size() && !manualSelect) {
            currentIndex = nextIndex;
            ClipMediaPlayer next = players.get(currentIndex);
            next.start(surfaceHolder);
        } else {
            mainHandler.sendEmptyMessage(0);
        }
    }
}
