package com.brivanix.kuaiya.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A small menu dialog at the bottom of the screen: an optional title and a vertical list of items.
 */
public class PopupMenu extends Dialog {
    private final LinearLayout list;
    private final TextView titleView;
    private final int pad;

    /** @param cancelOnTouchOutside whether a touch outside the menu closes it */
    public PopupMenu(Activity activity, boolean cancelOnTouchOutside) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        pad = (int) (14 * activity.getResources().getDisplayMetrics().density);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        titleView = new TextView(activity);
        titleView.setPadding(pad, pad, pad, pad);
        titleView.setGravity(Gravity.CENTER);
        list.addView(titleView);
        setContentView(list);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /** The title row; it is shown when it has text. */
    public TextView getTitleView() {
        return titleView;
    }

    public void addItem(PopupMenuItem item) {
        TextView row = new TextView(getContext());
        row.setPadding(pad, pad, pad, pad);
        row.setGravity(Gravity.CENTER);
        row.setTextColor(Color.BLACK);
        row.setTextSize(16);
        list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        item.bind(row);
    }

    @Override
    public void show() {
        titleView.setVisibility(TextUtils.isEmpty(titleView.getText()) ? View.GONE : View.VISIBLE);
        super.show();
    }
}
