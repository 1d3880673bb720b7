/*
 * Shows video search results under two rows of category tags and pages through them.
 * HotWordPresenter first loads the categories. onCategoriesLoaded then builds the second-level tag
 * row, then the third-level row, and building the third row issues the first search. Tag clicks
 * and the load-more footer call presenter.search with a key made from the keyword, categories,
 * sort mode and page. onSearchResult keeps a result only when its key matches the current state.
 * Accepted lists go through a Handler callback, which appends them after a load-more and replaces
 * the list otherwise.
 */
package com.brivanix.kuaiya.recordtool.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.listener.OnItemActionListener;
import com.brivanix.kuaiya.es.ui.widget.MessageToast;
import com.brivanix.kuaiya.mvp.bean.DmSearchBean;
import com.brivanix.kuaiya.mvp.contract.DataLoader;
import com.brivanix.kuaiya.mvp.presenter.HotWordPresenter;
import com.brivanix.kuaiya.recordtool.activity.DmSearchPlayActivity;
import com.brivanix.kuaiya.recordtool.adapter.SearchResultAdapter;
import com.brivanix.kuaiya.recordtool.util.RecordLauncher;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.util.DensityUtil;
import com.brivanix.kuaiya.util.FeedVideoController;
import com.brivanix.kuaiya.view.recyclerview.DmRecyclerView;
import com.brivanix.kuaiya.view.recyclerview.LoadMoreAdapter;
import com.brivanix.kuaiya.view.recyclerview.SnappingLinearLayoutManager;
import com.brivanix.library.util.PrefUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索结果页视频模块
 */
public class DmRemoteVideoFragment extends Fragment implements DataLoader.View2 {
    private static final int MSG_SUCCESS = 0;
    /**
     * Page the next search asks for. It is reset to 0 on a tag click and advanced once per
     * accepted result, so after the first page arrives it is 1.
     */
    private int pageIndex = 0;
    private SearchResultAdapter adapter;
    private View emptyView;
    private View guideView;
    private ProfileManager profileManager;
    private LoadMoreAdapter loadMoreAdapter;
    private LinearLayoutManager layoutManager;
    private DmRecyclerView recyclerView;
    private DataLoader.Presenter presenter;

    private String keyword = "";
    private String secondCategory = "";
    private String thirdCategory = "";
    private int sortMode = 0;
    /**
     * Category tree from the presenter: each second-level tag name maps to a JSON array of its
     * third-level tag names.
     */
    private JSONObject categoryJson;
    /**
     * When true, the next accepted result is appended. The load-more listener sets it and a tag
     * click clears it, so picking a new category replaces the list.
     */
    private boolean refreshing = false;
    private LinearLayout secondTagLayout;
    private LinearLayout thirdTagLayout;

    /**
     * Currently highlighted tag in each row, used to clear the old highlight when another tag in
     * that row is clicked.
     */
    private TextView selectedSecondTag;
    private TextView selectedThirdTag;
    private FeedVideoController loadingHelper;

    // 分类
    private View.OnClickListener tagClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            TextView tview = (TextView) view;
            // The plain tag tells which row the label is in ("t1" for the second row, "t2" for the
            // third). The R.id.TAG_PREVIEW tag holds the category value to search for.
            String tagId = (String) view.getTag();
            if (TextUtils.equals(tagId, "t1")) { // 第一分类
                secondCategory = String.valueOf(tview.getTag(R.id.TAG_PREVIEW));
                // 不改变当前选择
                if (selectedSecondTag == tview) {
                    return;
                }
                // A new second-level tag drops the third-level choice. showThirdTags then rebuilds
                // that row with "all" selected and issues its own page-0 search.
                thirdCategory = "";
                if (categoryJson != null) {
                    JSONArray jsonArray = categoryJson.optJSONArray(secondCategory);
                    if (jsonArray != null) {
                        List<String> list = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<String>>() {
                        }.getType());
                        showThirdTags(list);
                    }
                }
                if (selectedSecondTag != null) {
                    selectedSecondTag.setSelected(false);
                }
                if (!tview.isSelected()) {
                    selectedSecondTag = tview;
                }
            } else if (TextUtils.equals(tagId, "t2")) { // 第二分类
                thirdCategory = String.valueOf(tview.getTag(R.id.TAG_PREVIEW));
                // Clear the old highlight and remember the clicked label; the toggle after the
                // branches then selects it. For example, re-clicking the selected third tag first
                // deselects it, records it again and toggles it back on. It stays selected and the
                // search is re-run from page 0.
                if (selectedThirdTag != null) {
                    selectedThirdTag.setSelected(false);
                }
                if (!tview.isSelected()) {
                    selectedThirdTag = tview;
                }
            }
            tview.setSelected(!tview.isSelected());
            // Restart at page 0 in replace mode so results for the new filter replace the list
            // instead of being appended to it.
            pageIndex = 0;
            refreshing = false;
            presenter.search(buildRequestKey(pageIndex), keyword, secondCategory, thirdCategory, sortMode, 0);
            loadMoreAdapter.startLoading();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dm_fragment_remote_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        secondTagLayout = (LinearLayout) view.findViewById(R.id.v_tag_cate_second);
        thirdTagLayout = (LinearLayout) view.findViewById(R.id.v_tag_cate_third);
        recyclerView = (DmRecyclerView) view.findViewById(R.id.rcv_list_remote);
        guideView = view.findViewById(R.id.ll_guide);
        emptyView = view.findViewById(R.id.tv_empty);
        layoutManager = new SnappingLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        setUpViews();
    }

    /**
     * 下载视频
     */
    private void downloadVideo(DmSearchBean item) {
        // Only items with a URL are handed to RecordLauncher; an empty or null URL stops with a
        // toast.
        if (TextUtils.isEmpty(item.url)) {
            MessageToast.show(getActivity(), "url is null");
            return;
        }
        RecordLauncher.launch(item, getActivity());
    }

    /**
     * 在线播放视频
     */
    private void playVideo(DmSearchBean item) {
        Intent intent = new Intent(getActivity(), DmSearchPlayActivity.class);
        // The URL is passed unchecked under the "play_url_search" extra.
        intent.putExtra("play_url_search", item.url);
        startActivity(intent);
    }

    private void setUpViews() {
        // The presenter must exist before the load-more listener or the category callbacks use it.
        // loadCategories starts the chain that builds the tag rows and runs the first search.
        presenter = new HotWordPresenter(getActivity(), this);
        presenter.loadCategories();
        loadingHelper = new FeedVideoController(getActivity());
        loadingHelper.setAutoPlay(false);
        loadingHelper.setMuted(false);
        // The video controller attaches to the activity's root content view, not to this
        // fragment's layout.
        loadingHelper.attachTo((ViewGroup) getActivity().findViewById(android.R.id.content));
        loadingHelper.setFullScreenEnabled(true);
        // The guide is hidden when the "hc_search_guide" preference is true, which is also the
        // default when the preference is unset.
        Boolean b = PrefUtils.getBoolean(getActivity(), null, "hc_search_guide", true);
        if (b) {
            guideView.setVisibility(View.GONE);
        }
        profileManager = new ProfileManager(null);
        adapter = new SearchResultAdapter(getActivity(), new OnItemActionListener() {
            @Override
            public void onItemAction(int position, int action, View view) {
                DmSearchBean item = (DmSearchBean) adapter.getItem(position);
                switch (action) {
                    // Action 1 passes the item to downloadVideo and action 2 plays its URL online;
                    // other actions are ignored.
                    case 1:
                        downloadVideo(item);
                        break;
                    case 2:
                        playVideo(item);
                        break;
                    default:
                        break;
                }
            }
        }, 0);
        loadMoreAdapter = new LoadMoreAdapter(getActivity(), adapter);
        loadMoreAdapter.setFooterColor(R.color.black);

        loadMoreAdapter.setLoadMoreListener(new LoadMoreAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Both load-more and refresh request the current pageIndex in append mode. The
                // last accepted result already advanced pageIndex, so this fetches the next page.
                refreshing = true;
                presenter.search(buildRequestKey(pageIndex), keyword, secondCategory, thirdCategory, sortMode, pageIndex);
            }

            @Override
            public void onRefresh() {
                refreshing = true;
                presenter.search(buildRequestKey(pageIndex), keyword, secondCategory, thirdCategory, sortMode, pageIndex);
            }
        });
        loadMoreAdapter.startLoading();
        recyclerView.setAdapter(loadMoreAdapter);
        // Created without a Looper argument, the handler binds to the thread running
        // onViewCreated, which is the main thread, so search results are applied there.
        handler = new Handler(handlerCallback);
    }

    private void showSecondTags(final List<String> list) {
        secondTagLayout.removeAllViews();
        for (String text : list) {
            if (getActivity() == null) {
                continue;
            }
            TextView label = new TextView(getActivity());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(params);
            label.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.dm_search_hot_words_text_selector));
            label.setBackgroundResource(R.drawable.hc_tag_bg_selector);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            marginLayoutParams.setMargins(0, 0, DensityUtil.dp2px(getActivity(), 17), DensityUtil.dp2px(getActivity(), 0));
            label.setText(text);
            label.setTag("t1");
            label.setTag(R.id.TAG_PREVIEW, text);
            label.setOnClickListener(tagClickListener);
            secondTagLayout.addView(label, marginLayoutParams);
        }
        // Select the first tag by default; the list must not be empty, or get(0) throws. Setting
        // secondCategory here, before showThirdTags runs, makes the initial search use this first
        // tag.
        secondCategory = list.get(0);
        selectedSecondTag = (TextView) secondTagLayout.getChildAt(0);
        if (selectedSecondTag != null) {
            selectedSecondTag.setSelected(true);
        }
    }

    private void showThirdTags(final List<String> list) {
        if (getActivity() == null) {
            return;
        }
        thirdTagLayout.removeAllViews();
        if (list != null) {
            // Prepend an "all" entry whose TAG_PREVIEW value is the empty string, so choosing it
            // clears thirdCategory. The passed list is modified in place.
            list.add(0, getString(R.string.all));
        }
        int i = 0;
        for (String text : list) {
            TextView label = new TextView(getActivity());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(params);
            label.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.dm_search_hot_words_text_selector));
            label.setBackgroundResource(R.drawable.hc_tag_bg_selector);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            marginLayoutParams.setMargins(0, 0, DensityUtil.dp2px(getActivity(), 17), DensityUtil.dp2px(getActivity(), 0));
            label.setText(text);
            label.setTag("t2");
            if (i == 0) {
                label.setTag(R.id.TAG_PREVIEW, "");
            } else {
                label.setTag(R.id.TAG_PREVIEW, text);
            }
            label.setOnClickListener(tagClickListener);
            thirdTagLayout.addView(label, marginLayoutParams);
            i++;
        }
        // The "all" entry is selected after each rebuild. The search below uses the current
        // thirdCategory, which callers clear beforehand.
        selectedThirdTag = (TextView) thirdTagLayout.getChildAt(0);
        selectedThirdTag.setSelected(true);
        presenter.search(buildRequestKey(0), keyword, secondCategory, thirdCategory, sortMode, 0);
    }

    private Handler handler;
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any posted result hides the empty view, even an empty later page.
            emptyView.setVisibility(View.INVISIBLE);
            List<DmSearchBean> list = (List<DmSearchBean>) msg.obj;
            if (refreshing) {
                adapter.appendData(list);
            } else {
                adapter.setData(list);
            }
            loadMoreAdapter.finishLoading();
            return true;
        }
    };

    private String buildRequestKey(int page) {
        // Plain concatenation identifies a request. For example, keyword "", second "A", third "",
        // sort 0 and page 2 give "A02". onSearchResult compares against this key to drop replies
        // for an old filter or page.
        return keyword + secondCategory + thirdCategory + sortMode + page;
    }

    @Override
    public void onLoadError(String error) {
        if (isAdded()) {
            // The failure footer shows only when nothing is listed yet; when data is already
            // shown, only the toast appears.
            if (adapter.getData().size() == 0) {
                loadMoreAdapter.showLoadFailed();
            }
            Toast.makeText(getActivity(), getResources().getString(R.string.no_network),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSearchResult(String key, List<DmSearchBean> list, long total) {
        // Responses from an earlier filter or page no longer match the key and are ignored.
        if (TextUtils.equals(key, buildRequestKey(pageIndex))) {
            pageIndex++;
            // A null list is treated as empty after the footer is hidden.
            if (list == null) {
                list = new ArrayList<>();
                loadMoreAdapter.hideFooter();
            }
            if (list.isEmpty()) {
                // pageIndex was just advanced, so 1 means the first page came back empty. In that
                // case the list is cleared, the empty view is shown and nothing is posted.
                if (pageIndex == 1) {
                    adapter.clear();
                    loadMoreAdapter.hideFooter();
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                } else {
                    // An empty later page marks the end, but the empty list is still posted so the
                    // handler finishes loading.
                    loadMoreAdapter.showNoMore();
                }
            }
            handler.sendMessage(Message.obtain(handler, MSG_SUCCESS, list));
        }
    }

    @Override
    public void onCategoriesLoaded(JSONObject json, JSONArray firstTags) {
        categoryJson = json;
        Gson gson = new Gson();
        List<String> list = gson.fromJson(firstTags.toString(), new TypeToken<List<String>>() {
        }.getType());
        // Third-level tags for the first second-level tag, looked up in the category tree by that
        // tag's name.
        List<String> list2 = gson.fromJson(json.optJSONArray(firstTags.optString(0)).toString(), new TypeToken<List<String>>() {
        }.getType());
        // The order matters: showSecondTags sets secondCategory, and the search in showThirdTags
        // then uses it.
        showSecondTags(list);
        showThirdTags(list2);
    }
}
