/*
 * Shows a paged list of videos under a hot-word header, loading pages through HotWordPresenter and
 * playing inline previews through one shared FeedVideoController. Requests come from initRecycler
 * at start, from the load-more footer and from tapping the error view; each sets loading, and the
 * DataCallback methods clear it, so the footer callbacks skip requests while one is pending.
 * pageIndex advances only on a successful page, so any retry asks for the page that failed.
 * Scrolling stops the preview once its item leaves the visible range, and tapping an item either
 * launches recording or starts its preview.
 */
package com.brivanix.kuaiya.recordtool.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ActivityLifecycleHelper;
import com.brivanix.kuaiya.stats.EventReporter;
import com.brivanix.kuaiya.data.VideoItem;
import com.brivanix.kuaiya.es.listener.OnItemActionListener;
import com.brivanix.kuaiya.mvp.contract.DataLoader;
import com.brivanix.kuaiya.mvp.presenter.HotWordPresenter;
import com.brivanix.kuaiya.recordtool.activity.DmSearchResultActivity;
import com.brivanix.kuaiya.recordtool.ui.RecordLauncher;
import com.brivanix.kuaiya.recordtool.adapter.LocalVideoAdapter;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.util.DensityUtil;
import com.brivanix.kuaiya.util.FeedVideoController;
import com.brivanix.kuaiya.view.flowlayout.FlowLayout;
import com.brivanix.kuaiya.view.recyclerview.DmRecyclerView;
import com.brivanix.kuaiya.view.recyclerview.LoadMoreAdapter;
import com.brivanix.kuaiya.view.recyclerview.SnappingLinearLayoutManager;
import com.brivanix.library.util.PreferenceUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DmLocalVideoFragment extends Fragment implements DataLoader.DataCallback {

    private LocalVideoAdapter adapter;
    private LoadMoreAdapter loadMoreAdapter;
    private DmRecyclerView recyclerView;
    private SnappingLinearLayoutManager layoutManager;
    private View errorView;

    private FeedVideoController loadingHelper;
    private HotWordPresenter loadPresenter;
    private ProfileManager profileManager;
    /**
     * Values read from the layout manager on each scroll, compared with the playing item's index
     * shifted by the header count.
     */
    private int firstVisible;
    private int lastVisible;
    private Handler handler;
    private FlowLayout ly_tag_row;
    /**
     * Next page to request; starts at 0 and changes only in onDataLoaded.
     */
    private int pageIndex = 0;
    /**
     * Set before each request and cleared by every DataCallback method.
     */
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dm_fragment_local_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (DmRecyclerView) view.findViewById(R.id.rcv_list_local);
        layoutManager = new SnappingLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        errorView = view.findViewById(R.id.iv_net_error);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorView.setVisibility(View.INVISIBLE);

                // The error-view retry asks for the page that failed, which is pageIndex.
                loading = true;
                loadPresenter.load(pageIndex);
            }
        });
        loadingHelper = new FeedVideoController(getActivity());
        loadingHelper.setAutoPlay(false);
        loadingHelper.setLooping(false);
        loadingHelper.setRootView((ViewGroup) getActivity().findViewById(android.R.id.content));
        loadingHelper.setShowTitle(true);
        // Must run after loadingHelper is built, because it hands the controller to the adapter
        // and the scroll listener uses it.
        initRecycler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (profileManager != null)
            profileManager.release();
        profileManager = null;
        // Assumes onViewCreated ran, since loadingHelper is created there.
        loadingHelper.stop();
    }

    @Override
    public void onError(String error) {
        // pageIndex is left unchanged, so the error-view retry asks for the same page again.
        loading = false;
        errorView.setVisibility(View.VISIBLE);
        if (ly_tag_row != null)
            ly_tag_row.setVisibility(View.GONE);
    }

    @Override
    public void onDataLoaded(List<VideoItem> list, boolean isOver) {
        loading = false;
        // The first success moves pageIndex from 0 to 1, so the next footer request asks for page
        // 1.
        pageIndex++;
        adapter.addData(list);
        loadMoreAdapter.e();

        // The footer is shown again only while the presenter reports more pages.
        if (!isOver) {
            loadMoreAdapter.showFooter();
        }
    }

    @Override
    public void onNetworkError(VolleyError error) {
        loading = false;
        // Skips all UI work when the fragment is detached, where getResources would throw.
        if (isAdded()) {
            // The empty view appears only when nothing has loaded yet; loaded items stay visible
            // after a failure.
            if (adapter.getData().size() == 0) {
                loadMoreAdapter.showEmptyView();
            }
            errorView.setVisibility(View.VISIBLE);
            if (ly_tag_row != null)
                ly_tag_row.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        }
    }

    private void initRecycler() {
        // Created in onViewCreated, so posted runnables execute on the main thread.
        handler = new Handler();
        profileManager = new ProfileManager(null);

        loadPresenter = new HotWordPresenter(getActivity(), this);
        adapter = new LocalVideoAdapter(getActivity(), profileManager, itemClickListener);
        // The load-more wrapper, not the item adapter, is what the RecyclerView is given.
        loadMoreAdapter = new LoadMoreAdapter(getActivity(), adapter);
        loadMoreAdapter.setFooterColor(R.color.black);
        loadMoreAdapter.setLoadMoreListener(new LoadMoreAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (!loading) {
                    loading = true;
                    loadPresenter.load(pageIndex);
                }
            }

            @Override
            public void onRetry() {
                if (!loading) {
                    loading = true;
                    loadPresenter.load(pageIndex);
                }
            }
        });
        loadMoreAdapter.enableLoadMore();
        recyclerView.setAdapter(loadMoreAdapter);
        errorView.setVisibility(View.INVISIBLE);
        // Initial request for page 0, guarded by loading so the footer does not fire a duplicate.
        loading = true;
        loadPresenter.load(pageIndex);
        View headView = View.inflate(getActivity(), R.layout.hc_online_record_header,
                null);
        initHotWords(headView);

        // The header is added after its hot-word tags are built.
        adapter.addHeaderView(headView);
        adapter.setVideoController(loadingHelper);
        loadingHelper.setListMode(true);
        recyclerView.a(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // No position check runs while the controller is in full-screen mode.
                if (loadingHelper.isFullScreen())
                    return ;
                firstVisible = layoutManager.n();
                lastVisible = layoutManager.o();
                // A negative playing position means nothing is playing.
                if (loadingHelper.getPlayingPosition() >= 0) {
                    // Only previews started from onItemAction carry this tag, so other playback is
                    // left alone.
                    if (loadingHelper.getPlayingTag().equals("NormalViewHolder")) {
                        // Example: playing item 3 with one header gives index 4; if firstVisible
                        // is 5 the preview is stopped.
                        int index = loadingHelper.getPlayingPosition() + adapter.getHeaderCount();
                        // stop playback once the playing item has scrolled out of view
                        if (index < firstVisible || index > lastVisible) {
                            ActivityLifecycleHelper.reset(getActivity());
                            loadingHelper.stop();
                            loadMoreAdapter.e();
                            // A second refresh of both adapters runs after the current scroll
                            // callback returns.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadMoreAdapter.e();
                                    adapter.e();
                                }
                            });
                        }
                    }
                }

            }
        });

    }

    /**
     * Stops the preview and refreshes the list on the next main-loop pass.
     */
    public void refreshList() {
        ActivityLifecycleHelper.reset(getActivity());
        loadingHelper.stop();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadMoreAdapter.e();
            }
        });

    }

    private OnItemActionListener itemClickListener = new OnItemActionListener() {
        @Override
        public void onItemAction(final int position, int action, final View view) {
            final VideoItem item = (VideoItem) adapter.getItem(position);
            // Action 1 launches recording and then reports an event with the item's name and id; a
            // JSON failure is only logged, after the launch has happened.
            if (action == 1) {
                RecordLauncher.launch(item, getActivity());
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", item.name);
                    jsonObject.put("id", item.id);
                    jsonObject.put("action", "快速录制");
                    EventReporter.report(getActivity(), "QJ-150-0018", jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (action == 2) {
                // The playing position and tag are set before play so onScrolled can find the item
                // later.
                loadMoreAdapter.e();
                loadingHelper.setPlayingItem(position, "NormalViewHolder");
                loadingHelper.play(item.videoUrl);
            }
        }
    };

    /**
     * Builds one single-line tag with end ellipsis, 11dp right and 12dp bottom margins, and 10dp
     * by 5dp padding; tapping it opens the search screen with the word as "keyWords".
     */
    private View createHotWordTag(final String name) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, DensityUtil.dpToPx(getActivity(), 11f), DensityUtil.dpToPx(getActivity(), 12f));
        TextView tv = new TextView(getActivity());
        tv.setText(name);
        tv.setBackgroundResource(R.drawable.dm_common_gray_radius_2bg);
        int ph = DensityUtil.dpToPx(getActivity(), 10f);
        int pv = DensityUtil.dpToPx(getActivity(), 5f);
        tv.setPadding(ph, pv, ph, pv);
        tv.setGravity(Gravity.CENTER);
        tv.setMaxLines(1);
        tv.setTextColor(Color.parseColor("#FF080B1E"));
        tv.setTextSize(12f);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setLayoutParams(params);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        DmSearchResultActivity.class);
                intent.putExtra("keyWords", name);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        return tv;
    }

    private void initHotWords(View headerview) {
        ly_tag_row = (FlowLayout) headerview.findViewById(R.id.v_tag_hot_word);
        // The default is a serialized empty JSON array, so a missing preference parses to an empty
        // list and no tags are shown.
        String json = PreferenceUtil.getString(getActivity(), null, "hc_search_hw", new JsonArray().toString());
        List<String> hotwords = new Gson().fromJson(json, new TypeToken<List<String>>() {
        }.getType());
        showHotWords(hotwords);
    }

    private void showHotWords(List<String> hotwords) {
        // An empty list leaves the row's existing views untouched instead of clearing them.
        if (hotwords.size() > 0) {
            ly_tag_row.removeAllViews();
            for (int i = 0; i < hotwords.size(); i++) {
                ly_tag_row.addView(createHotWordTag(hotwords.get(i)));
            }
        }
    }
}
