/*
 * Keeps an empty view's visibility in step with the adapter's item count. setAdapter moves one
 * observer from the old adapter to the new one. The observer, setAdapter and setEmptyView all end
 * in updateEmptyView, so the two setters can be called in either order.
 */
package com.brivanix.kuaiya.ui.view.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The list of a detail screen (layout id recyclerview): a DmRecyclerView that shows an empty view,
 * put beside it in its parent, while its adapter has no items.
 */
public class DmRecyclerViewWrapper extends DmRecyclerView {
    private View emptyView;

    /**
     * One instance is reused for every adapter; setAdapter unregisters it from the previous
     * adapter so that only the current adapter drives the empty view.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public DmRecyclerViewWrapper(Context context) {
        super(context);
    }

    public DmRecyclerViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmptyView(View view) {
        emptyView = view;
        // view must not be null; it is added to this list's parent only when it has no parent yet
        // and the list is already inside a ViewGroup.
        if (view.getParent() == null && getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).addView(view);
        }
        updateEmptyView();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            // Having no adapter counts as empty: zero items shows the view and three items hide
            // it.
            boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? VISIBLE : GONE);
        }
    }
}
