package com.brivanix.kuaiya.ui.view.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A holder that wraps any view. Subclasses override bind to fill it from an item.
 */
public class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    /**
     * The Constructor.
     *
     * @param itemView The item view.
     */
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Binds the item at the given position. Does nothing by default.
     *
     * @param item     The item to use for setting up the view.
     * @param position the position.
     */
    public void bind(T item, int position) {
    }
}
