/*
 * Shows the user's reviews as cards of three kinds, chosen from each VideoSource's state.
 * getItemType turns an item into a view type, createItemHolder builds the matching card inside a
 * holder, and bindItemHolder hands the item to that holder. Each holder passes the item on to its
 * card along with the callback and image loader that were given to the constructor.
 */
package com.brivanix.kuaiya.ui.activity.profile.review.my;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.data.VideoSource;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.ui.activity.profile.review.reviewcard.MyDraftReviewCard;
import com.brivanix.kuaiya.ui.activity.profile.review.reviewcard.MyPublishedReviewCard;
import com.brivanix.kuaiya.ui.activity.profile.review.reviewcard.MyPublishingReviewCard;
import com.brivanix.kuaiya.ui.activity.recordtool.project.ProjectBase;
import com.brivanix.kuaiya.ui.view.recyclerview.BaseViewHolder;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;

public class MyReviewAdapter extends HeaderFooterAdapter<VideoSource> {

    private RequestManager imageLoader;

    public MyReviewAdapter(Context context, ItemChildListener callback, RequestManager imageLoader) {
        super(context);
        this.reviewCallback = callback;
        this.imageLoader = imageLoader;
    }

    private ItemChildListener reviewCallback;

    @Override
    public BaseViewHolder<VideoSource> createItemHolder(ViewGroup parent, int viewType) {
        // View types come from getItemType: 0 gives the published card, 1 and 2 both give the
        // publishing card, and 3 gives the draft card.
        if (viewType == 0) {
            return new PublishedViewHolder(new MyPublishedReviewCard(context));
        } else if (viewType == 1 || viewType == 2) {
            return new PublishingViewHolder(new MyPublishingReviewCard(context));
        } else if (viewType == 3) {
            return new DraftViewHolder(new MyDraftReviewCard(context));
        }
        // Any other type yields null, but getItemType in this class only ever returns 0 to 3.
        return null;
    }

    @Override
    public void bindItemHolder(BaseViewHolder<VideoSource> holder, int position) {
        holder.bind(getItem(position), position);
    }

    /**
     * Remote data takes precedence over a local project. A remote item with a media URL is type 0,
     * and one without a media URL is type 2. A local project with status 1 is type 2, status 2 is
     * type 1, and any other status or a missing project is type 3. For example, an item with no
     * remote data and a project at status 2 gets type 1.
     */
    @Override
    public int getItemType(int position) {
        VideoSource item = getItem(position);
        int type;
        RecommendModel remote = item.remote;
        if (remote == null) {
            ProjectBase p = item.localProject;
            if (p == null) {
                type = 3;
            } else {
                if (p.status == 1) {
                    type = 2;
                } else if (p.status == 2) {
                    type = 1;
                } else {
                    type = 3;
                }
            }
        } else {
            if (TextUtils.isEmpty(remote.mediaUrl)) {
                type = 2;
            } else {
                type = 0;
            }
        }
        return type;
    }

    /**
     * Each holder casts itemView back to the card type that createItemHolder built it with, so a
     * holder must only be paired with that card.
     */
    private class PublishedViewHolder extends BaseViewHolder<VideoSource> {

        public PublishedViewHolder(MyPublishedReviewCard v) {
            super(v);
        }

        @Override
        public void bind(VideoSource item, int position) {
            ((MyPublishedReviewCard) itemView).bind(item, position, reviewCallback, imageLoader);
        }
    }

    private class PublishingViewHolder extends BaseViewHolder<VideoSource> {

        public PublishingViewHolder(MyPublishingReviewCard v) {
            super(v);
        }

        @Override
        public void bind(VideoSource item, int position) {
            ((MyPublishingReviewCard) itemView).bind(item, position, reviewCallback, imageLoader);
        }
    }

    private class DraftViewHolder extends BaseViewHolder<VideoSource> {

        public DraftViewHolder(MyDraftReviewCard v) {
            super(v);
        }

        @Override
        public void bind(VideoSource item, int position) {
            ((MyDraftReviewCard) itemView).bind(item, position, reviewCallback, imageLoader);
        }
    }

}
