/*
 * Wraps another adapter and appends one footer row after its rows, whose view type is the current
 * load state: loading, retry, end of list or empty. The attached EndlessScrollListener asks the
 * LoadMoreListener for the next page when the list comes to rest at its end. The show methods move
 * the footer between states and re-announce its row. Footer positions and types are handled here;
 * every other position, type, holder creation and binding is passed to the wrapped adapter, and on
 * grids the footer spans the full width.
 */
package com.brivanix.kuaiya.ui.view.recyclerview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.kuaiya.R;

public class LoadingWrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned as the footer's view type while showFooter is set. It defaults to the loading
     * state.
     */
    private int stateType = TYPE_LOADING;
    /**
     * Footer types sit at Integer.MAX_VALUE - 5 to - 1, so wrapped types must stay clear of them.
     * HeaderFooterAdapter's check keeps its data types at or below Integer.MAX_VALUE - 100.
     */
    private final static int TYPE_BOTTOM = Integer.MAX_VALUE - 2;
    private final static int TYPE_LOADING = Integer.MAX_VALUE - 3;
    private final static int TYPE_RETRY = Integer.MAX_VALUE - 1;
    private final static int TYPE_HIDE_BOTTOM = Integer.MAX_VALUE - 4;
    private final static int TYPE_EMPTY = Integer.MAX_VALUE - 5;

    /**
     * Set by showRetry. It blocks scroll-triggered loads until another state is shown.
     */
    private boolean loadFailed = false;
    /**
     * Adds the footer row to the count. It is true from the start, so a footer shows before any
     * state is set.
     */
    private boolean showFooter = true;
    private Context context;
    private RecyclerView.Adapter wrappedAdapter;
    private LoadMoreListener loadMoreListener;
    private EndlessScrollListener scrollListener;
    /**
     * Each is built on first use and then reused for every holder of its type.
     */
    private View loadingView, retryView, bottomView;
    /**
     * A colour resource id, resolved only when a footer view is first built.
     */
    private int textColor = R.color.black;

    public LoadingWrapperAdapter(Context context, RecyclerView.Adapter wrappedAdapter) {
        this.context = context;
        this.wrappedAdapter = wrappedAdapter;
        // Loads go out only with a listener set, the footer shown and no failed load. showLoading
        // runs first so the footer reads as loading while the request runs.
        scrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMore() {
                if (loadMoreListener != null && showFooter && !loadFailed) {
                    showLoading();
                    loadMoreListener.onLoadMore();
                }
            }
        };
        // A reset or a redrawn row announced on the wrapped adapter alone (the hot-user row, a
        // follow, a banner) reaches the list too; inserts and removals are announced on both.
        wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }
        });
    }

    public void setTextColorRes(int color) {
        textColor = color;
    }

    /**
     * Each show method sets the type first, so showFooterRow redraws or inserts the row already in
     * its new state.
     */
    public void showLoading() {
        stateType = TYPE_LOADING;
        loadFailed = false;
        showFooterRow();
    }

    /**
     * loadFailed stops the scroll listener from loading again until the retry row is tapped or
     * another state is set.
     */
    public void showRetry() {
        stateType = TYPE_RETRY;
        loadFailed = true;
        showFooterRow();
    }

    public void showEnd() {
        stateType = TYPE_BOTTOM;
        loadFailed = false;
        showFooterRow();
    }

    /**
     * The footer is always the last position: a hidden one comes back as a new row, a shown one is
     * redrawn in place.
     */
    private void showFooterRow() {
        // When the footer is hidden, showFooter is set before counting so that getItemCount() - 1
        // is the new row. Example: 10 wrapped rows give 11 and an insert at 10.
        if (showFooter) {
            notifyItemChanged(getItemCount() - 1);
        } else {
            showFooter = true;
            notifyItemInserted(getItemCount() - 1);
        }
    }

    /**
     * The footer row leaves the count, and a full reset is announced rather than a single removal.
     */
    public void hideFooter() {
        stateType = TYPE_HIDE_BOTTOM;
        showFooter = false;
        notifyDataSetChanged();
    }

    public void showNoMore() {
        showEnd();
    }

    public void showEmpty() {
        stateType = TYPE_EMPTY;
        loadFailed = false;
        showFooterRow();
    }

    /**
     * The view is built once and reused by every later holder. The text colour is read only at
     * that point, so setTextColorRes has to be called before the first footer appears.
     */
    private BaseViewHolder createLoadingHolder() {
        if (loadingView == null) {
            loadingView = new TextView(context);
            loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            loadingView.setPadding(20, 20, 20, 20);
            ((TextView) loadingView).setText(R.string.loading);
            ((TextView) loadingView).setTextColor(ContextCompat.getColor(context, textColor));
            ((TextView) loadingView).setGravity(Gravity.CENTER);
        }
        return new BaseViewHolder(loadingView);
    }

    private BaseViewHolder createRetryHolder() {
        if (retryView == null) {
            retryView = new TextView(context);
            retryView.setPadding(20, 20, 20, 20);
            retryView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) retryView).setText("");
            ((TextView) retryView).setTextColor(ContextCompat.getColor(context, textColor));
            ((TextView) retryView).setGravity(Gravity.CENTER);
        }
        return new BaseViewHolder(retryView);
    }

    /**
     * TYPE_BOTTOM and TYPE_EMPTY share one view whose text is chosen only when it is first built.
     * Whichever of the two types is created first sets the text for both.
     */
    private BaseViewHolder createBottomHolder(boolean emptyTips) {
        if (bottomView == null) {
            bottomView = new TextView(context);
            bottomView.setPadding(20, 20, 20, 20);
            bottomView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (!emptyTips) {
                ((TextView) bottomView).setText(R.string.bottom_tips);
            } else {
                ((TextView) bottomView).setText("");
            }
            ((TextView) bottomView).setTextColor(ContextCompat.getColor(context, textColor));
            ((TextView) bottomView).setGravity(Gravity.CENTER);
        }
        return new BaseViewHolder(bottomView);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position, and only while the footer is shown, takes stateType. The wrapped
        // adapter gives every other type by the same position, since the footer follows its rows.
        return position == getItemCount() - 1 && showFooter ? stateType : wrappedAdapter.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_BOTTOM) {
            holder = createBottomHolder(false);
        } else if (viewType == TYPE_LOADING) {
            holder = createLoadingHolder();
        } else if (viewType == TYPE_RETRY) {
            holder = createRetryHolder();
        } else if (viewType == TYPE_EMPTY) {
            holder = createBottomHolder(true);
        } else {
            // Any type that is not a footer state belongs to the wrapped adapter.
            holder = wrappedAdapter.onCreateViewHolder(parent, viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding the retry row installs the click handler on the shared view. A tap asks for a
        // retry and switches the footer back to loading, but only when a listener is set.
        if (holder.getItemViewType() == TYPE_RETRY) {
            retryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loadMoreListener != null) {
                        loadMoreListener.onRetry();
                        showLoading();
                    }
                }
            });
        } else if (!isFooterType(holder.getItemViewType())) {
            wrappedAdapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        setupSpanSize(wrappedAdapter, recyclerView, new SpanSizeProvider() {
            @Override
            public int getSpanSize(GridLayoutManager layoutManager, GridLayoutManager.SpanSizeLookup lookup, int position) {
                // The footer spans every grid column; other positions keep the wrapped lookup's
                // span, or 1 without one.
                if (position == getItemCount() - 1 && showFooter) {
                    return layoutManager.getSpanCount();
                }
                return lookup == null ? 1 : lookup.getSpanSize(position);
            }
        });
        recyclerView.addOnScrollListener(scrollListener);
        // Each footer view is shared by its holders, so a changed row is rebound in place: a
        // cross-fade would attach the same view to a second holder.
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        wrappedAdapter.onViewAttachedToWindow(holder);
        // Staggered grids have no span lookup, so the footer is widened through its layout params
        // as it attaches.
        int position = holder.getLayoutPosition();
        if (position == getItemCount() - 1 && showFooter) {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) lp;
                p.setFullSpan(true);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example: 10 wrapped rows give 11 with the footer shown and 10 when hidden.
        return wrappedAdapter.getItemCount() + (showFooter ? 1 : 0);
    }

    /**
     * onBindViewHolder uses this to keep footer holders away from the wrapped adapter's binding.
     */
    public boolean isFooterType(int type) {
        return type == TYPE_HIDE_BOTTOM || type == TYPE_RETRY || type == TYPE_BOTTOM || type == TYPE_LOADING || type == TYPE_EMPTY;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public LoadingWrapperAdapter setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
        return this;
    }

    /**
     * Calls the wrapped adapter's onAttachedToRecyclerView first, so any lookup it installs on a
     * GridLayoutManager is the one captured here and consulted for non-footer positions.
     */
    public static void setupSpanSize(RecyclerView.Adapter adapter, RecyclerView recyclerView, final SpanSizeProvider provider) {
        adapter.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            final GridLayoutManager.SpanSizeLookup defaultLookup = gridLayoutManager.getSpanSizeLookup();
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return provider.getSpanSize(gridLayoutManager, defaultLookup, position);
                }
            });
            gridLayoutManager.setSpanCount(gridLayoutManager.getSpanCount());
        }
    }

    /**
     * onLoadMore is called for scroll-triggered loads. onRetry is called when the retry footer is
     * tapped, after which the footer returns to loading.
     */
    public interface LoadMoreListener {
        void onLoadMore();
        void onRetry();
    }

    /**
     * Lets the caller set span sizes from the grid and the lookup that was in place before.
     */
    public interface SpanSizeProvider {
        int getSpanSize(GridLayoutManager layoutManager, GridLayoutManager.SpanSizeLookup lookup, int position);
    }

}
