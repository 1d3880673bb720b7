package com.brivanix.kuaiya.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brivanix.kuaiya.R;

/**
 * One thumbnail cell of a ResourceInfoView: the thumb, a cover shown while selected, a check box
 * in its tap area at the top right, a checked mark and a hidden-file tag (both bottom left).
 */
public class InfoItemView extends FrameLayout {
    public ImageView thumb;
    public View checkArea;
    public View checkedMark;
    public CheckBox checkBox;
    public View selectedCover;

    public InfoItemView(Context context, int itemSize) {
        super(context);
        int mark = itemSize / 10;
        thumb = new ImageView(context);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumb, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        selectedCover = new View(context);
        selectedCover.setId(R.id.selector_cover);
        selectedCover.setBackgroundColor(0x66000000);
        selectedCover.setVisibility(View.INVISIBLE);
        addView(selectedCover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        checkedMark = new View(context);
        checkedMark.setBackgroundColor(0xFF4CAF50);
        checkedMark.setVisibility(View.GONE);
        addView(checkedMark, new LayoutParams(mark, mark, Gravity.LEFT | Gravity.BOTTOM));
        View hideTag = new View(context);
        hideTag.setId(R.id.hideTag);
        hideTag.setBackgroundColor(0xA3000000);
        hideTag.setVisibility(View.GONE);
        LayoutParams lp = new LayoutParams(mark, mark, Gravity.LEFT | Gravity.BOTTOM);
        lp.leftMargin = mark;
        addView(hideTag, lp);
        // The check box only shows the state; taps on the area around it go to checkArea's listener.
        checkBox = new CheckBox(context);
        checkBox.setId(R.id.checkbox);
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        FrameLayout area = new FrameLayout(context);
        area.addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
        checkArea = area;
        addView(checkArea, new LayoutParams(itemSize / 2, itemSize / 2, Gravity.RIGHT | Gravity.TOP));
    }
}
