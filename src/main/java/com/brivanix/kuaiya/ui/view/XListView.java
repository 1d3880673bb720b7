package com.brivanix.kuaiya.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivanix.kuaiya.R;

/**
 * A ListView with a load-more footer. While loading is enabled the footer shows, and when it
 * scrolls into view the listener's onLoadMore runs once, until stopLoadMore.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface LoadMoreListener {
        void onLoadMore();
    }

    private final TextView footerText;
    private LoadMoreListener listener;
    private OnScrollListener scrollListener;
    private boolean pullLoadEnable;
    private boolean loading;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        footerText = new TextView(context);
        footerText.setGravity(Gravity.CENTER);
        footerText.setPadding(pad, pad, pad, pad);
        footerText.setVisibility(View.GONE);
        // The text sits in a wrapper so that hiding it leaves a footer row of no height.
        FrameLayout footer = new FrameLayout(context);
        footer.addView(footerText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
        super.setOnScrollListener(this);
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
        if (enable && !loading) {
            footerText.setText(R.string.xlistview_footer_more);
        }
    }

    public void stopLoadMore() {
        loading = false;
        footerText.setText(R.string.xlistview_footer_more);
    }

    public void setXListViewListener(LoadMoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The footer is the last row: once it is in view, the next page is asked for.
        if (pullLoadEnable && !loading && listener != null && visibleItemCount > 0
                && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            footerText.setText(R.string.loading);
            listener.onLoadMore();
        }
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
