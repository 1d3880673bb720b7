/*
 * Adapter base that puts registered header views before a subclass's data rows, then an optional
 * header-layout row, then an optional footer row last. Each position maps to a view type that
 * keeps these regions apart: Integer.MIN_VALUE + 1 up to -3 for headers, -2 for the header-layout
 * row, -1 for the footer, and 0 to Integer.MAX_VALUE - 100 for data rows from getItemType.
 * onCreateViewHolder and onBindViewHolder route by that type, handing data rows to
 * createItemHolder and bindItemHolder with the header count subtracted. Data-changing methods keep
 * their notices offset by the header count.
 */
package com.brivanix.kuaiya.ui.view.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class HeaderFooterAdapter<T> extends RecyclerView.Adapter<BaseViewHolder<T>> {
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Data rows. Index i here is adapter position getHeaderCount() + i.
     */
    protected List<T> items = new ArrayList<>();

    /**
     * Its row appears only while it has children, and sits just before the footer.
     */
    private LinearLayout headerLayout;

    private View footerView;
    private boolean footerEnabled;

    /**
     * Headers in display order. An index here equals the header's adapter position.
     */
    private List<View> headerViews;
    /**
     * Together with headerTypesByView, a two-way map between each header view and the unique type
     * it was given, so onCreateViewHolder can turn a type back into its view.
     */
    private Map<Integer, View> headerViewsByType;
    private Map<View, Integer> headerTypesByView;

    private int headerTypeStart; // 用于标识 header 区域的起始 Type
    private int headerTypeEnd;   // 用于标识 header 区域的结束 Type
    private int headerTypeCounter; // 用于递增 header View 的 Type

    private int typeUpperBound; // Type 上(下)界
    /**
     * Data-row types above this are rejected by checkViewType. That leaves the top 100 values free
     * for wrapper types such as the footer states in LoadingWrapperAdapter.
     */
    private int maxValidType;
    private int nextTypeBase;

    public HeaderFooterAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        headerViews = new ArrayList<View>();
        headerViewsByType = new HashMap<Integer, View>();
        headerTypesByView = new HashMap<View, Integer>();
        // Header types run from Integer.MIN_VALUE to -3, below the reserved -2 and -1, so they can
        // never overlap item types, which checkViewType keeps at 0 or above.
        headerTypeStart = Integer.MIN_VALUE;
        headerTypeEnd = -3;
        // The counter is incremented before use, so the first header gets Integer.MIN_VALUE + 1.
        // Types are never reused after a removal.
        headerTypeCounter = headerTypeStart;

        typeUpperBound = Integer.MAX_VALUE;
        maxValidType = typeUpperBound - 100;
        nextTypeBase = maxValidType;

        headerLayout = new LinearLayout(context);
        headerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerLayout.setOrientation(LinearLayout.VERTICAL);
    }

    public abstract BaseViewHolder<T> createItemHolder(ViewGroup parent, int viewType);

    public abstract void bindItemHolder(BaseViewHolder<T> holder, int position);

    public final void addHeaderView(View headerView) {
        addHeaderView(headerView, false);
    }

    /**
     * A view that was already added is ignored. With animate, the insert is announced at the new
     * header's index, which is also its adapter position because headers come first.
     */
    public final void addHeaderView(View headerView, boolean animate) {
        if (headerView == null) {
            throw new RuntimeException("headerView cannot be null");
        }
        if (headerViews.contains(headerView)) {
            return;
        }
        headerViews.add(headerView);
        headerTypeCounter++;
        headerViewsByType.put(headerTypeCounter, headerView);
        headerTypesByView.put(headerView, headerTypeCounter);
        if (animate) {
            notifyItemInserted(headerViews.size() - 1);
        } else {
            notifyDataSetChanged();
        }
    }

    public final void removeHeaderView(View headerView) {
        removeHeaderView(headerView, false);
    }

    public final void removeAllHeaderViews() {
        // 遍历副本，避免删除时修改正在遍历的列表
        for (View headerView : new ArrayList<>(headerViews)) {
            removeHeaderView(headerView, false);
        }
    }

    /**
     * Removing an unknown view does nothing. The index is read before removal so the animated
     * notice points at the row the header held.
     */
    public final void removeHeaderView(View headerView, boolean animate) {
        if (headerViews.contains(headerView)) {
            int index = headerViews.indexOf(headerView);
            int type = headerTypesByView.remove(headerView);
            headerViews.remove(index);
            headerViewsByType.remove(type);
            if (animate) {
                notifyItemRemoved(index);
            } else {
                notifyDataSetChanged();
            }
        }
    }

    public int getHeaderLayoutCount() {
        return headerLayout == null ? 0 : headerLayout.getChildCount();
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    /**
     * True only for header types; -2 and -1 lie above headerTypeEnd.
     */
    private boolean isHeaderType(int itemViewTypes) {
        return itemViewTypes >= headerTypeStart && itemViewTypes <= headerTypeEnd;
    }

    public void replaceData(List<T> data) {
        items.clear();
        if (data != null && !data.isEmpty()) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * With notify false, the insert range starts after the headers and the old rows. Example: 1
     * header, 4 rows and 3 added give start 5 and count 3.
     */
    public void addData(List<T> data, boolean notify) {
        if (data == null || data.isEmpty()) {
            return;
        }
        items.addAll(data);
        if (notify) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(getHeaderCount() + items.size() - data.size(), data.size());
        }
    }

    public void addData(List<T> data) {
        addData(data, true);
    }

    /**
     * position is a data index and is checked only by List.add, which throws when it is below 0 or
     * above the size.
     */
    public void addItem(T item, int position) {
        items.add(position, item);
        notifyDataSetChanged();
    }

    public void removeItem(T item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions are ignored, and the removal notice is shifted by the header count.
     */
    public void removeItemAt(int position) {
        if (position > -1 && items.size() >= position + 1) {
            items.remove(position);
            notifyItemRemoved(getHeaderCount() + position);
        }
    }

    public List<T> getData() {
        return items;
    }

    public void clearData() {
        items.clear();
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    /**
     * Returns null for positions outside the data instead of throwing.
     */
    public T getItem(int pos) {
        return pos >= 0 && pos < items.size() ? items.get(pos) : null;
    }

    /**
     * A copy is passed because replaceData clears items before copying from its argument; passing
     * items itself would empty the list.
     */
    void setFooterEnabled(boolean enabled) {
        if (footerEnabled != enabled) {
            footerEnabled = enabled;
            replaceData(new LinkedList<T>(items));
        }
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
        notifyDataSetChanged();
    }

    public View getFooterView() {
        return footerView;
    }

    @Override
    public final int getItemCount() {
        int itemCount;
        if (footerEnabled && footerView != null) {
            // Example: 2 headers, 3 rows, footer on and an empty header layout give 6. Headers
            // take 0–1, rows 2–4 and the footer 5.
            itemCount = getHeaderCount() + getDataCount() + (getHeaderLayoutCount() == 0 ? 1 : 2);
        } else {
            itemCount = getHeaderCount() + getDataCount() + (getHeaderLayoutCount() == 0 ? 0 : 1);
        }
        return itemCount;
    }

    public int getDataCount() {
        return items.size();
    }

    public boolean isFooterEnabled() {
        return footerEnabled;
    }

    @Override
    public final int getItemViewType(int position) {
        int type;
        if (position < getHeaderCount()) {
            // Headers come first, so the position indexes headerViews directly.
            type = headerTypesByView.get(headerViews.get(position));
        } else if (footerEnabled && position == getItemCount() - 1 && footerView != null) {
            type = -1; // footer
        } else if (position == getItemCount() - (footerEnabled && footerView != null ? 2 : 1) && getHeaderLayoutCount() > 0) {
            type = -2; // header 布局
        } else {
            // Data rows get the subclass's type, which is then range-checked.
            type = getItemType(position - getHeaderCount());
            checkViewType(type);
        }
        return type;
    }

    private void checkViewType(int type) {
        if (type < 0 || type > maxValidType) {
            throw new RuntimeException("adapterItemViewType's value" + type + " is not valid : ,valid value is between 0 ~ Integer.MAX_VALUE-100");
        }
    }

    public int getItemType(int position) {
        return 0;
    }

    @Override
    public final BaseViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder<T> holder;
        if (viewType == -1) {
            holder = createFooterHolder(parent, viewType);
        } else if (viewType == -2) {
            holder = new BaseViewHolder<>(headerLayout);
        } else if (isHeaderType(viewType)) {
            holder = createHeaderHolder(parent, viewType);
        } else {
            holder = createItemHolder(parent, viewType);
        }
        return holder;
    }

    private BaseViewHolder<T> createHeaderHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder<>(headerViewsByType.get(viewType));
    }

    protected BaseViewHolder<T> createFooterHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder<>(footerView);
    }

    @Override
    public final void onBindViewHolder(BaseViewHolder<T> holder, int position) {
        // The type is recomputed from the position rather than read from the holder. Header rows
        // get only the empty bindHeaderHolder.
        int viewType = getItemViewType(position);
        if (viewType == -1) {
            bindFooterHolder(holder, position);
        } else if (isHeaderType(viewType)) {
            bindHeaderHolder(holder, position);
        } else {
            // Subclasses receive the data index, not the adapter position.
            bindItemHolder(holder, position - getHeaderCount());
        }
    }

    private void bindHeaderHolder(BaseViewHolder holder, int position) {
    }

    protected void bindFooterHolder(BaseViewHolder<T> holder, int position) {
    }

    /**
     * The row of data index position changed; the header count is added.
     */
    public final void notifyItemAdded(int position) {
        notifyItemChanged(getHeaderCount() + position);
    }
}
