/*
 * A header strip for recommendation cards: a divider line, an icon and a tip text, inflated from
 * one layout. The containing cards set the icon and tip once at construction and set the divider
 * on every bind.
 */
package com.brivanix.kuaiya.ui.view.reviewcard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.kuaiya.R;

public class RecTopView extends FrameLayout {

    private View dividerView;
    private ImageView iconView;
    private TextView tipView;

    public RecTopView(Context context) {
        this(context, null);
    }

    public RecTopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecTopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_rec_top, this);
        dividerView = findViewById(R.id.view_divide);
        iconView = (ImageView) findViewById(R.id.imageview_icon);
        tipView = (TextView) findViewById(R.id.textview_tip);
    }

    /**
     * Takes a drawable resource id, not a Bitmap or Drawable.
     */
    public void setIcon(int res) {
        iconView.setImageResource(res);
    }

    /**
     * Takes a string resource id, resolved by TextView.setText(int).
     */
    public void setTip(int res) {
        tipView.setText(res);
    }

    public void setDividerHidden(boolean hide) {
        // GONE, rather than INVISIBLE, removes the divider's space entirely, so the first card in
        // a list sits flush at the top.
        dividerView.setVisibility(hide ? View.GONE : View.VISIBLE);
    }
}
