/*
 * Shows each Category as a CategoryView in a list that can carry headers and footers. All rows
 * share one Glide request manager, made from the adapter's context, for their thumbnails. Tapping
 * a row turns its category into JSON and opens MaterialCategoryActivity with it.
 */
package com.brivanix.kuaiya.ui.activity.recordacting.category;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.ui.view.recyclerview.BaseViewHolder;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;

public class CategoryAdapter extends HeaderFooterAdapter<Category> {

    /**
     * Made once in the constructor and handed to every CategoryView bind, so rows never create
     * their own.
     */
    private RequestManager glide;

    public CategoryAdapter(Context c) {
        super(c);
        glide = Glide.with(c);
    }

    @Override
    public BaseViewHolder<Category> createItemHolder(ViewGroup parent, int viewType) {
        return new CategoryHolder(new CategoryView(context));
    }

    @Override
    public void bindItemHolder(BaseViewHolder<Category> holder, int position) {
        holder.bind(getItem(position), position);
    }

    private class CategoryHolder extends BaseViewHolder<Category> {

        public CategoryHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final Category category, int position) {
            ((CategoryView) itemView).bind(category, glide);
            // The listener is replaced on each bind, so a recycled view always opens the category
            // it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MaterialCategoryActivity.start(context, category.toJson());
                }
            });
        }
    }
}
