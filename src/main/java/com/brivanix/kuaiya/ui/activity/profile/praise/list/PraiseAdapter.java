/*
 * Recycler adapter that renders each RecommendModel as a MyPraiseReviewCard. Every item row gets
 * the same card, and binding hands it the item, its position, the click listener and the Glide
 * request manager given to the constructor. Card clicks therefore reach the owning fragment
 * through that listener.
 */
package com.brivanix.kuaiya.ui.activity.profile.praise.list;

import android.content.Context;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.ui.activity.profile.review.reviewcard.MyPraiseReviewCard;
import com.brivanix.kuaiya.ui.view.recyclerview.BaseViewHolder;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;

public class PraiseAdapter extends HeaderFooterAdapter<RecommendModel> {

  private ItemChildListener actionListener;
  private RequestManager imageLoader;

  public PraiseAdapter(Context context, ItemChildListener actionListener, RequestManager imageLoader) {
    super(context);
    this.actionListener = actionListener;
    this.imageLoader = imageLoader;
  }

  @Override
  public BaseViewHolder<RecommendModel> createItemHolder(ViewGroup parent, int viewType) {
    // viewType is not used, so every item row is the same card type.
    return new PraiseViewHolder(new MyPraiseReviewCard(context));
  }

  @Override
  public void bindItemHolder(BaseViewHolder<RecommendModel> holder, int position) {
    holder.bind(getItem(position), position);
  }

  private class PraiseViewHolder extends BaseViewHolder<RecommendModel> {

    public PraiseViewHolder(MyPraiseReviewCard reviewCard) {
      super(reviewCard);
    }

    /**
     * The cast holds because createItemHolder builds every holder around a MyPraiseReviewCard.
     */
    @Override
    public void bind(RecommendModel data, int position) {
      ((MyPraiseReviewCard) itemView).bind(data, position, actionListener, imageLoader);
    }
  }
}
