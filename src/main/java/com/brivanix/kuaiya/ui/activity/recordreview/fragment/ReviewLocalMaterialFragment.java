/*
 * Lists recommended materials page by page under a header of cached hot-word tags, with inline
 * video preview and a retry path for network errors. initList wires a SearchPresenterImpl to a
 * SelectVideoAdapter wrapped in a LoadingWrapperAdapter, then loads page 0. The presenter answers
 * through showRecommend or showError, and both clear loadingMore. After that, the footer's
 * load-more or retry, or a tap on the error view, can request pageIndex again. A
 * VideoPlayerManager hosted in the activity's content view is shared with the adapter, and a
 * scroll listener stops playback once the playing row leaves the screen.
 */
package com.brivanix.kuaiya.ui.activity.recordreview.fragment;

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
import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.ShareFile;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.eventflow.EventFlowManager;
import com.brivanix.kuaiya.mvp.contract.SearchContract;
import com.brivanix.kuaiya.mvp.presenter.SearchPresenterImpl;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.activity.recordreview.activity.ReviewSearchResultActivity;
import com.brivanix.kuaiya.ui.activity.recordreview.adapter.SelectVideoAdapter;
import com.brivanix.kuaiya.ui.activity.recordtool.util.CropLauncher;
import com.brivanix.kuaiya.ui.view.flowlayout.FlowLayout;
import com.brivanix.kuaiya.ui.view.recyclerview.DmRecyclerView;
import com.brivanix.kuaiya.ui.view.recyclerview.LoadingWrapperAdapter;
import com.brivanix.kuaiya.ui.view.recyclerview.SnappingLinearLayoutManager;
import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.kuaiya.util.VideoPlayerManager;
import com.brivanix.library.util.PreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ReviewLocalMaterialFragment extends Fragment implements SearchContract.RecommendView {

    private SelectVideoAdapter adapter;
    private View netErrorView;
    private LoadingWrapperAdapter headerAdapter;
    /**
     * Index of the next page to request. It is advanced only in showRecommend, so after an error
     * the same page is requested again.
     */
    private int pageIndex = 0;
    /**
     * Keeps load-more and retry from starting a second request while one is in flight.
     * showRecommend and showError clear it.
     */
    private boolean loadingMore = false;
    private DmRecyclerView recyclerView;
    private SearchPresenterImpl presenter;
    /**
     * Passed to the adapter in initList; released and set to null in onDestroy.
     */
    private ProfileManager profileManager;

    private FlowLayout hotWordLayout;

    /**
     * Inline video player shared with the adapter. The scroll listener reads its position and
     * source id to decide when to stop playback.
     */
    private VideoPlayerManager loadingHelper;


    private int firstVisiblePos;
    private int lastVisiblePos;
    /**
     * Created in initList and used to post a second refresh after the current scroll callback
     * returns.
     */
    private Handler handler;
    private SnappingLinearLayoutManager layoutManager;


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

        netErrorView = view.findViewById(R.id.iv_net_error);
        netErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the error view hides it and requests the next page unless one is in flight.
                netErrorView.setVisibility(View.INVISIBLE);
                if (!loadingMore) {
                    loadingMore = true;
                    presenter.loadRecommend(pageIndex);
                }
            }
        });


        loadingHelper = new VideoPlayerManager(getActivity());
        // Player views are hosted in the activity's root content view rather than inside a list
        // row.
        loadingHelper.setContainer((ViewGroup) getActivity().findViewById(android.R.id.content));
        // initList relies on recyclerView and netErrorView already being set, since it attaches
        // the adapter and hides the error view.
        initList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (profileManager != null) {
            profileManager.release();
        }
        profileManager = null;
        // Releases the player created in onViewCreated.
        loadingHelper.release();
    }


    @Override
    public void onMessage(String msg) {
        // A presenter message is handled like a failure: the error view shows and the hot-word
        // tags are hidden.
        netErrorView.setVisibility(View.VISIBLE);
        if (hotWordLayout != null) {
            hotWordLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showRecommend(List<ShareFile> shareFiles, boolean hasMore) {
        // Clears the in-flight flag, then advances pageIndex. For example, after pages 0 and 1
        // arrive, pageIndex is 2.
        loadingMore = false;
        pageIndex++;
        adapter.addData(shareFiles);
        // The wrapper is notified because it is the adapter attached to the list.
        headerAdapter.notifyDataSetChanged();
        if (!hasMore) {
            headerAdapter.showNoMore();
        }
    }

    @Override
    public void showError(VolleyError error) {
        loadingMore = false;
        // A late response can arrive after detach, and getActivity and getResources need the
        // fragment to be attached.
        if (isAdded()) {
            // The load-error footer offers a retry. Rows already loaded stay visible.
            headerAdapter.showRetry();
            netErrorView.setVisibility(View.VISIBLE);
            if (hotWordLayout != null) {
                hotWordLayout.setVisibility(View.GONE);
            }
            Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        }
    }


    private void initList() {

        handler = new Handler();
        profileManager = new ProfileManager(null);
        presenter = new SearchPresenterImpl(getActivity(), this);
        // The adapter receives the profile manager and the item listener; the presenter reports
        // back to this fragment as its view.
        adapter = new SelectVideoAdapter(getActivity(),  profileManager,itemListener);

        headerAdapter = new LoadingWrapperAdapter(getActivity(), adapter);
        headerAdapter.setTextColorRes(R.color.black);
        // Both callbacks share the loadingMore guard with the error-view tap, so at most one
        // request for a page is started at a time.
        headerAdapter.setLoadMoreListener(new LoadingWrapperAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (!loadingMore) {
                    loadingMore = true;
                    presenter.loadRecommend(pageIndex);
                }

            }

            @Override
            public void onRetry() {
                if (!loadingMore) {
                    loadingMore = true;
                    presenter.loadRecommend(pageIndex);
                }
            }
        });
        // The footer shows loading before the first request for page 0. That request is sent
        // directly and does not set loadingMore.
        headerAdapter.showLoading();
        recyclerView.setAdapter(headerAdapter);

        netErrorView.setVisibility(View.INVISIBLE);
        presenter.loadRecommend(pageIndex);

        //顶部热词标签
        View header = View.inflate(getActivity(), R.layout.hc_online_record_header, null);
        addHotWords(header);
        // Added as a header, so data positions are offset by the header count in the list's layout
        // positions.
        adapter.addHeaderView(header);

        adapter.setPlayerHost(loadingHelper);
        loadingHelper.setLandscapeLock(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Nothing is checked while the player is fullscreen.
                if (!loadingHelper.isFullscreen()) {
                    // The names are crossed: lastVisiblePos receives the first visible position
                    // and firstVisiblePos the last, and the range test below uses them that way.
                    lastVisiblePos = layoutManager.findFirstVisibleItemPosition();
                    firstVisiblePos = layoutManager.findLastVisibleItemPosition();
                    // Only a preview tagged NormalViewHolder with a non-negative player position
                    // is considered.
                    if (loadingHelper.getPosition() >= 0 && loadingHelper.getSourceId().equals("NormalViewHolder")) {
                        // The player stores a data position, so the header count is added to
                        // compare it with layout positions. For example, item 4 with one header is
                        // row 5, and playback stops if only rows 0 to 3 are visible.
                        int pos = loadingHelper.getPosition() + adapter.getHeaderCount();
                        if (pos < lastVisiblePos || pos > firstVisiblePos) {
                            AppContextHolder.stopPlayback(getActivity());
                            loadingHelper.release();
                            headerAdapter.notifyDataSetChanged();

                            // Both adapters are refreshed again on the next message-loop turn,
                            // after this scroll callback finishes.
                            handler.post(new Runnable() {
                                public void run() {
                                    headerAdapter.notifyDataSetChanged();
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /*搜索热词*/

    private View createHotWordView(final String word) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Each tag gets 11dp right and 12dp bottom margins and 10dp by 5dp padding, all converted
        // to pixels for the screen density.
        lp.setMargins(0, 0, FileUtils.dpToPx(getActivity(), 11), FileUtils.dpToPx(getActivity(), 12));
        TextView wordTv = new TextView(getActivity());
        wordTv.setText(word);
        wordTv.setBackgroundResource(R.drawable.dm_common_gray_radius_2bg);
        int dp10 = FileUtils.dpToPx(getActivity(), 10);
        int dp5 = FileUtils.dpToPx(getActivity(), 5);
        wordTv.setPadding(dp10, dp5, dp10, dp5);
        wordTv.setGravity(Gravity.CENTER);
        wordTv.setMaxLines(1);
        wordTv.setTextColor(Color.parseColor("#FF080B1E"));
        wordTv.setTextSize(12);
        wordTv.setEllipsize(TextUtils.TruncateAt.END);
        wordTv.setLayoutParams(lp);
        // Tapping a tag opens search results for that word, passed in the keyWords extra, without
        // a transition animation.
        wordTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ReviewSearchResultActivity.class);
                intent.putExtra("keyWords", word);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        return wordTv;
    }

    /**
     * 读取缓存的热词
     */
    private void addHotWords(View header) {
        hotWordLayout = (FlowLayout) header.findViewById(R.id.v_tag_hot_word);

        // Hot words are read from the hc_search_hw preference as a JSON array. The default is an
        // empty array, which parses to an empty list.
        String hotWordStr = PreferenceUtils.getString(getActivity(), null, "hc_search_hw", new JsonArray().toString());
        List<String> hotWords = new Gson().fromJson(hotWordStr, new TypeToken<List<String>>() {
        }.getType());
        renderHotWords(hotWords);
    }

    private void renderHotWords(List<String> arr) {
        // An empty list leaves the layout's existing tags alone; otherwise all tags are replaced,
        // in list order.
        if (arr.size() > 0) {
            hotWordLayout.removeAllViews();
            String word;
            for (int i = 0; i < arr.size(); i++) {
                word = arr.get(i);
                hotWordLayout.addView(createHotWordView(word));
            }
        }
    }

    private ItemChildListener itemListener = new ItemChildListener() {
        @Override
        public void onItemChildClick(int pos, int id, View view) {
            // pos indexes the inner adapter's data. Child id 1 starts cropping and logs an event;
            // id 2 starts an inline preview.
            ShareFile file = (ShareFile) adapter.getItem(pos);
            if (id == 1) {
                CropLauncher.launchFromItem(file, getActivity());
                try{
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", file.name);
                    jsonObject.put("id", file.fileId);
                    jsonObject.put("action", "快速录制");
                    EventFlowManager.recordEventWithMemo(getActivity(), "QJ-150-0018", jsonObject.toString());
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(id == 2){
                // The wrapper attached to the list is refreshed before the player takes this
                // position and source tag.
                headerAdapter.notifyDataSetChanged();
                loadingHelper.setSource(pos,"NormalViewHolder");
                loadingHelper.play(file.url);
            }
        }
    };
}
