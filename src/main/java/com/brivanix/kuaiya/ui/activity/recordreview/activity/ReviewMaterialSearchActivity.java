/*
 * Search entry screen for review material: it shows saved search history and hot words as tag
 * lists and starts ReviewSearchResultActivity with the chosen keyword. History is kept in
 * AppSettings as one string: newest first, no duplicates, at most ten entries, each followed by
 * "|". It is reloaded from storage on every resume. Hot words come from a JSON array in
 * PreferenceUtils, and the first hot word becomes the input hint, which the search key uses when
 * nothing is typed.
 */
package com.brivanix.kuaiya.ui.activity.recordreview.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.base.BaseWhiteActivity;
import com.brivanix.kuaiya.ui.activity.recordreview.view.RecordTagView;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.util.PreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReviewMaterialSearchActivity extends BaseWhiteActivity implements View.OnClickListener {
    //搜索历史
    public static String SEARCH_HISTORY_KEY = "searchHistory";
    private InputMethodManager inputMethodManager;
    private EditText searchInput;
    private ImageView clearButton;
    private LinearLayout clearHistoryButton;
    private TextView historyTitle;
    private RecordTagView historyTags;
    private TextView hotTitle;
    private RecordTagView hotTags;
    private View rootLayout;
    //搜索历史
    private List<String> historyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dm_activity_search_video);
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadHistory();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero transition resources remove the exit animation, to match the caller's
        // FLAG_ACTIVITY_NO_ANIMATION launch.
        overridePendingTransition(0, 0);
    }

    private void initViews() {
        rootLayout = findViewById(R.id.ll_root);
        searchInput = (EditText) findViewById(R.id.et_search);
        clearButton = (ImageView) findViewById(R.id.iv_close);
        historyTitle = (TextView) findViewById(R.id.history_tv);
        clearHistoryButton = (LinearLayout) findViewById(R.id.clear_search_history);
        historyTags = (RecordTagView) findViewById(R.id.history_flow);
        hotTitle = (TextView) findViewById(R.id.tv_search_hot);
        hotTags = (RecordTagView) findViewById(R.id.hot_tag_flow);

        // The screen fades in from 40% to full opacity over 300 ms.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.4f, 1.0f);
        alphaAnimation.setDuration(300);
        rootLayout.setAnimation(alphaAnimation);
        rootLayout.startAnimation(alphaAnimation);


        searchInput.setSingleLine();
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button is shown only while the box holds text.
                if (TextUtils.isEmpty(editable.toString())) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword;
                    // Typed text is used first, then the hint. For example, an empty box with hint
                    // "cats" searches "cats". Text of only spaces passes the isEmpty check but
                    // trims to "", and startSearch then returns without doing anything.
                    if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                        keyword = searchInput.getText().toString().trim();
                    } else if (!TextUtils.isEmpty(searchInput.getHint().toString())) {
                        keyword = searchInput.getHint().toString().trim();
                    } else {
                        // Returning true consumes the search key even when there is nothing to
                        // search.
                        return true;
                    }
                    hideKeyboard();
                    startSearch(keyword);
                    return true;
                } else {
                    return false;
                }
            }
        });
        clearButton.setOnClickListener(this);
        findViewById(R.id.backIv).setOnClickListener(this);
        clearHistoryButton.setOnClickListener(this);
    }

    private void initData() {
        loadHotWords();
        loadHistory();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                searchInput.setText("");
                searchInput.clearFocus();
                break;
            case R.id.backIv:
                onBackPressed();
                break;
            case R.id.clear_search_history:
                // Clearing empties the in-memory list, hides the history section and writes an
                // empty string, which loadHistory reads back as no history.
                historyList.clear();
                refreshHistoryView();
                AppSettings.getInstance().putString(SEARCH_HISTORY_KEY, "");
                break;
            default:
                break;
        }
    }

    private void startSearch(String key) {
        if (key == null || key.isEmpty()) {
            return;
        }
        saveKeyword(key);
        Intent intent = new Intent(this, ReviewSearchResultActivity.class);
        intent.putExtra("keyWords", key);
        startActivity(intent);
    }

    private void loadHistory() {
        // A new list is built on each call, so a resume always reflects what is stored, not what
        // was in memory.
        historyList = new ArrayList<>();
        String history = AppSettings.getInstance().getString(SEARCH_HISTORY_KEY, "");
        if (!TextUtils.isEmpty(history)) {
            // split takes a regex, so the pipe is escaped. Java drops trailing empty strings, so
            // "a|b|" gives [a, b] even though every entry ends in "|".
            historyList.addAll(Arrays.asList(history.split("\\|")));
        }
        refreshHistoryView();
    }

    private void refreshHistoryView() {
        if (historyList.size() <= 0) {
            setHistoryVisible(false);
        } else {
            setHistoryVisible(true);
            historyTags.setTagWords(historyList);
        }
    }

    private void loadHotWords() {
        // The default is an empty JSON array "[]", so with nothing stored Gson returns an empty
        // list and the hot section is hidden.
        String hwString = PreferenceUtils.getString(this, null, "hc_search_hw", new JsonArray().toString());
        Gson gson = new Gson();
        List<String> hwList = gson.fromJson(hwString, new TypeToken<List<String>>() {
        }.getType());
        if (hwList.size() <= 0) {
            setHotVisible(false);
        } else {
            setHotVisible(true);
            hotTags.setTagWords(hwList);
            // The first hot word becomes the hint that the search key falls back to when the box
            // is empty.
            searchInput.setHint(hwList.get(0));
        }
    }

    private void setHistoryVisible(boolean visible) {
        if (visible) {
            historyTitle.setVisibility(View.VISIBLE);
            clearHistoryButton.setVisibility(View.VISIBLE);
            historyTags.setVisibility(View.VISIBLE);
        } else {
            historyTitle.setVisibility(View.GONE);
            clearHistoryButton.setVisibility(View.GONE);
            historyTags.setVisibility(View.GONE);
        }
    }

    private void setHotVisible(boolean visible) {
        if (visible) {
            hotTitle.setVisibility(View.VISIBLE);
            hotTags.setVisibility(View.VISIBLE);
        } else {
            hotTitle.setVisibility(View.GONE);
            hotTags.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void saveKeyword(String key) {
        // A keyword already in the list is left where it is and nothing is written. A new one goes
        // to the front, and an eleventh entry trims the list back to the ten newest. For example,
        // with [j..a] stored, saving "k" drops "a".
        if (!historyList.contains(key)) {
            historyList.add(0, key);
            //最多保存十条
            if (historyList.size() > 10) {
              historyList=  historyList.subList(0,10);
            }
            refreshHistoryView();
            StringBuilder builder = new StringBuilder();
            for (String keyword : historyList) {
                builder.append(keyword);
                // Every entry, including the last one, is followed by "|". loadHistory's split
                // discards the resulting trailing empty entry.
                builder.append("|");
            }
            AppSettings.getInstance().putString(SEARCH_HISTORY_KEY, builder.toString());
        }
    }
}
