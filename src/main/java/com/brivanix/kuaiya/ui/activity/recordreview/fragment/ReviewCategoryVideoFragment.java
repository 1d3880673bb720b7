/*
 * Shows a video list filtered by a tag tree that a SearchPresenter loads. loadTags replies through
 * showTags, which builds a row of top tags and a row of sub-tags. Tapping a tag, or filling the
 * sub-tag row, updates secondKey or thirdKey and asks the presenter to search from page 0. Results
 * return to showResults with a key built from the filters and page. Only a reply that matches the
 * current key is used, and it reaches the adapter through a Handler message that replaces or
 * appends depending on appendMode.
 */
package com.brivanix.kuaiya.ui.activity.recordreview.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.es.ui.chat.ToastUtils;
import com.brivanix.kuaiya.mvp.bean.DmSearchBean;
import com.brivanix.kuaiya.mvp.contract.SearchContract;
import com.brivanix.kuaiya.mvp.presenter.SearchPresenterImpl;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.activity.recordreview.activity.ReviewMaterialPlayActivity;
import com.brivanix.kuaiya.ui.activity.recordreview.adapter.SearchVideoAdapter;
import com.brivanix.kuaiya.ui.activity.recordtool.util.CropLauncher;
import com.brivanix.kuaiya.ui.view.recyclerview.DmRecyclerView;
import com.brivanix.kuaiya.ui.view.recyclerview.LoadingWrapperAdapter;
import com.brivanix.kuaiya.ui.view.recyclerview.SnappingLinearLayoutManager;
import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.kuaiya.util.VideoPlayerManager;
import com.brivanix.library.util.PreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewCategoryVideoFragment extends Fragment implements SearchContract.SearchView {

    private DmRecyclerView recyclerView;
    private LinearLayout secondTagLayout;
    private LinearLayout thirdTagLayout;
    private TextView selectedThirdTag;
    private SearchVideoAdapter resultAdapter;
    private LinearLayoutManager layoutManager;
    private LoadingWrapperAdapter recyclerWrapper;
    private VideoPlayerManager tipDialog;
    private Handler handler;
    private JSONObject categoryJson;
    private SearchContract.SearchPresenter presenter;
    private TextView selectedSecondTag;
    /**
     * Number of pages accepted for the current filters. It is the page asked for next and part of
     * the key that a reply must match.
     */
    private int pageIndex = 0;
    private String firstKey = "";
    private String secondKey = "";
    private String thirdKey = "";
    private int sortType = 0;
    private View guideView;
    private ProfileManager profileManager;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dm_fragment_remote_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        secondTagLayout = view.findViewById(R.id.v_tag_cate_second);
        thirdTagLayout = view.findViewById(R.id.v_tag_cate_third);
        recyclerView = view.findViewById(R.id.rcv_list_remote);
        guideView = view.findViewById(R.id.ll_guide);
        emptyView = view.findViewById(R.id.tv_empty);
        layoutManager = new SnappingLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // initViews runs after the views and layout manager are set up, because it attaches the
        // adapter to the RecyclerView.
        initViews();
    }
    private void openBean(DmSearchBean bean) {
        if (TextUtils.isEmpty(bean.url)) {
            ToastUtils.showToastSafely(getActivity(), "url is null");
            return;
        }
        CropLauncher.launchFromSearchBean(bean, getActivity());
    }
    private void openPlayer(DmSearchBean bean) {
        Intent intent = new Intent(getActivity(), ReviewMaterialPlayActivity.class);
        intent.putExtra("play_url_search", bean.url);
        startActivity(intent);
    }

    private void initViews() {

        // The presenter replies through this fragment's SearchView methods. loadTags leads to
        // showTags, which fills the tag rows and starts the first search.
        presenter = new SearchPresenterImpl(getActivity(), this);
        presenter.loadTags();

        tipDialog = new VideoPlayerManager(getActivity());
        tipDialog.setDanmakuShown(false);
        tipDialog.setShareEnabled(false);
        tipDialog.setContainer((ViewGroup) getActivity().findViewById(android.R.id.content));
        tipDialog.setLandscapeLock(true);
        // The guide is hidden when the "hc_search_guide" preference is true or unset, since true
        // is the default.
        if (PreferenceUtils.getBoolean(getActivity(), null, "hc_search_guide", true)) {
            guideView.setVisibility(View.GONE);
        }
        profileManager = new ProfileManager(null);
        // Child id 1 opens the item for cropping and id 2 plays it. Other ids are ignored.
        resultAdapter = new SearchVideoAdapter(getActivity(), new ItemChildListener() {
            @Override
            public void onItemChildClick(int position, int childId, View view) {
                DmSearchBean bean = (DmSearchBean) resultAdapter.getItem(position);
                switch (childId) {
                    case 1:
                        openBean(bean);
                        break;
                    case 2:
                        openPlayer(bean);
                        break;
                }

            }
        }, 0);
        recyclerWrapper = new LoadingWrapperAdapter(getActivity(), resultAdapter);
        recyclerWrapper.setTextColorRes(R.color.black);
        recyclerWrapper.setLoadMoreListener(new LoadingWrapperAdapter.LoadMoreListener() {
            @Override
            public void onRetry() {
                // Retry repeats the request for the current page and leaves appendMode as it was.
                // A failed first page after a tag tap therefore replaces the list, while a failed
                // load-more appends.
                presenter.search(buildRequestKey(pageIndex), firstKey, secondKey, thirdKey, sortType, pageIndex);
            }

            @Override
            public void onLoadMore() {
                // Switches the handler to appending. pageIndex already points at the next page,
                // because showResults advanced it.
                appendMode = true;
                presenter.search(buildRequestKey(pageIndex), firstKey, secondKey, thirdKey, sortType, pageIndex);
            }
        });
        // The loading footer shows until the first results or an error arrive.
        recyclerWrapper.showLoading();
        recyclerView.setAdapter(recyclerWrapper);
        // Created last. handlerCallback is a field set when the fragment is constructed, so it
        // already exists here.
        handler = new Handler(handlerCallback);
    }
    private boolean appendMode = false;

    /**
     * Handles taps on both tag rows. Tags built by fillSecondTags carry "t1" as their view tag and
     * those from fillThirdTags carry "t2"; each stores its filter value under R.id.TAG_PREVIEW.
     */
    private View.OnClickListener tagClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            TextView tag = (TextView) view;
            if (TextUtils.equals((String) view.getTag(), "t1")) {
                secondKey = String.valueOf(tag.getTag(R.id.TAG_PREVIEW));
                // Tapping the top tag that is already selected changes nothing and sends no
                // search.
                if (selectedSecondTag == tag) {
                    return;
                } else {
                    // A new top tag clears the sub-tag filter and rebuilds the sub-tag row from
                    // categoryJson. fillThirdTags itself sends a page-0 search before the one sent
                    // below.
                    thirdKey = "";
                    if (categoryJson != null) {
                        JSONArray thirdArray = categoryJson.optJSONArray(secondKey);
                        if (thirdArray != null) {
                            Gson gson = new Gson();
                            List<String> thirds = gson.fromJson(thirdArray.toString(), new TypeToken<List<String>>() {
                            }.getType());
                            fillThirdTags(thirds);
                        }
                    }
                    if (selectedSecondTag != null) {
                        selectedSecondTag.setSelected(false);
                    }
                    if (!tag.isSelected()) {
                        selectedSecondTag = tag;
                    }
                }
            } else if (TextUtils.equals((String) view.getTag(), "t2")) {
                // The "all" sub-tag stores an empty value, so choosing it removes the sub-tag
                // filter.
                thirdKey = String.valueOf(tag.getTag(R.id.TAG_PREVIEW));
                if (selectedThirdTag != null) {
                    selectedThirdTag.setSelected(false);
                }
                // When the selected sub-tag is tapped again, it was just deselected above, so it
                // is reassigned here and the toggle below selects it again. It stays selected and
                // page 0 reloads.
                if (!tag.isSelected()) {
                    selectedThirdTag = tag;
                }
            }
            tag.setSelected(!tag.isSelected());
            // Every tap that gets this far restarts paging for the new filters in replace mode.
            pageIndex = 0;
            appendMode = false;
            presenter.search(buildRequestKey(0), firstKey, secondKey, thirdKey, sortType, 0);
            recyclerWrapper.showLoading();

        }
    };


    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any delivered page hides the empty view. appendMode decides whether the page is
            // added to the list or replaces it.
            emptyView.setVisibility(View.INVISIBLE);
            List<DmSearchBean> data = (List<DmSearchBean>) msg.obj;
            if (appendMode) {
                resultAdapter.addData(data);
            } else {
                resultAdapter.replaceData(data);
            }
            recyclerWrapper.notifyDataSetChanged();

            return true;
        }
    };

    private View emptyView;

    /**
     * Builds the top tag row as one TextView per name, with 12sp text and a 17dp right gap, then
     * selects the first tag and makes it secondKey. The list must hold at least one name, because
     * get(0) reads the first.
     */
    private void fillSecondTags(List<String> secondTagArray) {
        secondTagLayout.removeAllViews();
        for (String str : secondTagArray) {
            if (getActivity() == null) {
                continue;
            }
            TextView tagTextView = new TextView(getActivity());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(layoutParams);
            tagTextView.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.dm_search_hot_words_text_selector));
            tagTextView.setBackgroundResource(R.drawable.hc_tag_bg_selector);
            tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            marginLayoutParams.setMargins(0, 0, FileUtils.dpToPx(getActivity(), 17), FileUtils.dpToPx(getActivity(), 0));
            tagTextView.setText(str);
            tagTextView.setTag("t1");
            tagTextView.setTag(R.id.TAG_PREVIEW, str);
            tagTextView.setOnClickListener(tagClickListener);
            secondTagLayout.addView(tagTextView, marginLayoutParams);
        }
        secondKey = secondTagArray.get(0);
        selectedSecondTag = (TextView) secondTagLayout.getChildAt(0);
        if (selectedSecondTag != null)
            selectedSecondTag.setSelected(true);
    }

    /**
     * Builds the sub-tag row with an extra leading "all" entry whose stored value is empty,
     * selects that entry, and sends a page-0 search. The list must be non-null, and the "all"
     * label is inserted into the caller's own list.
     */
    private void fillThirdTags(List<String> thirdTagArray) {
        if (getActivity() == null) {
            return;
        }
        thirdTagLayout.removeAllViews();
        if (thirdTagArray != null) {
            thirdTagArray.add(0, getString(R.string.all));
        }
        int index = 0;
        for (String str : thirdTagArray) {
            TextView tagTextView = new TextView(getActivity());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(layoutParams);
            tagTextView.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.dm_search_hot_words_text_selector));
            tagTextView.setBackgroundResource(R.drawable.hc_tag_bg_selector);
            tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            marginLayoutParams.setMargins(0, 0, FileUtils.dpToPx(getActivity(), 17), FileUtils.dpToPx(getActivity(), 0));
            tagTextView.setText(str);
            tagTextView.setTag("t2");
            if (index == 0) {
                tagTextView.setTag(R.id.TAG_PREVIEW, "");
            } else {
                tagTextView.setTag(R.id.TAG_PREVIEW, str);
            }
            tagTextView.setOnClickListener(tagClickListener);
            thirdTagLayout.addView(tagTextView, marginLayoutParams);
            index++;
        }
        selectedThirdTag = (TextView) thirdTagLayout.getChildAt(0);
        selectedThirdTag.setSelected(true);
        presenter.search(buildRequestKey(0), firstKey, secondKey, thirdKey, sortType, 0);
    }

    private String buildRequestKey(int index) {
        // Joins the filters, sort type and page into one key. Example: empty firstKey and
        // thirdKey, secondKey "A", sort 0 and page 2 give "A02".
        return new StringBuilder(firstKey + secondKey + thirdKey + sortType + index).toString();
    }

    @Override
    public void onMessage(String message) {
        // Errors are handled only while the fragment is attached, and the no-network toast is
        // shown for every failure.
        if (isAdded()) {
            if (pageIndex == 0 || resultAdapter.getData().size() == 0) {
                // The retry footer appears when nothing is shown or the first page of the current
                // keys failed; items from other keys are cleared, loaded pages of these keys stay.
                if (pageIndex == 0) {
                    resultAdapter.clearItems();
                    recyclerWrapper.notifyDataSetChanged();
                }
                recyclerWrapper.showRetry();
            }
            Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showResults(String key, List<DmSearchBean> res, long count) {
        // Replies for other filters or pages are ignored. pageIndex advances before the checks, so
        // pageIndex 1 below means the first page.
        if (TextUtils.equals(key, buildRequestKey(pageIndex))) {
            pageIndex++;
            // A null result counts as empty and also hides the footer.
            if (res == null) {
                res = new ArrayList<>();
                recyclerWrapper.hideFooter();
            }
            if (res.isEmpty()) {
                // An empty first page clears the list, shows the empty view and returns without
                // posting to the handler.
                if (pageIndex == 1) {
                    resultAdapter.clearItems();
                    recyclerWrapper.hideFooter();
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                // An empty later page shows the end footer. The empty list is still posted, and in
                // append mode it adds nothing.
                recyclerWrapper.showEnd();
            }
            // Delivery goes through the handler, so the adapter is updated on the thread that
            // created it in initViews.
            handler.sendMessage(Message.obtain(handler, 0, res));
        }
    }

    @Override
    public void showTags(JSONObject categoryJson, JSONArray firstTagArray) {
        // Kept so that tag taps can look up the sub-tags of a top tag by name.
        this.categoryJson = categoryJson;
        Gson gson = new Gson();
        List<String> firstTags = gson.fromJson(firstTagArray.toString(), new TypeToken<List<String>>() {
        }.getType());
        // Takes the sub-tags of the first top tag, so categoryJson must hold an array under that
        // name. Example: tops ["A","B"] with {"A":["x","y"]} give a top row A, B with A selected,
        // a sub row all, x, y with all selected, and a search for A with no sub-tag.
        JSONArray secondTagArray = categoryJson.optJSONArray(firstTagArray.optString(0));
        List<String> secondTags = gson.fromJson(secondTagArray.toString(), new TypeToken<List<String>>() {
        }.getType());
        fillSecondTags(firstTags);
        fillThirdTags(secondTags);
    }
}
