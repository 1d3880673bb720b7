/*
 * Runs a keyword search and lists the results, starting from a "keyWords" extra or from text
 * submitted with the keyboard's search key. Each request goes through requestSearch to
 * SearchRequest.search with a category (1 for a fresh search, 2 for load-more, 3 for the adapter's
 * action 3) and an offset read from resultCounts. The response's "shockings" array is parsed by
 * Gson into primaryResults and secondaryResults, which refreshList hands to SearchResultAdapter
 * inside a LoadMoreAdapter. Every non-empty keyword is also saved to a pipe-separated history
 * string in PreferenceStore, under the key DmSearchVideoActivity reads. Tapping a result opens it
 * through RecordLauncher or plays its URL in DmSearchPlayActivity.
 */
package com.brivanix.kuaiya.recordtool.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.brivanix.kuaiya.act.BaseActivity;
import com.brivanix.kuaiya.es.listener.OnItemActionListener;
import com.brivanix.kuaiya.es.ui.widget.MessageToast;
import com.brivanix.kuaiya.mvp.bean.DmSearchBean;
import com.brivanix.kuaiya.recordtool.adapter.SearchResultAdapter;
import com.brivanix.kuaiya.recordtool.helper.RecordLauncher;
import com.brivanix.kuaiya.remote.api.SearchRequest;
import com.brivanix.kuaiya.view.LoadingDialog;
import com.brivanix.kuaiya.view.recyclerview.DmRecyclerView;
import com.brivanix.kuaiya.view.recyclerview.LoadMoreAdapter;
import com.brivanix.kuaiya.view.recyclerview.SnappingLinearLayoutManager;
import com.brivanix.library.prefs.PreferenceStore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DmSearchResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Same literal as DmSearchVideoActivity.searchHistoryKey, so both screens read and write one
     * stored history string.
     */
    public static String searchHistoryKey = "searchHistory";

    private View rootView;
    private EditText searchEdit;
    private ImageView clearButton;
    private DmRecyclerView resultList;
    private View emptyView;
    private LoadingDialog loadingDialog;
    private List<String> historyList;
    /**
     * Last searched keyword. Refresh, load-more and item action 3 reuse it, and the clear button
     * empties it, so those actions then do nothing.
     */
    private String keyword;
    /**
     * Set back to true by startSearch and to false when a category 1 or 3 response has no primary
     * items; passed to the adapter on each refresh.
     */
    private boolean hasMore = true;
    private LoadMoreAdapter wrapperAdapter;
    private SearchResultAdapter searchAdapter;
    private Handler handler;
    private InputMethodManager inputMethodManager;
    /**
     * Both lists hold only the items of the latest parsed response, because parseResults clears
     * them before filling.
     */
    private List<DmSearchBean> primaryResults;
    private List<DmSearchBean> secondaryResults;
    /**
     * Per-category offsets indexed by cat - 1: index 0 counts every item from category 1
     * responses, index 1 the secondary items and index 2 the primary items. Example: a first
     * search returning 6 items, 4 with category above 0, gives {6, 2, 4}. A following load-more
     * (cat 2) then asks from offset 2, and action 3 asks from offset 4.
     */
    private int[] resultCounts = {0, 0, 0};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dm_activity_search_result);

        initViews();
        initData();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations right after finish turns off the closing transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIv:
                onBackPressed();
                break;

            case R.id.iv_close:
                // Emptying the field also hides the clear button through the text watcher.
                searchEdit.setText("");
                searchEdit.clearFocus();
                keyword = "";
                break;

            default:
                break;
        }
    }

    private void initViews() {
        rootView = findViewById(R.id.ll_root);
        searchEdit = (EditText) findViewById(R.id.et_search);
        clearButton = (ImageView) findViewById(R.id.iv_close);
        emptyView = findViewById(R.id.empty_view);
        resultList = (DmRecyclerView) findViewById(R.id.rcv_list);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.4f, 1.0f);
        alphaAnimation.setDuration(300);
        rootView.setAnimation(alphaAnimation);
        rootView.startAnimation(alphaAnimation);

        searchEdit.setSingleLine();
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean isWork = false;
                // Only the search action is handled, and it is consumed even when the field is
                // empty. Whitespace-only text passes the emptiness check but trims to "", so
                // startSearch resets the offsets and requestSearch then sends nothing.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(searchEdit.getText().toString())) {
                        keyword = searchEdit.getText().toString().trim();
                        startSearch(keyword);
                    }
                    isWork = true;
                }
                return isWork;
            }
        });
        clearButton.setOnClickListener(this);
        findViewById(R.id.backIv).setOnClickListener(this);
        resultList.setLayoutManager(new SnappingLinearLayoutManager(this, 1, false));
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setLoadingText(getString(R.string.ml_searching));
    }

    private void initData() {

        handler = new Handler();
        primaryResults = new ArrayList<>();
        secondaryResults = new ArrayList<>();

        loadSearchHistory();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        searchAdapter = new SearchResultAdapter(this, new OnItemActionListener() {
            @Override
            public void onItemAction(int position, int action, View view) {
                // Items are looked up by adapter position; a null item ignores the action.
                DmSearchBean bean = (DmSearchBean) searchAdapter.getItem(position);
                if (bean != null) {
                    switch (action) {
                        case 1:
                            openSearchItem(bean);
                            break;
                        case 2:
                            playVideo(bean);
                            break;
                        case 3:
                            // Action 3 fetches 6 more primary items from offset resultCounts[2]
                            // without resetting the other offsets.
                            requestSearch(keyword, 6, 3);
                            break;
                        default:
                            break;
                    }
                }
            }
        }, 1);
        wrapperAdapter = new LoadMoreAdapter(this, searchAdapter);
        wrapperAdapter.setFooterColor(R.color.black);
        wrapperAdapter.setLoadMoreListener(new LoadMoreAdapter.LoadMoreListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts the search at offset 0 through startSearch.
                if (!TextUtils.isEmpty(keyword)) {
                    startSearch(keyword);
                }
            }

            @Override
            public void onLoadMore() {
                if (!TextUtils.isEmpty(keyword)) {
                    // Load-more asks for secondary items (cat 2) from offset resultCounts[1].
                    requestSearch(keyword, 6, 2);
                }
            }
        });
        resultList.setAdapter(wrapperAdapter);
        // The footer starts in its no-more state; requestSearch switches it to loading when a
        // request goes out.
        wrapperAdapter.setNoMore();

        // With a keyword from the launching screen, the field is filled and the search starts at
        // once; the keyboard is hidden 100 ms later through the handler.
        if (getIntent().hasExtra("keyWords")) {
            keyword = getIntent().getStringExtra("keyWords");
            searchEdit.setText(keyword);
            startSearch(keyword);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();
                }
            }, 100);
        }

    }

    private void loadSearchHistory() {
        historyList = new ArrayList<>();
        String string = PreferenceStore.getInstance().getString(searchHistoryKey, "");
        if (!TextUtils.isEmpty(string)) {
            // Splits on a literal pipe. String.split drops trailing empty strings, so a stored
            // "a|b|" yields [a, b].
            historyList.addAll(Arrays.asList(string.split("\\|")));
        }
    }

    private void startSearch(String keyword) {
        // A fresh search resets all three offsets and hasMore before a category 1 request from
        // offset 0.
        hasMore = true;
        resultCounts[0] = 0;
        resultCounts[1] = 0;
        resultCounts[2] = 0;
        requestSearch(keyword, 6, 1);
    }

    private void openSearchItem(DmSearchBean bean) {
        // An item with an empty or null URL only shows a toast.
        if (TextUtils.isEmpty(bean.url)) {
            MessageToast.showText(this, "url is null");
        } else {

            RecordLauncher.launch(bean, this);
        }
    }

    private void playVideo(DmSearchBean bean) {
        Intent intent = new Intent(this, DmSearchPlayActivity.class);
        intent.putExtra("play_url_search", bean.url);
        startActivity(intent);
    }

    private void hideKeyboard() {
        // The flag 1 << 1 equals InputMethodManager.HIDE_NOT_ALWAYS.
        inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 1 << 1);
    }

    /**
     * Stores the keyword even when it is empty, but only a non-empty keyword is saved to history
     * and sent. cat must be 1, 2 or 3, since it picks the offset at resultCounts[cat - 1].
     */
    private void requestSearch(String keyword, int pageSize, int cat) {
        this.keyword = keyword;
        if (!TextUtils.isEmpty(keyword)) {
            saveSearchHistory(keyword);
            wrapperAdapter.setLoading();
            SearchRequest.search(keyword, cat, resultCounts[cat - 1], pageSize, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // Responses that arrive after the activity starts finishing are ignored.
                    if (!isFinishing()) {
                        wrapperAdapter.setLoadComplete();
                        hideKeyboard();
                        loadingDialog.dismiss();
                        final JSONArray resultArray = jsonObject.optJSONArray("shockings");
                        // Without a "shockings" array the lists are not parsed again and keep the
                        // previous response's items.
                        if (resultArray != null) {
                            parseResults(resultArray, cat);
                        }
                        // No primary items ends hasMore after a fresh search or a primary fetch;
                        // only the primary fetch (cat 3) shows the no-more toast.
                        if (primaryResults.isEmpty() && (cat == 3 || cat == 1)) {
                            hasMore = false;
                            if (cat == 3) {
                                MessageToast.show(DmSearchResultActivity.this, R.string.search_no_more_long);
                            }
                        }

                        // No secondary items puts the footer in its no-more state after a fresh
                        // search or a load-more.
                        if (secondaryResults.isEmpty() && (cat == 2 || cat == 1)) {
                            wrapperAdapter.setNoMore();
                        }

                        // The no-results toast needs both lists empty and an adapter that still
                        // shows nothing, so earlier loaded pages suppress it.
                        if (primaryResults.isEmpty() && secondaryResults.isEmpty() && searchAdapter != null && searchAdapter.getCount() == 0) {
                            MessageToast.show(DmSearchResultActivity.this, R.string.search_no_res);
                        }
                        // Only a category 1 response passes true as the adapter's reset flag.
                        updateResultsOnUi(hasMore, cat == 1);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (!isFinishing()) {
                        loadingDialog.dismiss();
                        // Volley fills networkResponse when the server answered with an error
                        // status. Without one, no response arrived, so the no-network message is
                        // shown. In both cases the footer switches to its failed state.
                        if (volleyError.networkResponse != null) {
                            MessageToast.show(DmSearchResultActivity.this, R.string.search_fail);
                        } else {
                            MessageToast.showText(DmSearchResultActivity.this, getString(R.string.no_network));
                        }
                        wrapperAdapter.setLoadFailed();
                    }
                }
            });
        }
    }

    private void saveSearchHistory(String keyword) {
        // A keyword already in the list is not moved to the front. A new one goes first and the
        // list is cut to 10 entries. Each entry is written followed by a pipe, so [k, a] is stored
        // as "k|a|".
        if (!historyList.contains(keyword)) {
            historyList.add(0, keyword);
            if (historyList.size() > 10) {
                historyList = historyList.subList(0, 10);
            }
            StringBuilder stringBuilder = new StringBuilder();
            for (String vh : historyList) {
                stringBuilder.append(vh);
                stringBuilder.append("|");
            }
            PreferenceStore.getInstance().putString(searchHistoryKey, stringBuilder.toString());
        }
    }


    private void parseResults(JSONArray resultArray, int cat) {
        // Both lists are emptied before parsing, so a parse failure leaves them empty while
        // resultCounts stays unchanged.
        primaryResults.clear();
        secondaryResults.clear();
        try {
            ArrayList<DmSearchBean> datas = new Gson().fromJson(resultArray.toString(), new TypeToken<ArrayList<DmSearchBean>>() {}.getType());
            if (datas != null && !datas.isEmpty()) {
                if (cat == 1) {
                    // A fresh search counts all its items at index 0; the split counts are then
                    // added at indexes 1 and 2 below.
                    resultCounts[0] += datas.size();
                    // a mixed result set is split by category
                    for (int i = 0; i < datas.size(); i++) {
                        DmSearchBean vh = datas.get(i);
                        if (vh.category > 0) {
                            primaryResults.add(vh);
                        } else {
                            secondaryResults.add(vh);
                        }
                    }
                } else if (cat == 3) {
                    primaryResults.addAll(datas);
                } else if (cat == 2) {
                    secondaryResults.addAll(datas);
                }
                // Primary items go to index 2 and secondary items to index 1, matching the offsets
                // that cat 3 and cat 2 requests read.
                resultCounts[2] += primaryResults.size();
                resultCounts[1] += secondaryResults.size();
            }
        } catch (Exception e) {

        }
    }

    private void updateResultsOnUi(final boolean hasMore, final boolean resetAdapter) {
        // Posts the refresh to the UI thread, where adapter and view changes must happen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList(hasMore, resetAdapter);
            }
        });
    }

    private void refreshList(boolean hasMore, boolean reset) {
        // The adapter gets the new lists first, so the empty-view check and the footer refresh see
        // its updated count.
        searchAdapter.setData(primaryResults, secondaryResults, hasMore, reset);
        updateEmptyView();
        wrapperAdapter.refresh();
    }

    private void updateEmptyView() {
        // An empty adapter hides the list and shows the empty view; otherwise the list is shown
        // and the empty view hidden.
        if (searchAdapter.getCount() == 0) {
            resultList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
        }
    }
}
