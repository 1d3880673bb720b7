/*
 * Base list fragment for video clips that shares one inline player across all rows. createAdapter
 * creates the player and hands it to every card through the adapter, together with a listener
 * that, after a card opens the player, scrolls the list so the whole expanded card is on screen. A
 * scroll listener detaches the player once its row leaves the visible range, and refresh and
 * destroy detach it as well. The player field is assigned only in createAdapter, so the lifecycle
 * methods here depend on that having run first.
 */
package com.brivanix.kuaiya.ui.activity.recordacting.base;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.VideoClipDetails;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.ui.activity.base.BaseListFragment;
import com.brivanix.kuaiya.ui.activity.recordacting.videoplayer.MaterialVideoController;
import com.brivanix.kuaiya.ui.view.recyclerview.HeaderFooterAdapter;

public abstract class BaseClipListFragment extends BaseListFragment<VideoClipDetails>{
    protected MaterialVideoController player;

    /**
     * Only clears the adapter's items; the activity calls this just before hiding the search
     * fragment, so the list is empty when search is reopened.
     */
    public void reportPage() {
        adapter.clearData();
    }

    @Override
    protected HeaderFooterAdapter<VideoClipDetails> createAdapter() {
        player = new MaterialVideoController(getActivity());
        return new ClipAdapter(getActivity(), player,
                new ItemChildListener() {
                    // A field of the listener rather than a local, because the inner Runnable
                    // posted below has to read the value computed in the outer one.
                    int scrollOffset = 0;
                    @Override
                    public void onItemChildClick(final int position, int groupPosition, View v) {
                        final VideoClipDetails file = adapter.getItem(position);
                        // Group 0 is the click on a card's top area that attaches the player; any
                        // other group does nothing.
                        switch (groupPosition) {
                            case 0: {
                                // The measurement is deferred by 100 ms instead of being done
                                // inside the click, so the positions read below are taken after
                                // the click has been handled.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        int firstItemPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                                        // getChildAt counts only attached children, so the adapter
                                        // position becomes a child index by subtracting the first
                                        // visible position; for example, position 7 with first
                                        // visible 5 gives child 2. An index outside the attached
                                        // children returns null, and then nothing scrolls.
                                        int index = position - firstItemPosition;
                                        View child = recyclerView.getChildAt(index);
                                        if (child != null) {
                                            int top = child.getTop();
                                            if (top == 0) {
                                                // already at the top, nothing to scroll
                                            } else if (top < 0) {
                                                // scroll the partly hidden card into view
                                                recyclerView.scrollToPosition(position);
                                            } else {
                                                // The bottom is computed from the fixed card height
                                                // instead of being measured; for example, top 500, a
                                                // card height of 900 px and a list height of 1200 px
                                                // give bottom 1400 and a scroll of 200 px.
                                                int bottom = top + MaterialView.getCardHeight();
                                                int height = recyclerView.getHeight();
                                                scrollOffset = 0;
                                                if (bottom > height) {
                                                    // scroll so the whole card is visible
                                                    scrollOffset = bottom - height;
                                                } else if(top < 0) {
                                                    scrollOffset = top;
                                                }

                                                recyclerView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        recyclerView.smoothScrollBy(0, scrollOffset);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }, 100);

                            }
                            break;
                            default:
                                break;
                        }
                    }
                }, requestManager);
    }

    @Override
    protected void inflateNoData() {
        super.inflateNoData();
        // Runs after super so this image replaces the icon the base empty view would show.
        noDataIcon.setImageResource(R.drawable.content_image_network);
    }

    @Override
    protected void initRecyclerView() {
        super.initRecyclerView();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // stop the player once its card scrolls out of sight
                int firstVisibile = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                // Negative positions are skipped, so a row range check is done only when the
                // player holds a position of 0 or more.
                int pos = player.position;
                if (pos >= 0 && (pos < firstVisibile || pos > lastVisible)) {
                    player.detach();
                }
            }
        });
    }

    /**
     * The player is detached before a refresh so it is not left tied to a row position whose item
     * can change when the list reloads.
     */
    @Override
    protected void onBeforeRefresh() {
        player.detach();
    }

    @Override
    public void onResume() {
        super.onResume();
        player.pause();
        AppContextHolder.onResume(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        player.resume();
        AppContextHolder.onPause(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        player.detach();
        AppContextHolder.onDestroy(getContext());
    }
}
