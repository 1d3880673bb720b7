/*
 * Turns each child view into a tab. Clicking a tab selects it: the old tab loses its selected
 * state and its indicator child is hidden, the new tab's indicator is shown, and the listener
 * receives the new and previous index. Tapping the current tab goes through a timing check
 * instead; two such taps within 300 ms post a reselect message, which the handler turns into
 * onTabReselected. setCurrentTab takes the same path with fromUser false.
 */
package com.brivanix.kuaiya.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brivanix.kuaiya.R;

public class DmTabBar extends LinearLayout {

    public interface OnTabChangeListener {
        void onTabSelected(int position, boolean fromUser, int lastPosition);
        void onTabReselected(int position);
    }

    private OnTabChangeListener listener;
    /**
     * -1 until the first selection. previousTab holds the index from before the latest change and
     * is passed to the listener as lastPosition.
     */
    private int selectedTab = -1;
    private int previousTab = -1;

    public DmTabBar(Context context) {
        super(context);
    }

    public DmTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void selectTab(int tabIndex, boolean fromUser) {
        // Out-of-range indexes and the current tab both take this branch, and neither selects
        // anything.
        if (tabIndex < 0 || tabIndex >= getTabCount() || tabIndex == selectedTab) {
            // two taps within 300 ms count as a reselect
            previousTapTime = lastTapTime;
            lastTapTime = System.currentTimeMillis();
            if (lastTapTime - previousTapTime < 300) {
                // Zeroing both times stops a third tap from pairing with the second. Example: taps
                // at 1000 and 1200 ms differ by 200, so the queued single-tap message is removed
                // and a reselect is sent.
                previousTapTime = lastTapTime = 0;
                handler.removeMessages(MSG_TAB_SELECTED);
                handler.sendEmptyMessage(MSG_TAB_RESELECTED);
            }else {
                // A lone tap queues MSG_TAB_SELECTED 310 ms later, just past the pairing window,
                // so that a second tap can still remove it.
                handler.sendEmptyMessageDelayed(MSG_TAB_SELECTED, 310);
            }

            return;
        }



        if (selectedTab != -1) {
            View tab = getTabView(selectedTab);
            View indicator = tab.findViewById(R.id.indicator);
            if (indicator != null) {
                indicator.setVisibility(View.GONE);
            }
            tab.setSelected(false);
        }

        previousTab = selectedTab;

        selectedTab = tabIndex;

        View tab = getTabView(selectedTab);
        View indicator = tab.findViewById(R.id.indicator);
        if (indicator != null) {
            indicator.setVisibility(View.VISIBLE);
        }
        tab.setSelected(true);

        if (listener != null) {
            listener.onTabSelected(tabIndex, fromUser, previousTab);
        }
    }
    private static final int MSG_TAB_SELECTED = 0x1;
    private static final int MSG_TAB_RESELECTED = 0x2;


    /**
     * Created with no Looper argument, so it handles messages on the thread that built the view.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TAB_RESELECTED:
                    if (listener != null) {
                        listener.onTabReselected(selectedTab);
                    }
                    break;

            }
        }
    };
    long previousTapTime = 0;
    long lastTapTime = 0;
    public void setCurrentTab(int index) {
        selectTab(index, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only children present when inflation ends get a click listener, each one bound to its
        // own index.
        for (int i = 0; i < getTabCount(); i++) {
            View v = getTabView(i);
            v.setOnClickListener(new TabClickListener(i));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the state on to every tab, so disabled tabs stop reacting to clicks.
        super.setEnabled(enabled);
        int tabCount =getTabCount();
        for (int i = 0; i < tabCount; i++) {
            View v = getTabView(i);
            v.setEnabled(enabled);
        }
    }

    /**
     * Every child counts as a tab, in child order.
     */
    public int getTabCount() {
        return getChildCount();
    }

    public View getTabView(int index) {
        return this.getChildAt(index);
    }

    private class TabClickListener implements View.OnClickListener {

        private final int tabIndex;

        private TabClickListener(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        @Override
        public void onClick(View v) {
            selectTab(this.tabIndex, true);
        }
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        this.listener = listener;
    }
}
