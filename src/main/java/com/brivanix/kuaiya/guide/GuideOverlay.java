/*
 * Base for one-shot guide overlays attached to the activity's content view. The constructor adds a
 * touch-swallowing blocker, show inflates the subclass view and stacks it on top, and hide removes
 * both and nulls the container, so an instance cannot be shown again after hiding. Subclasses
 * supply the enabled flag, its persistence and the view.
 */
package com.brivanix.kuaiya.guide;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class GuideOverlay {

    protected View blockerView;

    protected View guideView;

    protected ViewGroup container;

    protected Activity activity;

    protected LayoutInflater inflater;

    private boolean shown;

    public GuideOverlay(Activity activity) {
        // isEnabled runs here before subclass field initializers, so overrides must not depend on
        // subclass instance state; when disabled, container stays null and show returns false.
        if (isEnabled()) {
            this.activity = activity;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // full-screen view that swallows touches until the guide is removed
            blockerView = new View(activity);
            if (container == null) {
                container = (ViewGroup) activity.findViewById(android.R.id.content);
            }
            // MATCH_PARENT for width and height, so the blocker covers the whole content
            // area.
            container.addView(blockerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            blockerView.setClickable(true);
            blockerView.setFocusableInTouchMode(true);
        }
    }

    public boolean show() {
        // The null container also covers an instance that has already been hidden.
        if (!isEnabled() || container == null) {
            hide();
            return false;
        }
        if (shown) {
            return true;
        }
        if (guideView == null) {
            guideView = createView();
        }
        if (guideView == null) {
            hide();
            return false;
        }
        guideView.setClickable(true);
        guideView.setFocusableInTouchMode(true);

        if (guideView.getParent() != container) {
            container.addView(guideView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Raises the guide above the blocker, which was added first.
        guideView.bringToFront();
        guideView.setVisibility(View.VISIBLE);
        shown = true;
        return true;
    }

    public void hide() {
        shown = false;
        // removeView on a null container throws; these catches let hide run on disabled or already
        // hidden instances.
        try {
            container.removeView(guideView);
        } catch (Exception ignored) {

        }

        try {
            container.removeView(blockerView);
        } catch (Exception ignored) {

        }

        guideView = null;
        blockerView = null;
        container = null;
    }

    /**
     * Persists the guide as done before detaching it.
     */
    public void close() {
        setShown(false);
        hide();
    }

    public abstract boolean isEnabled();

    public abstract void setShown(boolean shown);

    public abstract View createView();

}
