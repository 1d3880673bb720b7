package com.brivanix.kuaiya.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brivanix.kuaiya.ui.adpt.DmCategory;

/**
 * One row of the image list: three square thumbnail cells side by side.
 */
public class ResourceInfoView extends LinearLayout {
    private static final int COLUMNS = 3;
    public InfoItemView[] itemViews = new InfoItemView[0];

    public ResourceInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Builds the cells, each itemSize wide and high. The row shows images of any category alike. */
    public void setup(DmCategory category, int itemSize) {
        removeAllViews();
        itemViews = new InfoItemView[COLUMNS];
        for (int i = 0; i < COLUMNS; i++) {
            itemViews[i] = new InfoItemView(getContext(), itemSize);
            addView(itemViews[i], new LayoutParams(itemSize, itemSize));
        }
    }
}
