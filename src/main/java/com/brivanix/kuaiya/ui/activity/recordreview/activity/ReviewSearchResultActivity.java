/*
 * Runs a keyword search over video material and shows the results in one list as two sections,
 * long results and normal results. A search starts from the keyboard's search key or a "keyWords"
 * intent extra. requestSearch sends it through LyricApi, and parseResults splits the reply into
 * the shared shockingBeans and normalBeans lists, which refreshAdapter hands to the adapter. Three
 * offsets in pageCounts record how far each request type has paged, so search() resets them before
 * a fresh first page. Each requested keyword is also added to a pipe-separated history kept in
 * AppSettings.
 */
package com.brivanix.kuaiya.ui.activity.recordreview.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.es.ui.chat.ToastUtils;
import com.brivanix.kuaiya.mvp.bean.DmSearchBean;
import com.brivanix.kuaiya.remote.api.LyricApi;
import com.brivanix.kuaiya.ui.activity.base.BaseWhiteActivity;
import com.brivanix.kuaiya.ui.activity.recordreview.adapter.SearchVideoAdapter;
import com.brivanix.kuaiya.ui.activity.recordtool.util.CropLauncher;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.kuaiya.ui.view.recyclerview.DmRecyclerView;
import com.brivanix.kuaiya.ui.view.recyclerview.LoadingWrapperAdapter;
import com.brivanix.kuaiya.ui.view.recyclerview.SnappingLinearLayoutManager;
import com.brivanix.library.network.AppSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索结果
 * Search for results
 *
 */
public class ReviewSearchResultActivity extends BaseWhiteActivity implements View.OnClickListener {
    /**
     * Preference key for the history, stored as one string in which each keyword is followed by
     * "|".
     */
    public static String SEARCH_HISTORY_KEY = "searchHistory";
    private View llRoot;
    private EditText searchEditText;
    private ImageView closeIcon;
    private View emptyView;
    private DmRecyclerView resultRecyclerView;
    private LoadingWrapperAdapter wrapperAdapter;
    private SearchVideoAdapter resultAdapter;
    /**
     * Holds long results from the latest reply only; parseResults clears it on every parse, so it
     * does not accumulate across pages.
     */
    private List<DmSearchBean> shockingBeans;

    /**
     * Next request offset per request type, indexed by searchType - 1: first page, more normal,
     * more long. search() resets all three to zero.
     */
    private int[] pageCounts = {0, 0, 0};

    /**
     * Cleared when a first-page or long-results reply has no long results. Only search() sets it
     * back to true, so it stays false through later load-more pages.
     */
    private boolean hasMore = true;

    private InputMethodManager inputMethodManager;

    /**
     * Current search text. onRetry and onLoadMore do nothing while it is empty, which is how the
     * close icon stops further requests.
     */
    private String keyword;
    private List<String> searchHistory;

    private LoadingDialog loadingDialog;
    private Handler handler;
    /**
     * Holds normal results from the latest reply only and is cleared on each parse, like
     * shockingBeans.
     */
    private List<DmSearchBean> normalBeans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dm_activity_search_result);
        // initViews must run first, because initData writes into searchEditText and attaches the
        // adapter to the RecyclerView found there.
        initViews();
        initData();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animation resources turn off the exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // Clearing the text also hides this icon through the TextWatcher in initViews.
                // Emptying keyword blocks retry and load-more until a new search.
                searchEditText.setText("");
                searchEditText.clearFocus();
                keyword = "";
                break;
            case R.id.backIv:
                onBackPressed();
                break;
        }
    }

    private void initViews() {
        llRoot = findViewById(R.id.ll_root);
        searchEditText = findViewById(R.id.et_search);
        closeIcon = findViewById(R.id.iv_close);
        emptyView = findViewById(R.id.empty_view);
        resultRecyclerView = findViewById(R.id.rcv_list);
        // Fades the root in from 40% to full opacity over 300 ms.
        AlphaAnimation an = new AlphaAnimation(0.4f, 1.0f);
        an.setDuration(300);
        llRoot.setAnimation(an);
        llRoot.startAnimation(an);
        searchEditText.setSingleLine();
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The close icon shows only while there is text to clear.
                if (TextUtils.isEmpty(s.toString())) {
                    closeIcon.setVisibility(View.GONE);
                } else {
                    closeIcon.setVisibility(View.VISIBLE);
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The raw text is checked but the trimmed text is searched, so text of only
                    // spaces becomes an empty keyword that requestSearch ignores. The search
                    // action is consumed either way.
                    if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
                        keyword = searchEditText.getText().toString().trim();
                        search(keyword);
                    }
                    return true;
                }
                return false;
            }
        });
        closeIcon.setOnClickListener(this);
        findViewById(R.id.backIv).setOnClickListener(this);
        resultRecyclerView.setLayoutManager(new SnappingLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.ml_searching));
    }


    private void initData() {
        handler = new Handler();
        shockingBeans = new ArrayList<>();
        normalBeans = new ArrayList<>();
        loadSearchHistory();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        resultAdapter = new SearchVideoAdapter(this, new ItemChildListener() {
            @Override
            public void onItemChildClick(int position, int childId, View view) {
                final DmSearchBean bean = (DmSearchBean) resultAdapter.getItem(position);
                if (bean == null) {
                    return;
                }
                // Case 3 asks for more long results (searchType 3) starting at pageCounts[2].
                // Cases 1 and 2 open the bean.
                switch (childId) {
                    case 1: //item
                        openBean(bean);
                        break;
                    case 2: //play
                        openPlayer(bean);
                        break;
                    case 3:
                        requestSearch(keyword, 6, 3);
                        break;
                }
            }
        }, 1);
        wrapperAdapter = new LoadingWrapperAdapter(this, resultAdapter);
        wrapperAdapter.setTextColorRes(R.color.black);
        wrapperAdapter.setLoadMoreListener(new LoadingWrapperAdapter.LoadMoreListener() {
            @Override
            public void onRetry() {
                // Retry restarts from the first page and resets every offset, rather than
                // repeating the failed request.
                if (!TextUtils.isEmpty(keyword)) {
                    search(keyword);
                }
            }

            @Override
            public void onLoadMore() {
                if (!TextUtils.isEmpty(keyword)) {
                    // Load more fetches further normal results (searchType 2) starting at offset
                    // pageCounts[1].
                    requestSearch(keyword, 6, 2);
                }
            }
        });
        resultRecyclerView.setAdapter(wrapperAdapter);
        // The footer stays hidden until a request calls showLoading.
        wrapperAdapter.hideFooter();
        // An incoming keyword is put in the box and searched at once. The keyboard is then hidden
        // after a 100 ms delay.
        if (getIntent().hasExtra("keyWords")) {
            keyword = getIntent().getStringExtra("keyWords");
            searchEditText.setText(keyword);
            search(keyword);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();
                }
            }, 100);
        }
    }


    private void loadSearchHistory() {
        searchHistory = new ArrayList<String>();
        String str = AppSettings.getInstance().getString(SEARCH_HISTORY_KEY, "");
        if (!TextUtils.isEmpty(str)) {
            // String.split drops trailing empty strings, so the "|" that saveKeyword writes after
            // the last keyword adds no empty entry: "a|b|" gives [a, b].
            List<String> temp = Arrays.asList(str.split("\\|"));
            searchHistory.addAll(temp);
        }
    }

    private void search(String s) {
        // Starts a fresh search: paging is reset before the first-page request, so all three
        // offsets begin at 0.
        hasMore = true;
        pageCounts[0] = 0;
        pageCounts[1] = 0;
        pageCounts[2] = 0;
        requestSearch(s, 6, 1);
    }

    private void openBean(DmSearchBean bean) {
        if (TextUtils.isEmpty(bean.url)) {
            ToastUtils.showToastSafely(this, "url is null");
            return;
        }
        CropLauncher.launchFromSearchBean(bean, ReviewSearchResultActivity.this);
    }

    private void openPlayer(DmSearchBean bean) {
        Intent intent = new Intent(this, ReviewMaterialPlayActivity.class);
        intent.putExtra("play_url_search", bean.url);
        startActivity(intent);
    }

    private void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * searchType 1: first page with long and normal results mixed,
     * 2: more normal results, 3: more long results.
     */
    private void requestSearch(String music, int channelId, int searchType) {
        // Every request, load-more included, makes its keyword the current one and records it in
        // the history.
        keyword = music;
        if (!TextUtils.isEmpty(keyword)) {
            saveKeyword(music);
            wrapperAdapter.showLoading();
            // The offset comes from pageCounts[searchType - 1]. channelId is 6 at every call in
            // this class.
            LyricApi.searchLyrics(music, searchType, pageCounts[searchType - 1], channelId, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A reply that arrives once the activity is finishing is dropped without
                    // touching any views.
                    if (isFinishing()) {
                        return;
                    }
                    // Only a first-page reply clears the adapter's data before the new sections
                    // are set.
                    if (searchType == 1) {
                        resultAdapter.clearData();
                    }
                    hideKeyboard();
                    loadingDialog.dismiss();
                    JSONArray shockingsArray = response.optJSONArray("shockings");
                    if (null != shockingsArray) {
                        parseResults(shockingsArray, searchType);
                    }
                    // An empty long section ends long paging for first-page and long-only replies.
                    // Only an explicit long request shows the no-more toast.
                    if (shockingBeans.isEmpty() && (searchType == 3 || searchType == 1)) {
                        hasMore = false;
                        if (searchType == 3) {
                            ToastUtils.showToast(ReviewSearchResultActivity.this, R.string.search_no_more_long);
                        }
                    }
                    // If a first-page or load-more reply has no normal results, the loading footer
                    // is hidden.
                    if (normalBeans.isEmpty() && (searchType == 2 || searchType == 1)) {
                        wrapperAdapter.hideFooter();
                    }
                    // The no-results toast appears only when this reply brought nothing and the
                    // adapter also holds nothing, for example a first page with no items.
                    if (shockingBeans.isEmpty() && normalBeans.isEmpty()) {
                        if (resultAdapter != null && resultAdapter.getDataCount() == 0) {
                            ToastUtils.showToast(ReviewSearchResultActivity.this, R.string.search_no_res);
                        }
                    }
                    // The sections are pushed even when they are empty. showNormal is true only
                    // for first-page replies.
                    notifyResult(hasMore, searchType == 1);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (isFinishing()) {
                        return;
                    }
                    loadingDialog.dismiss();
                    // A network response means the server answered with an error. Without one the
                    // request got no reply, which is reported as no network.
                    if (error.networkResponse != null) {
                        ToastUtils.showToast(ReviewSearchResultActivity.this, R.string.search_fail);
                    } else {
                        ToastUtils.showToastSafely(ReviewSearchResultActivity.this, getString(R.string.no_network));
                    }
                    // The retry footer leads to onRetry, which restarts the search from page one.
                    wrapperAdapter.showRetry();
                }
            });

        }
    }

    /**
     * Puts the newest keyword first and keeps at most 10. A keyword already present is neither
     * moved nor rewritten. Example: [b, a] plus c becomes [c, b, a], saved as "c|b|a|".
     */
    private void saveKeyword(String keyword) {
        if (!searchHistory.contains(keyword)) {
            searchHistory.add(0, keyword);
            if (searchHistory.size() > 10) {
                // Keeps the first 10 entries, so the eleventh, the oldest, is dropped.
                searchHistory = searchHistory.subList(0, 10);
            }
            StringBuilder sb = new StringBuilder();
            for (String key : searchHistory) {
                sb.append(key + "|");
            }
            AppSettings.getInstance().putString(SEARCH_HISTORY_KEY, sb.toString());
        }

    }

    private void parseResults(JSONArray array, int searchType) {
        // Both lists are emptied first. After a failed parse they stay empty, and the reply is
        // handled as having no results.
        shockingBeans.clear();
        normalBeans.clear();
        try {
            Gson gson = new Gson();
            ArrayList<DmSearchBean> resList = gson.fromJson(array.toString(), new TypeToken<ArrayList<DmSearchBean>>() {
            }.getType());
            if (resList != null && !resList.isEmpty()) {
                // A first page mixes both kinds, with isLong > 0 marking a long result. It also
                // advances pageCounts[0] by the total count.
                if (searchType == 1) {
                    pageCounts[0] = pageCounts[0] + resList.size();
                    for (int i = 0; i < resList.size(); i++) {
                        DmSearchBean result = resList.get(i);
                        if (result.isLong > 0) {
                            shockingBeans.add(result);
                        } else {
                            normalBeans.add(result);
                        }
                    }
                } else if (searchType == 3) {
                    shockingBeans.addAll(resList);
                } else if (searchType == 2) {
                    normalBeans.addAll(resList);
                }
                // Each section's offset grows by the number of items it received, for every
                // request type. Example: a first page of 10 items with 3 long gives pageCounts
                // {10, 7, 3}. The next load-more then asks from offset 7, and the next long
                // request from offset 3.
                pageCounts[2] = pageCounts[2] + shockingBeans.size();
                pageCounts[1] = pageCounts[1] + normalBeans.size();
            }
        } catch (Exception e) {
        }
    }

    private void notifyResult(boolean hasMore, boolean showNormal) {
        // refreshAdapter changes views, so it is run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAdapter(hasMore, showNormal);
            }
        });
    }

    private void refreshAdapter(boolean hasMore, boolean showNoraml) {
        // Passes both latest sections, hasMore and the first-page flag to the adapter. It then
        // updates the empty state before notifying the wrapper, which is the adapter the
        // RecyclerView holds.
        resultAdapter.setSections(shockingBeans, normalBeans, hasMore, showNoraml);
        updateEmptyState();
        wrapperAdapter.notifyDataSetChanged();
    }


    /**
     * Shows the empty view when there are no results, otherwise the list.
     */
    private void updateEmptyState() {
        if (resultAdapter.getDataCount() == 0) {
            resultRecyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            resultRecyclerView.setVisibility(View.VISIBLE);
        }
    }

}
