/*
 * Adapter that builds a MaterialView for each clip row and passes the shared player, click
 * listener and image loader from its constructor into every bind. The adapter position is passed
 * through as well, and the card compares it with the player's position to decide whether to hide
 * its player area.
 */
package com.brivanix.kuaiya.ui.activity.recordacting.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.brivanix.kuaiya.data.VideoClipDetails;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.ui.activity.recordacting.videoplayer.MaterialVideoController;
import com.brivanix.kuaiya.ui.view.recyclerview.BaseViewHolder;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;

public class ClipAdapter extends HeaderFooterAdapter<VideoClipDetails> {
    private MaterialVideoController player;
    private ItemChildListener clickListener;
    private RequestManager imageLoader;

    public ClipAdapter(Context context, MaterialVideoController player, ItemChildListener clickListener, RequestManager imageLoader) {
        super(context);

        this.player = player;
        this.clickListener = clickListener;
        this.imageLoader = imageLoader;
    }

    @Override
    public BaseViewHolder<VideoClipDetails> createItemHolder(ViewGroup parent, int viewType) {
        // viewType is not consulted; every item holder created here wraps a new MaterialView.
        return new ClipViewHolder(new MaterialView(context));
    }

    @Override
    public void bindItemHolder(BaseViewHolder<VideoClipDetails> holder, int position) {
        holder.bind(getItem(position), position);
    }

    private class ClipViewHolder extends BaseViewHolder<VideoClipDetails> {
        public ClipViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The cast holds because createItemHolder only ever wraps a MaterialView.
         */
        @Override
        public void bind(VideoClipDetails item, int position) {
            ((MaterialView) itemView).bind(item, position, player, clickListener, imageLoader);
        }
    }
}
