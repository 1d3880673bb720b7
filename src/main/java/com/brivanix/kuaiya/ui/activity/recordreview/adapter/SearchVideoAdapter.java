/*
 * RecyclerView adapter for review search results, built on HeaderFooterAdapter. setSections keeps
 * two lists, top results and ordinary results, and shows them as one list. It marks the last top
 * result and the first ordinary result through their state field, so bind can show a "long video
 * end" footer and a "short video" header at the boundary. Each row's record, play and footer
 * clicks go to the ItemChildListener as codes 1, 2 and 3. Whether the play button appears is read
 * once from the "play_bt" setting.
 */
package com.brivanix.kuaiya.ui.activity.recordreview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.mvp.bean.DmSearchBean;
import com.brivanix.kuaiya.ui.view.recyclerview.BaseViewHolder;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;
import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.library.network.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class SearchVideoAdapter extends HeaderFooterAdapter<DmSearchBean> {
    private ItemChildListener itemListener;
    private int mode;

    /**
     * Set only in the constructor, so a change to the "play_bt" setting shows up only in adapters
     * created afterwards.
     */
    private boolean playButtonEnabled;

    /**
     * These lists persist across setSections calls and are cleared only when its clear flag is
     * true, which lets results arrive page by page.
     */
    private List<DmSearchBean> leadingItems;
    private List<DmSearchBean> trailingItems;

    public class SearchVideoViewHolder extends BaseViewHolder<DmSearchBean> {
        private ImageView iconView;
        private TextView titleView;
        private TextView timeView;
        private View dividerView;
        private View longVideoEndView;
        private View shortVideoHeaderView;
        private ImageView playButton;
        private ImageView recordButton;

        public SearchVideoViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.title);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            dividerView = itemView.findViewById(R.id.driver_line);
            longVideoEndView =  itemView.findViewById(R.id.long_video_end);
            shortVideoHeaderView =  itemView.findViewById(R.id.short_video_header);
            playButton = (ImageView) itemView.findViewById(R.id.play_btn);
            recordButton = (ImageView) itemView.findViewById(R.id.record_btn);
        }

        @Override
        public void bind(final DmSearchBean item, final int position) {
            super.bind(item, position);
            recordButton.setVisibility(View.VISIBLE);
            // The thumbnail shows a light gray placeholder until Glide loads item.thumbUrl.
            Glide.with(context)
                    .load(item.thumbUrl)
                    .placeholder(R.color.gray_f2f2f2)
                    .into(iconView);
            titleView.setText(item.name);
            dividerView.setVisibility(View.VISIBLE);
            // duration is cast to int before formatting.
            timeView.setText(FileUtils.formatDuration((int) item.duration));
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The child codes sent to the listener are 1 for record, 2 for play and 3 for
                    // the long-video-end view.
                    itemListener.onItemChildClick(position, 1, view);
                }
            });
            // Only state 1 shows the long-video-end footer and only state 2 shows the short-video
            // header. Any other value, 0 included, hides both, and every branch sets visibility so
            // recycled rows do not keep stale views.
            if (item.state == 1) {
                longVideoEndView.setVisibility(View.VISIBLE);
                longVideoEndView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemListener.onItemChildClick(position, 3, view);
                    }
                });
            } else {
                longVideoEndView.setVisibility(View.GONE);
            }
            if (item.state == 2) {
                shortVideoHeaderView.setVisibility(View.VISIBLE);
            } else {
                shortVideoHeaderView.setVisibility(View.GONE);
            }
            if (item.state == 0) {
                longVideoEndView.setVisibility(View.GONE);
                shortVideoHeaderView.setVisibility(View.GONE);
            }
            if (playButtonEnabled) {
                playButton.setVisibility(View.VISIBLE);
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemListener.onItemChildClick(position, 2, view);
                    }
                });
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public BaseViewHolder<DmSearchBean> createItemHolder(ViewGroup parent, int viewType) {
        return new SearchVideoViewHolder(
                LayoutInflater.from(context).inflate(R.layout.hc_item_search_video, parent, false)
        );
    }

    @Override
    public void bindItemHolder(BaseViewHolder<DmSearchBean> holder, int position) {
        holder.bind(getItem(position), position);
    }

    public SearchVideoAdapter(Context context, ItemChildListener listener, int mode) {
        super(context);
        this.itemListener = listener;
        this.mode = mode;
        this.leadingItems = new ArrayList<>();
        this.trailingItems = new ArrayList<>();
        // Only the exact string "true" turns the play button on; a missing setting defaults to
        // "false".
        this.playButtonEnabled = AppSettings.getInstance().getString("play_bt", "false").equals("true");
    }

    @Override
    public void addData(List<DmSearchBean> list) {
        // A null or empty list adds nothing, but the list is still refreshed.
        if (null != list && !list.isEmpty()) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Both lists must be non-null. For example, with leading [A, B] where B is 1, adding top
     * results [C] with showLongVideoEnd resets B to 0 and marks C as 1. The first ordinary result
     * is always marked 2, and items is rebuilt as leading followed by trailing.
     */
    public void setSections(List<DmSearchBean> topResults, List<DmSearchBean> searchResults, boolean showLongVideoEnd, boolean clear) {
        if (clear) {
            leadingItems.clear();
            trailingItems.clear();
        }

        // Old boundary marks are reset before appending, so only the current boundary items keep a
        // non-zero state.
        if (leadingItems.size() > 0) {
            leadingItems.get(leadingItems.size() - 1).state = 0;
        }

        if (trailingItems.size() > 0) {
            trailingItems.get(0).state = 0;
        }

        if (topResults.size() > 0) {
            leadingItems.addAll(topResults);
        }

        if (showLongVideoEnd && leadingItems.size() > 0) {
            leadingItems.get(leadingItems.size() - 1).state = 1;
        }

        if (searchResults.size() > 0) {
            trailingItems.addAll(searchResults);
        }

        if (trailingItems.size() > 0) {
            trailingItems.get(0).state = 2;
        }

        // items is rebuilt in full from the two section lists, so any rows added earlier through
        // addData are replaced here.
        items.clear();
        items.addAll(leadingItems);
        items.addAll(trailingItems);

        notifyDataSetChanged();
    }

    @Override
    public void replaceData(List<DmSearchBean> list) {
        // A null or empty list leaves the current items as they are. Otherwise the given list
        // itself becomes the adapter's item list.
        if (null != list && !list.isEmpty()) {
            items = list;
        }
        notifyDataSetChanged();
    }

    public void clearItems() {
        // Only the shown list is emptied; leadingItems and trailingItems keep their contents, so a
        // later setSections call with clear false brings them back.
        items.clear();
        notifyDataSetChanged();
    }
}
