/*
 * Runs a two-step overlay on a dimmed mask: first it cuts out an anchor view, then a target view,
 * with a pointer image placed above the target. show(anchor, target) stores both views and lets
 * the base class inflate and attach the mask. On the mask's first global layout, when sizes are
 * known, it draws the anchor cutout and at once moves on to the target step. A tap on the mask
 * then closes the guide, which stores the disabled flag and detaches everything. The step counter
 * is shared by the layout listener and the click handler and decides which of them does anything.
 */
package com.brivanix.kuaiya.guide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.view.GuideRelativeLayout;
import com.brivanix.library.network.AppSettings;

public class GroupSelectGuide extends GuideOverlay {

    private ImageView iconView;

    private ImageView knowButton;

    /**
     * 0 before the first layout, 1 only briefly inside the layout callback, 2 once the target is
     * highlighted; advanceStep acts only on 1 and 2, so taps before layout do nothing.
     */
    private int step;

    private View anchorView;
    private View targetView;

    private GuideRelativeLayout maskLayout;

    public GroupSelectGuide(Activity activity) {
        super(activity);
    }

    /**
     * Removes itself on its first call, so the anchor cutout and the step advance happen once per
     * inflation; the mask null check skips the work once hide has cleared it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (maskLayout != null) {
                maskLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                getAnchorRect(anchorView);
                step++;
                advanceStep();
            }
        }
    };

    @Override
    public boolean isEnabled() {
        return AppSettings.getInstance().getBoolean("group_select_guide_4.x", true);
    }

    @Override
    public void setShown(boolean shown) {
        AppSettings.getInstance().putBoolean("group_select_guide_4.x", false);
    }

    /**
     * Expects a non-null rect in mask coordinates. Example: a 720x1000 mask and a target rect with
     * top 600 and right 700 give bottomMargin 1000 - 600 + 10 = 410 and rightMargin 720 - 700 + 5
     * = 25, so the button's bottom sits 10px above the target and its right edge 5px inside the
     * target's right edge.
     */
    private void positionButton(Rect rect) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) knowButton
                .getLayoutParams();
        params.bottomMargin = maskLayout.getHeight() - rect.top + 10;
        params.leftMargin = 0;
        params.rightMargin = (maskLayout.getWidth() - rect.right) + 5;
        // Clearing the top and left rules keeps them from conflicting with the bottom and right
        // anchoring that the margins rely on.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        knowButton.setLayoutParams(params);
        knowButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null for a null view and then leaves the cutout as it was.
     */
    private Rect getAnchorRect(View view) {
        Rect rect = null;
        if (view != null) {
            int[] inout = new int[2];
            view.getLocationOnScreen(inout);
            int[] maskinout = new int[2];
            maskLayout.getLocationOnScreen(maskinout);
            // Screen coordinates minus the mask's screen origin give mask-relative ones: a view at
            // (100, 300) over a mask at (0, 75) maps to (100, 225).
            inout[0] -= maskinout[0];
            inout[1] -= maskinout[1];
            rect = new Rect(inout[0], inout[1], inout[0] + view.getWidth(), inout[1]
                    + view.getHeight());
            // The cutout is widened by 5px on the left and right only; the returned rect keeps the
            // view's exact bounds.
            maskLayout.setCutoutRect(new RectF(inout[0] - 5, inout[1], inout[0] + view.getWidth()
                    + 5, inout[1] + view.getHeight()));
        }

        return rect;
    }

    @Override
    public View createView() {
        View view = inflater.inflate(R.layout.guide_circle_page, null);
        knowButton = (ImageView) view.findViewById(R.id.guide_i_know);
        maskLayout = (GuideRelativeLayout) view.findViewById(R.id.mask_view);
        maskLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                advanceStep();
            }
        });

        iconView = (ImageView) view.findViewById(R.id.iv_icon);
        iconView.setVisibility(View.INVISIBLE);
        knowButton.setVisibility(View.INVISIBLE);
        // Sizes and screen positions are zero until layout, so the cutout is computed in this
        // listener rather than here.
        maskLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        maskLayout.setBackColor(activity.getResources().getColor(R.color.color_guide_bg));
        maskLayout.setStrokeEffect(new DashPathEffect(new float[] { activity.getResources()
                .getDimensionPixelOffset(R.dimen.main_guide_dash_width_1),
                activity.getResources().getDimensionPixelOffset(R.dimen.main_guide_dash_width_2) },
                0F), Color.WHITE);
        maskLayout.setStrokeWidth(activity.getResources().getDimensionPixelOffset(
                R.dimen.main_guide_stroke_width));
        return view;
    }

    // step 1 highlights the target view, step 2 closes the guide
    private void advanceStep() {

        if (step == 1) {
            Rect rect = getAnchorRect(targetView);
            // Step is bumped before positioning so that the next mask tap falls into the closing
            // branch.
            step++;
            Bitmap bookshelfBitmap = BitmapFactory.decodeResource(knowButton.getResources(),
                    R.drawable.indicate_image_02_new);
            knowButton.setImageBitmap(bookshelfBitmap);
            positionButton(rect);
        } else if (step == 2) {
            iconView.setImageDrawable(null);
            close();
        }
    }

    /**
     * The views are stored before super.show so that the layout listener registered in createView
     * can read them.
     */
    public void show(View anchor, View target) {
        anchorView = anchor;
        targetView = target;
        super.show();
    }

    /**
     * Unregisters the layout listener in case hide runs before the first layout, and drops all
     * view references.
     */
    @Override
    public void hide() {
        super.hide();
        anchorView = null;
        targetView = null;
        if (maskLayout != null) {
            maskLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        maskLayout = null;
        iconView = null;
        knowButton = null;
    }
}
