/*
 * A container that lets the user drag its first child horizontally or vertically. Past half the
 * screen, or on a fast fling, the child slides off screen and the host activity finishes; shorter
 * drags animate back. setup has to run before touches arrive, since it supplies the screen size,
 * the activity, the gesture detector and the listener. onInterceptTouchEvent asks the listener
 * whether the dominant direction of a move may be taken, then hands the event to onTouchEvent,
 * which locks a direction on the first move and moves the child by the finger's delta.
 * slideDirection and interactive are shared between the touch handling and the animation
 * callbacks, which reset them when a return animation ends.
 */
package com.brivanix.kuaiya.ui.view.decorlib;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivanix.library.log.DmLog;

public class SlideView extends RelativeLayout {

    //滑动开始时的坐标
    private float slideStartX, slideStartY;
    //滑动方向
    private int slideDirection;
    //所在的activity
    private Activity activity;
    //屏幕的宽高
    private int screenWidth, screenHeight;
    //滑动标志
    private static final int horizontalFlag = 1; //水平滑动
    /**
     * Both flag values double as bits of allowedDirections: 1 permits horizontal, 2 permits
     * vertical, 3 permits both.
     */
    private static final int verticalFlag = 2; //垂直滑动
    //手指点下去时，屏幕坐标
    private float touchDownX = 0;
    /**
     * These hold the finger position at the last down in this view's coordinates, and return to 0
     * when a return animation ends.
     */
    private float touchDownY = 0;
    //滑动监听界面
    private SlideListener listener;
    //是否可操作,当且仅当前一次事件处理完毕
    private boolean interactive = true;
    //是否可处理
    private boolean slideEnabled = true;
    //fling
    private GestureDetector gestureDetector;
    //允许的滑动方向
    private int allowedDirections = 1;

    public SlideView(Context context) {
        super(context);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four canSwipe methods gate interception per direction; onFlingUp is called for an upward
     * fling faster than 2000 px/s.
     */
    public interface SlideListener {

        boolean canSwipeLeft();

        boolean canSwipeRight();

        boolean canSwipeDown();

        boolean canSwipeUp();

        void onFlingUp();

        /**
         * 每次拦截触摸事件前回调
         */
        void onInterceptStart();
    }

    /**
     * The display size in pixels bounds the drag and sets the slide-out distance. onTouchEvent
     * uses gestureDetector without a null check, so this must run before touches reach it.
     */
    public void setup(Activity activity, int allowedDirections, SlideListener listener) {

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
        this.activity = activity;
        gestureDetector = new GestureDetector(activity, new FlingListener());
        this.allowedDirections = allowedDirections;
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Called on every intercepted event, including the down, before any decision is made.
        if(listener != null){
            listener.onInterceptStart();
        }
        switch (event.getAction()) {
            // The down is also fed to onTouchEvent, which primes the gesture detector and replaces
            // slideStart with the child's position. Returning false still lets the children
            // receive the down.
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                slideStartX = event.getX();
                slideStartY = event.getY();
                onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchDownX < screenWidth && touchDownY < screenHeight) {

                    float distanceX = event.getX() - touchDownX;
                    float distanceY = event.getY() - touchDownY;

                    // The horizontal test comes first. When |dx| > |dy| and the listener refuses
                    // that side, the vertical test below fails too, so the event stays with the
                    // children. Equal deltas count as vertical, and a zero delta on the chosen
                    // axis intercepts nothing.
                    if(Math.abs(distanceX) > Math.abs(distanceY)){
                        if(distanceX>0){//右滑
                            if(listener != null && listener.canSwipeRight()){
                                // onTouchEvent returns true whenever sliding is enabled and
                                // interactive, and a true here makes this view take over the rest
                                // of the gesture.
                                return onTouchEvent(event);
                            }
                        }else if(distanceX < 0){//左滑
                            if(listener != null && listener.canSwipeLeft()){
                                return onTouchEvent(event);
                            }
                        }
                    }

                    if(Math.abs(distanceY)>= Math.abs(distanceX)){
                        if(distanceY>0){//下滑
                            if(listener != null && listener.canSwipeDown()){
                                return onTouchEvent(event);
                            }
                        }else if(distanceY < 0){//上滑
                            if(listener != null && listener.canSwipeUp()){
                                return onTouchEvent(event);
                            }
                        }
                    }

                }
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // interactive is false while a return animation runs, so events are ignored until its end
        // callback sets it back.
        if (!slideEnabled || !interactive) {
            return false;
        }
        // When FlingListener reports a handled fling, the event is not processed below, so no
        // half-screen check runs for that up.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        View slideView = getChildAt(0);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                // slideStart now holds the child's position rather than the touch point, so moves
                // give absolute child positions: a child at 0 and a finger moved 120 px right give
                // setX(120).
                slideStartX = slideView.getX();
                slideStartY = slideView.getY();
                break;
            // A cancel animates back only when a direction was already locked.
            case MotionEvent.ACTION_CANCEL:
                if (slideDirection != 0) {
                    animateBack();
                    interactive = false;
                }
                break;
            // On a 1080 px wide screen, a horizontal drag released at x 400 returns, while x 540
            // or more slides out. With no locked direction the else branch calls animateOut, which
            // matches neither axis and does nothing.
            case MotionEvent.ACTION_UP:
                if (!interactive) {
                    return true;
                }
                //如果一开始的滑动，有效位置没有超过半屏，就恢复原位,否则完全划出屏幕
                if ((slideDirection == horizontalFlag && slideView.getX() < screenWidth / 2 && slideView.getX() >= 0)
                        || (slideDirection == verticalFlag && slideView.getY() < screenHeight / 2 && slideView.getY() >= 0)) {
                    animateBack();
                    interactive = false;
                } else {
                    animateOut(0);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A down point beyond the screen size sets interactive false, so following events
                // return false at the top of this method.
                if (touchDownX < screenWidth && touchDownY < screenHeight) {

                    float distanceX = event.getX() - touchDownX;
                    float distanceY = event.getY() - touchDownY;

                    float disX = slideStartX + distanceX;
                    float disY = slideStartY + distanceY;

                    if (slideDirection == 0) { //根据移动距离，确定滑动方向
                        // The direction is locked on the first move after a reset. The comparison
                        // uses absolute deltas: dx -50 and dy 10 gives horizontal.
                        slideDirection = (Math.abs(distanceX) < Math.abs(distanceY)) ? verticalFlag : horizontalFlag;
                    } else { //move the view
                        // Negative positions are skipped, so the child cannot be dragged left or
                        // up past its origin. An axis missing from allowedDirections still gets
                        // locked but never moves.
                        if (disX >= 0 && slideDirection == horizontalFlag) {
                            if ((allowedDirections & horizontalFlag) == horizontalFlag) {
                                slideView.setX(disX);
                            }
                        }
                        if (disY >= 0 && slideDirection == verticalFlag) {
                            if ((allowedDirections & verticalFlag) == verticalFlag) {
                                slideView.setY(disY);
                            }
                        }
                        interactive = true;
                    }
                } else {
                    interactive = false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Animates the child's translation back to 0 on the locked axis over half its current position
     * in ms, so x 300 gives 150 ms and x 0 gives 0. The end callback clears the touch state and
     * the direction, and re-enables interaction.
     */
    private void animateBack() {

        if (slideDirection == horizontalFlag) {
            getChildAt(0).animate()
                    .translationX(0)
                    .setDuration((long) getChildAt(0).getX() / 2)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            touchDownX = touchDownY = slideStartX = slideStartY = 0;
                            slideDirection = 0;
                            interactive = true;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }).start();
        }

        if (slideDirection == verticalFlag) {
            getChildAt(0).animate()
                    .translationY(0)
                    .setDuration((long) getChildAt(0).getY() / 2)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            touchDownX = touchDownY = slideStartX = slideStartY = 0;
                            slideDirection = 0;
                            interactive = true;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }).start();
        }
    }


    /**
     * Slides the child a full screen width or height along the locked axis over a fixed 150 ms,
     * then finishes the host activity. With no locked direction it does nothing.
     */
    private void animateOut(long duration) {
        if (slideDirection == horizontalFlag) {
            if(duration <= 0){
                // The remaining distance halved: on a 1080 px screen a child at x 600 gives 240,
                // and a child already past the edge is clamped to 0.
                duration = (long)((screenWidth - getChildAt(0).getX())/2);
                if (duration < 0) {
                    duration = 0;
                }
            }

            DmLog.d("scott", "duration = " + duration + "  x = " + getChildAt(0).getX());

            int slideOutDuration = 150;
            getChildAt(0).animate()
                    .translationX(screenWidth)
                    .setDuration(slideOutDuration)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // finish runs in the end callback, so the activity closes only after
                            // the child is fully off screen.
                            activity.finish();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }).start();
        }

        if (slideDirection == verticalFlag) {
            if(duration <= 0){
                duration = (long)((screenHeight - getChildAt(0).getY())/2);
                if (duration < 0) {
                    duration = 0;
                }
            }
            DmLog.d("scott", "duration = " + duration + "  y = " + getChildAt(0).getY());
            int slideOutDuration = 150;
            getChildAt(0).animate()
                    .translationY(screenHeight)
                    .setDuration(slideOutDuration)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            activity.finish();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }).start();
        }
    }

    /**
     * Compares speeds on the dominant axis against 2000 px/s. A right or down fling on an allowed
     * axis locks that direction and slides out. An up fling notifies the listener, and a left
     * fling is only logged; neither is consumed.
     */
    private class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            DmLog.d("scott", "vx = " + velocityX + "  vy = " + velocityY);
            View slideView = getChildAt(0);

            if (Math.abs(velocityX) > Math.abs(velocityY)) {

                // The fling sets the direction itself, so a right fling at 2500 px/s slides out
                // even when no move locked a direction first.
                if (velocityX > 2000 && ((allowedDirections & horizontalFlag) == horizontalFlag)) {
                    slideDirection = horizontalFlag;
                    DmLog.d("scott", "fling to right");
                    animateOut(0);
                    return true;
                } else if (velocityX < -2000) {
                    DmLog.d("scott", "向左滑动");
                    if (listener != null) {
                        if (slideView.getX() == 0) {
                        }
                    }

                }

            } else {

                if (velocityY > 2000 && ((allowedDirections & verticalFlag) == verticalFlag)) {
                    slideDirection = verticalFlag;
                    animateOut(0);
                    return true;
                } else if (velocityY < -2000) {
                    DmLog.d("scott", "向上滑动");
                    // onFling then returns false, so onTouchEvent goes on to run the half-screen
                    // check for the same up event.
                    if (listener != null) {
                        listener.onFlingUp();
                    }

                }

            }
            return false;
        }
    }
}
