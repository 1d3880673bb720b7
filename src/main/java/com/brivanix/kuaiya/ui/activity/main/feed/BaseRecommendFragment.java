/*
 * Base list fragment that plays a recommended video inline in the tapped row through one
 * VideoPlayerManager per fragment. initAndLoad creates the player before the base load, and every
 * later callback dereferences it. A click marks the old and new rows as changed, stores the new
 * row index (offset by the header count) with this fragment's simple name as the source, and plays
 * the URL. A scroll listener releases the player once that row leaves the visible range. Refresh,
 * completion, event type 2 and destroy also stop playback and release the player, and row
 * refreshes go to both adapter and loadMoreWrapper.
 */
package com.brivanix.kuaiya.ui.activity.main.feed;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.danmaku.PositionListener;
import com.brivanix.kuaiya.data.TypedData;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.eventflow.EventFlowManager;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.ui.activity.base.BaseListFragment;
import com.brivanix.kuaiya.ui.activity.recordtool.fragment.CompletionListener;
import com.brivanix.kuaiya.util.VideoPlayerManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRecommendFragment<T> extends BaseListFragment<T> implements CompletionListener {

    /**
     * Resolves to the concrete subclass name, so each subclass tags its playback with its own
     * source passed to setSource and compared in onScrolled.
     */
    protected final String simpleName = getClass().getSimpleName() ;

    /**
     * Null until initPlayerManager runs; the scroll, refresh, click, event and lifecycle callbacks
     * use it without a null check.
     */
    protected VideoPlayerManager playerManager;

    @Override
    protected void initRecyclerView() {
        super.initRecyclerView();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleIndex = 0;
                int lastVisibleIndex = 0;
                // In fullscreen the playing row may be scrolled away without releasing the player.
                if (playerManager.isFullscreen()) {
                    return;
                }
                // With any other layout manager both indexes stay 0, so a stored position of 1 or
                // more is treated as off-screen and released.
                if (layoutManager instanceof LinearLayoutManager) {
                    firstVisibleIndex = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    lastVisibleIndex = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                }
                // A negative position means nothing is playing; the source check limits release to
                // playback this fragment started. Example: visible rows 4 to 9, playing row 2, so
                // 2 < 4 and the row is reset.
                if (playerManager.getPosition() >= 0 && playerManager.getSourceId().equals(simpleName)) {
                    int position = playerManager.getPosition();
                    if (position < firstVisibleIndex || position > lastVisibleIndex) {
                        resetPosition(position);
                    }
                }
            }

        });

    }

    /**
     * Stops and releases before redrawing, so the row rebinds without a player. The notifications
     * are posted because RecyclerView rejects adapter changes while it is scrolling or computing a
     * layout, which is when onScrolled calls this.
     */
    private void resetPosition(final int position) {
        // Stop the player, then refresh the item at that position
        AppContextHolder.stopPlayback(getActivity());
        playerManager.release();
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                loadMoreWrapper.notifyItemChanged(position);
                adapter.notifyItemChanged(position);
            }
        });
    }

    @Override
    protected void initAndLoad() {
        // The player must exist before the base load runs, since refresh and scroll callbacks
        // dereference playerManager.
        initPlayerManager();
        super.initAndLoad();
    }

    @Override
    protected void onBeforeRefresh() {
        // Ends playback before a reload so no player stays tied to a row the new data may replace.
        AppContextHolder.stopPlayback(getActivity());
        playerManager.release();
    }

    @Override
    public void onMessageEvent(TypedData data) {
        super.onMessageEvent(data);
        // Only type 2 affects playback here; it stops the player and redraws every row in both
        // adapters.
        if (data.type == 2) {
            // Stop playing and reload both lists
            AppContextHolder.stopPlayback(getActivity());
            playerManager.release();
            adapter.notifyDataSetChanged();
            loadMoreWrapper.notifyDataSetChanged();
        }
    }

    /**
     * Builds the shared player over the activity's content view. It must run before any callback
     * that uses playerManager.
     */
    protected void initPlayerManager() {
        playerManager = new VideoPlayerManager(getActivity());
        playerManager.setContainer((ViewGroup) getActivity().findViewById(android.R.id.content));
        playerManager.setAutoPlay(false);
        playerManager.setLandscapeLock(true);
        playerManager.setSensorEnabled(true);
        // An action is dropped when checkLoginOrPrompt(true) returns false; otherwise the subclass
        // gets the stored row index.
        playerManager.setActionCallback(new PositionListener() {
            @Override
            public void onAction(int action) {
                if (!ChatMessageManager.getInstance(getActivity()).checkLoginOrPrompt(true)) {
                    return;
                }
                int currentPosition = playerManager.getPosition();
                onPlayPosition(currentPosition);
            }
        });
    }
    /**
     * Empty hook for subclasses. The index it receives already includes the header offset, because
     * saveRecordAndPlay stores header count plus the item position.
     */
    protected void onPlayPosition(int position) {

    }

    /**
     * Casts the item to RecommendModel, so a list of any other type throws ClassCastException
     * here. Playback starts before the danmaku request returns.
     */
    protected void onItemClick(T data, int position) {
        RecommendModel model = (RecommendModel) data;
        saveRecordAndPlay(model.mediaUrl, model.resourceId, position);

        UserApi.getDanmaku(model.resourceId, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The danmaku list arrives asynchronously and is set on the player only for a
                // non-empty response; no error listener is passed.
                if (!TextUtils.isEmpty(response)) {
                    playerManager.getVideoPlayer().setDanmakuList(response);
                }
            }
        }, null);
        EventFlowManager.recordEventWithMemo(getActivity(), "QJ-150-0018", buildStatJson(model).toString());
    }

    /**
     * Same playback path as onItemClick but plays model.url, with no danmaku fetch and no stat
     * event.
     */
    protected void onCustomItemClick(T data, int position) {
        RecommendModel model = (RecommendModel) data;
        saveRecordAndPlay(model.url, model.resourceId, position);
    }

    /**
     * Refreshes the previously playing row in both adapters before setSource overwrites the stored
     * position (none before the first play), then refreshes the new row. The new index is offset by
     * the header count.
     */
    private void saveRecordAndPlay(String url, String id, int position) {
        if (playerManager.getPosition() >= 0) {
            adapter.notifyItemChanged(playerManager.getPosition());
            loadMoreWrapper.notifyItemChanged(playerManager.getPosition());
        }
        // Example: one header and item position 2 refresh adapter row 3 and store 3 as the playing
        // position.
        adapter.notifyItemChanged(adapter.getHeaderCount() + position);
        loadMoreWrapper.notifyItemChanged(adapter.getHeaderCount() + position);
        playerManager.setSource(adapter.getHeaderCount() + position, simpleName);
        playerManager.playWithName(url, id);
    }

    /**
     * Fills name, id and page action in that order; a JSONException is only printed, so the
     * returned object may lack the keys after the failing put.
     */
    protected JSONObject buildStatJson(RecommendModel model) {
        JSONObject statJson = new JSONObject();
        try {
            statJson.put("name", model.name);
            statJson.put("id", model.resourceId);
            statJson.put("action", getPageAction());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return statJson;
    }

    @Override
    public void onCompleted() {
        // Playback finished: stop, release, then redraw all rows on a later message-loop pass.
        AppContextHolder.stopPlayback(getActivity());
        playerManager.release();
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                loadMoreWrapper.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the player after the base teardown so nothing keeps playing once the fragment
        // is gone.
        super.onDestroy();
        playerManager.release();
        AppContextHolder.stopPlayback(getActivity());
    }
}
