/*
 * A LinearLayoutManager whose vertical scrolling follows the base class while scrollable is true
 * and is refused otherwise; the flag starts true.
 */
package com.brivanix.kuaiya.ui.activity.recordtool;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    private boolean scrollable = true;

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollVertically() {
        if (scrollable) {
            return super.canScrollVertically();
        }
        return scrollable;
    }
}
