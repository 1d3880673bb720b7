/*
 * A TextView that always reports itself as focused. Android runs a marquee ellipsize only on a
 * focused or selected view, so this text scrolls without real focus.
 */
package com.brivanix.kuaiya.ui.activity.actingplay;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class AutoMarqueeText extends AppCompatTextView {

    public AutoMarqueeText(Context context) {
        super(context);
    }

    public AutoMarqueeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoMarqueeText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
