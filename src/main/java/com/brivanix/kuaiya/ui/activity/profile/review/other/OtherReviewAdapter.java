/*
 * Builds list rows for RecommendModel items. Each row is a new OtherReviewCard wrapped in a
 * holder. Binding passes the item, its position, and the click listener and image loader given to
 * the constructor straight through to the card.
 */
package com.brivanix.kuaiya.ui.activity.profile.review.other;

import android.content.Context;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.ui.activity.profile.review.reviewcard.OtherReviewCard;
import com.brivanix.kuaiya.ui.view.recyclerview.BaseViewHolder;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;

/**
 * 他人视频列表适配器
 */
public class OtherReviewAdapter extends HeaderFooterAdapter<RecommendModel> {

    private ItemChildListener listener;
    private RequestManager imageLoader;

    public OtherReviewAdapter(Context context, ItemChildListener listener, RequestManager imageLoader) {
        super(context);
        this.listener = listener;
        this.imageLoader = imageLoader;
    }

    @Override
    public BaseViewHolder<RecommendModel> createItemHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every item row gets the same card type.
        return new OtherReviewHolder(new OtherReviewCard(context));
    }

    @Override
    public void bindItemHolder(BaseViewHolder<RecommendModel> holder, int position) {
        // The position goes to getItem unchanged and is also forwarded to the card, which reports
        // it back through the listener when a child view is clicked.
        holder.bind(getItem(position), position);
    }

    private class OtherReviewHolder extends BaseViewHolder<RecommendModel> {

        public OtherReviewHolder(OtherReviewCard itemView) {
            super(itemView);
        }

        @Override
        public void bind(RecommendModel model, int position) {
            ((OtherReviewCard) itemView).bind(model, position, listener, imageLoader);
        }
    }
}
