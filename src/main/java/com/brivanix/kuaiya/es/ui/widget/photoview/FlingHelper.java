/*
 * Wraps a fling animation behind one abstract surface, so callers need not know which platform
 * scroller runs it. create picks the implementation from the SDK level, and each subclass forwards
 * every call to its own scroller instance. A caller starts a motion with fling, then calls
 * computeScrollOffset repeatedly, reading getCurrX and getCurrY after each call.
 * computeScrollOffset advances the animation to the current time and returns false once the motion
 * has ended.
 */
package com.brivanix.kuaiya.es.ui.widget.photoview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;
import android.widget.Scroller;

/**
 * 封装Scroller和OverScroller的方法
 */
public abstract class FlingHelper {

    /**
     * OverScroller does not exist below Gingerbread, so older devices get the plain Scroller
     * wrapper and newer ones get the over-scrolling wrapper.
     */
    public static FlingHelper create(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return new ScrollerHelper(context);
        }
        return new OverScrollerHelper(context);
    }

    public abstract boolean computeScrollOffset();

    /**
     * overX and overY are the distances allowed past the min/max bounds; only the OverScroller
     * wrapper uses them.
     */
    public abstract void fling(int startX, int startY, int velocityX, int velocityY,
                               int minX, int maxX, int minY, int maxY, int overX, int overY);

    public abstract void forceFinished(boolean finished);

    public abstract int getCurrX();

    public abstract int getCurrY();


    private static class ScrollerHelper extends FlingHelper {
        private Scroller scroller;

        public ScrollerHelper(Context context) {
            scroller = new Scroller(context);
        }

        @Override
        public boolean computeScrollOffset() {
            return scroller.computeScrollOffset();
        }

        @Override
        public void fling(int startX, int startY, int velocityX, int velocityY,
                          int minX, int maxX, int minY, int maxY, int overX, int overY) {
            // Scroller has no over-scroll range, so overX and overY are dropped here and the
            // motion is clamped to the min/max bounds.
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        }

        @Override
        public void forceFinished(boolean finished) {
            scroller.forceFinished(finished);
        }

        @Override
        public int getCurrX() {
            return scroller.getCurrX();
        }

        @Override
        public int getCurrY() {
            return scroller.getCurrY();
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static class OverScrollerHelper extends FlingHelper {

        /**
         * Created once per helper and used for every call, so a new fling on the same helper
         * replaces the motion in progress.
         */
        private OverScroller scroller;

        public OverScrollerHelper(Context context) {
            scroller = new OverScroller(context);
        }

        @Override
        public boolean computeScrollOffset() {
            return scroller.computeScrollOffset();
        }

        @Override
        public void fling(int startX, int startY, int velocityX, int velocityY,
                          int minX, int maxX, int minY, int maxY, int overX, int overY) {
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
        }

        @Override
        public void forceFinished(boolean finished) {
            scroller.forceFinished(finished);
        }

        @Override
        public int getCurrX() {
            return scroller.getCurrX();
        }

        @Override
        public int getCurrY() {
            return scroller.getCurrY();
        }
    }
}
