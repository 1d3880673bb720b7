/*
 * Turns raw touch events into drag, fling and pinch-scale callbacks on one OnGestureListener.
 * create picks the richest helper the SDK supports, and each subclass extends the one below it.
 * The base class tracks one pointer and a velocity tracker; the multi-touch layer keeps the
 * tracked pointer valid when fingers lift. The scale layer feeds every event to a
 * ScaleGestureDetector before the drag logic runs. Events must arrive in order, starting with
 * ACTION_DOWN, because DOWN resets the drag state and obtains the tracker that MOVE and UP use.
 */
package com.brivanix.kuaiya.es.ui.widget.photoview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * 处理单手拖拽和双手缩放的助手
 */
public abstract class TouchHelper {

    /**
     * Set by create right after construction; every callback below goes through it.
     */
    OnGestureListener listener;


    public static TouchHelper create(Context context, OnGestureListener listener) {
        TouchHelper helper;
        // Below Eclair only single-touch is handled, below Froyo multi-touch without pinch, and
        // from Froyo on pinch scaling too.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
            helper = new BaseTouchHelper(context);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            helper = new MultiTouchHelper(context);
        } else {
            helper = new ScaleHelper(context);
        }
        helper.listener = listener;
        return helper;
    }


    public interface OnGestureListener {

        void onFling(float startX, float startY, float velocityX, float velocityY);

        void onDrag(float dx, float dy);

        void onScale(float scaleFactor, float focusX, float focusY);

    }

    public abstract boolean onTouchEvent(MotionEvent event);

    public abstract boolean isScaling();

    private static class BaseTouchHelper extends TouchHelper {

        final float minFlingVelocity;
        final float touchSlop;
        /**
         * Position of the tracked pointer at the last reported drag, or at DOWN while no drag has
         * started yet.
         */
        float lastX;
        float lastY;
        private VelocityTracker velocityTracker;
        /**
         * Stays false until the pointer has moved at least touchSlop from the DOWN point; no drag
         * or fling is reported before that.
         */
        private boolean isDragging;

        public BaseTouchHelper(Context context) {
            final ViewConfiguration configuration = ViewConfiguration.get(context);
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            touchSlop = configuration.getScaledTouchSlop();
        }

        float getPointerX(MotionEvent event) {
            return event.getX();
        }

        float getPointerY(MotionEvent event) {
            return event.getY();
        }

        @Override
        public boolean isScaling() {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    // A fresh tracker per gesture; it is recycled on UP or CANCEL.
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);

                    lastX = getPointerX(event);
                    lastY = getPointerY(event);

                    // Clears the flag left by the previous gesture, including one that ended in
                    // CANCEL.
                    isDragging = false;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    final float x = getPointerX(event);
                    final float y = getPointerY(event);

                    // While not dragging, lastX and lastY keep the DOWN position, so this delta is
                    // measured from where the finger went down. With slop 8, a move to 6 px right
                    // does not start a drag; a move to 9 px does and reports onDrag(9, 0), the
                    // whole distance moved.
                    final float dx = x - lastX;
                    final float dy = y - lastY;

                    if (!isDragging) {
                        // Use Pythagoras to see if drag exceeds touch slop
                        isDragging = Math.sqrt((dx * dx) + (dy * dy))
                                >= touchSlop;
                    }

                    // The tracker only gets moves made after the slop is passed, so the fling
                    // velocity ignores the movement before the drag started.
                    if (isDragging) {
                        listener.onDrag(dx, dy);
                        // Update the last x/y values
                        lastX = x;
                        lastY = y;

                        if (velocityTracker != null) {
                            velocityTracker.addMovement(event);
                        }
                    }

                    break;
                }

                // No fling on cancel; only the tracker is released.
                case MotionEvent.ACTION_CANCEL: {
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (isDragging) {
                        if (velocityTracker != null) {

                            lastX = getPointerX(event);
                            lastY = getPointerY(event);

                            velocityTracker.addMovement(event);
                            // Units of 1000 give velocities in pixels per second.
                            velocityTracker.computeCurrentVelocity(1000);

                            final float xVelocity = velocityTracker.getXVelocity();
                            final float yVelocity = velocityTracker.getYVelocity();

                            // If the velocity reaches minVelocity, perform a fling
                            if (Math.max(Math.abs(xVelocity), Math.abs(yVelocity)) >= minFlingVelocity) {
                                // The velocities are negated before they are passed on. Example:
                                // with velocities (1200, -300) and a minimum of 50, the larger
                                // magnitude 1200 qualifies, so onFling gets (-1200, 300).
                                listener.onFling(lastX, lastY, -xVelocity, -yVelocity);
                            }
                        }
                    }
                    // Released whether or not a fling happened, so each gesture's tracker is
                    // recycled exactly once.
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
                }
            }
            // Claims every event, so the view keeps receiving the rest of the gesture.
            return true;
        }
    }


    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static class MultiTouchHelper extends BaseTouchHelper {

        /**
         * Id of the finger being tracked, or -1 between gestures.
         */
        private int activePointerId = -1;
        /**
         * Index of that finger in the current event, recomputed before each event is handed to the
         * base logic.
         */
        private int activePointerIndex = 0;

        public MultiTouchHelper(Context context) {
            super(context);
        }

        @Override
        float getPointerX(MotionEvent event) {
            // If the index is not valid for this event and the lookup throws, the primary pointer
            // is read instead.
            try {
                return event.getX(activePointerIndex);
            } catch (Exception e) {
                return event.getX();
            }
        }

        @Override
        float getPointerY(MotionEvent event) {
            try {
                return event.getY(activePointerIndex);
            } catch (Exception e) {
                return event.getY();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The mask removes the pointer-index bits, so pointer-up events for any finger reach
            // the cases below.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // The first finger down becomes the tracked one.
                    activePointerId = event.getPointerId(0);
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    activePointerId = -1;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // The index sits in the high byte of the action. For example, action 0x0106
                    // gives (0x0106 & 0xFF00) >> 8 = 1, the second pointer.
                    final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);
                    // When the tracked finger lifts, tracking moves to index 1 if index 0 lifted,
                    // or to index 0 otherwise. lastX and lastY take the new finger's position, so
                    // the next delta does not jump by the distance between the fingers.
                    if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        activePointerId = event.getPointerId(newPointerIndex);
                        lastX = event.getX(newPointerIndex);
                        lastY = event.getY(newPointerIndex);
                    }
                    break;
            }
            // Without an active id, pointer 0's id is looked up; findPointerIndex returns -1 if
            // the id is not in this event, and the getters then fall back.
            final int pointerIndex = event.findPointerIndex(activePointerId != -1 ? activePointerId : 0);
            activePointerIndex = pointerIndex;

            return super.onTouchEvent(event);
        }
    }


    @TargetApi(Build.VERSION_CODES.FROYO)
    private static class ScaleHelper extends MultiTouchHelper {

        private final ScaleGestureDetector.OnScaleGestureListener scaleListener
                = new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Returning true tells the detector the scale was consumed, so each call reports
                // the factor since the previous call rather than since the pinch began.
                listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Accepts every pinch as soon as the detector recognises it.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        };


        private final ScaleGestureDetector detector;

        public ScaleHelper(Context context) {
            super(context);
            detector = new ScaleGestureDetector(context, scaleListener);
        }

        @Override
        public boolean isScaling() {
            // Drag handling still runs during a pinch; this lets a caller tell the two apart.
            return detector.isInProgress();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The detector sees each event before the drag logic, and its result is ignored
            // because the drag logic's true is returned.
            detector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }
    }

}
