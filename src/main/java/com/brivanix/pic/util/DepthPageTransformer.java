/*
 * Hides pages at or beyond one page away, leaves pages left of centre untouched, and holds pages
 * right of centre in place while they fade and scale.
 */
package com.brivanix.pic.util;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page change where the leaving page fades and shrinks behind the coming one.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            page.setAlpha(0);
        } else if (position <= 0) {
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else {
            page.setAlpha(1 - position);
            page.setTranslationX(page.getWidth() * -position);
            // At position 0.5 the page has alpha 0.5, is shifted back half a width and is scaled
            // to 0.75 + 0.25 * 0.5 = 0.875.
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
