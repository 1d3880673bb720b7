/*
 * Hides the soft keyboard when a touch lands outside the focused EditText, while letting callers
 * exempt chosen views. hideSoftInputOnTouchOutside takes an activity's touch event and acts only
 * on ACTION_DOWN. It uses isTouchInside both for the exempt views and for the focused field.
 */
package com.brivanix.kuaiya.util;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.List;

public class SoftInputHelper {
    /**
     * 点击⾮EditText区域时，隐藏输⼊法
     */
    public static void hideSoftInputOnTouchOutside(Activity activity, MotionEvent event, List<View> outsideViews) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 点击指定区域时，不收起键盘
            if (outsideViews != null && !outsideViews.isEmpty()) {
                for (View outside : outsideViews) {
                    if (isTouchInside(outside, event)) {
                        return;
                    }
                }
            }

            View focusView = activity.getCurrentFocus();
            // 如果当前焦点的View是EditText且点击的区域为非EditText区域，则收起键盘
            if (isOutsideEditText(focusView, event)) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // focusView is non-null here because isOutsideEditText returns false for null.
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * 获取事件是否在View区域内部
     */
    private static boolean isTouchInside(View view, MotionEvent event) {
        // Compares raw screen coordinates with the view's on-screen bounds using strict
        // inequalities, so a touch exactly on an edge counts as outside. A view at left 100 and 50
        // pixels wide accepts only rawX values strictly between 100 and 150.
        boolean isInside = false;
        if (view != null && event != null) {
            int[] leftTop = {0, 0};//获取View当前的location位置
            view.getLocationOnScreen(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            isInside = (event.getRawX() > left && event.getRawX() < right && event.getRawY() > top
                    && event.getRawY() < bottom);
        }

        return isInside;
    }

    /**
     * 判断当前View是否为EditText且点击在其区域之外
     */
    private static boolean isOutsideEditText(View v, MotionEvent event) {
        // No focus, or focus on anything other than an EditText, returns false, so the keyboard is
        // left open.
        if (v == null || !(v instanceof EditText)) {
            return false;
        }

        return !isTouchInside(v, event);
    }
}
