/*
 * RecyclerView adapter for picking a ShareFile video, built on HeaderFooterAdapter. Each row hands
 * its code-created cover image, container and action button to a shared VideoPlayerManager, so the
 * manager can place the inline player in that row. Taps on the thumbnail or action button record
 * the row as selected and report child code 2. The record button reports code 1. setPlayerHost
 * must be called before any row is bound.
 */
package com.brivanix.kuaiya.ui.activity.recordreview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.ShareFile;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.view.recyclerview.BaseViewHolder;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;
import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.kuaiya.util.VideoPlayerManager;

import java.util.List;

public class SelectVideoAdapter extends HeaderFooterAdapter<ShareFile> {
    private ItemChildListener itemListener;
    private VideoPlayerManager playerHost;
    /**
     * -1 means no row is selected, since positions start at 0.
     */
    private int selectedPosition = -1;

    /**
     * bind dereferences playerHost on every row, so this must be set before the adapter is
     * attached.
     */
    public void setPlayerHost(VideoPlayerManager videoPlayerHost) {
        playerHost = videoPlayerHost;
    }

    @Override
    public BaseViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return new SelectVideoViewHolder(
                LayoutInflater.from(context).inflate(R.layout.leya_item_select_video, parent, false)
        );
    }

    @Override
    public void bindItemHolder(BaseViewHolder holder, int position) {
        holder.bind(getItem(position), position);
    }

    public SelectVideoAdapter(Context context, ProfileManager manager, ItemChildListener listener) {
        super(context);
        itemListener = listener;
    }

    public SelectVideoAdapter(Context context, ItemChildListener listener) {
        super(context);
        itemListener = listener;
    }

    @Override
    public void addData(List<ShareFile> list) {
        if (null != list && !list.isEmpty()) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemType(int position) {
        return super.getItemType(position);
    }

    public class SelectVideoViewHolder extends BaseViewHolder<ShareFile> {
        private View thumbView;
        private ImageView coverView;
        private FrameLayout containerLayout;
        private ImageView actionButton;
        private TextView titleView;
        private TextView descView;
        private LinearLayout recordButton;
        private TextView durationView;
        private View bottomLayout;

        public SelectVideoViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.thumb);
            coverView = new ImageView(context);
            actionButton = (ImageView) itemView.findViewById(R.id.list_item_btn);
            containerLayout = (FrameLayout) itemView.findViewById(R.id.list_item_container);
            titleView = (TextView) itemView.findViewById(R.id.title);
            descView = (TextView) itemView.findViewById(R.id.tv_desc);
            recordButton = (LinearLayout) itemView.findViewById(R.id.record_btn);
            durationView = (TextView) itemView.findViewById(R.id.tv_duration);
            bottomLayout = itemView.findViewById(R.id.ll_bottom);
        }

        @Override
        public void bind(final ShareFile item, final int position) {
            super.bind(item, position);
            recordButton.setVisibility(View.VISIBLE);
            // The selected row hides its bottom bar and duration with INVISIBLE, which keeps their
            // space so the row height does not change. The other rows show both again when
            // rebound.
            if (selectedPosition == position) {
                bottomLayout.setVisibility(View.INVISIBLE);
                durationView.setVisibility(View.INVISIBLE);
            } else {
                bottomLayout.setVisibility(View.VISIBLE);
                durationView.setVisibility(View.VISIBLE);

            }
            titleView.setText(item.name);
            descView.setText(item.description);
            durationView.setText(FileUtils.formatDuration(item.duration));
            coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(context)
                    .load(item.thumbnailUrl)
                    .placeholder(R.color.gray_f2f2f2)
                    .into(coverView);
            // The cover view is created in code rather than taken from the layout, and is passed
            // here with the container and action button so the manager can swap the player into
            // this row.
            playerHost.updateLayout(position, coverView, "NormalViewHolder", containerLayout, actionButton);
            playerHost.getVideoPlayer().setDanmaKuShow(false);
            playerHost.getVideoPlayer().setShare(false);

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the field is updated and no refresh is requested, so rows change their
                    // bottom-bar visibility the next time they are bound.
                    selectedPosition = position;
                    itemListener.onItemChildClick(position, 2, view);
                }
            });

            thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedPosition = position;
                    itemListener.onItemChildClick(position, 2, view);
                }
            });

            // The record button sends code 1 and does not change selectedPosition.
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemListener.onItemChildClick(position, 1, view);
                }
            });
        }
    }
}
