/*
 * Search entry screen that shows hot tags and saved history as tappable tags and hands a chosen
 * keyword to DmSearchResultActivity. Hot tags come from the "hc_search_hw" config value as a JSON
 * string array, and the first one becomes the field's hint. History is the pipe-separated string
 * in PreferenceStore, newest first and capped at 10, under the same key the result screen writes.
 * A keyword from the keyboard's search key, the hint or a tapped tag goes through startSearch,
 * which saves it to history and starts the result activity with a "keyWords" extra. History is
 * reloaded in onResume, so keywords saved on the result screen appear on return.
 */
package com.brivanix.kuaiya.recordtool.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.act.BaseActivity;
import com.brivanix.kuaiya.util.DensityUtil;
import com.brivanix.kuaiya.view.flowlayout.FlowLayout;
import com.brivanix.library.prefs.PreferenceStore;
import com.brivanix.library.util.ConfigUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DmSearchVideoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Same literal as DmSearchResultActivity.searchHistoryKey, so both screens share one stored
     * string.
     */
    public static String searchHistoryKey = "searchHistory";

    private View rootView;
    private EditText searchEdit;
    private ImageView clearButton;
    private TextView historyTitle;
    private ImageView clearHistoryButton;
    private FlowLayout historyFlow;
    private TextView hotTitle;
    private FlowLayout hotFlow;
    /**
     * Rebuilt from the stored string by each loadHistory call.
     */
    private List<String> historyList;
    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dm_activity_search_video);

        // initViews must run first: loadHotTags sets the hint on searchEdit, and
        // refreshHistoryViews fills the flow layouts it looks up.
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
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIv:
                onBackPressed();
                break;

            case R.id.iv_close:
                // Clears only the field. The text watcher then hides the clear button, and history
                // is untouched.
                searchEdit.setText("");
                searchEdit.clearFocus();
                break;
            case R.id.clear_search_history:
                // Empties the list, the tag views and the stored string, so the result screen also
                // starts with no history.
                historyList.clear();
                refreshHistoryViews();
                PreferenceStore.getInstance().putString(searchHistoryKey, "");
                break;

            default:
                break;
        }
    }

    private void initViews() {
        rootView = findViewById(R.id.ll_root);
        searchEdit = (EditText) findViewById(R.id.et_search);
        clearButton = (ImageView) findViewById(R.id.iv_close);
        historyTitle = (TextView) findViewById(R.id.history_tv);
        clearHistoryButton = (ImageView) findViewById(R.id.clear_search_history);
        historyFlow = (FlowLayout) findViewById(R.id.history_flow);
        hotTitle = (TextView) findViewById(R.id.tv_search_hot);
        hotFlow = (FlowLayout) findViewById(R.id.hot_tag_flow);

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
                // The search action is consumed whenever it fires. Typed text takes priority over
                // the hint. Whitespace-only text trims to "", which still hides the keyboard, but
                // startSearch then ignores it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyWords = null;
                    // an empty field searches for the hint, which holds the first hot tag
                    if (!TextUtils.isEmpty(searchEdit.getText().toString())) {
                        keyWords = searchEdit.getText().toString().trim();
                    } else if (!TextUtils.isEmpty(searchEdit.getHint().toString())) {
                        keyWords = searchEdit.getHint().toString().trim();
                    } else {
                        // With neither text nor a hint, the action is consumed without a search.
                        return true;
                    }
                    hideKeyboard();
                    startSearch(keyWords);

                    isWork = true;
                }
                return isWork;
            }
        });
        clearButton.setOnClickListener(this);
        findViewById(R.id.backIv).setOnClickListener(this);
        clearHistoryButton.setOnClickListener(this);
    }

    private void initData() {
        loadHotTags();
        loadHistory();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    private void startSearch(String keyWords) {
        // Null or empty keywords do nothing; otherwise history is saved before the result screen
        // opens.
        if (keyWords != null && !keyWords.isEmpty()) {
            saveHistory(keyWords);
            Intent intent = new Intent(this, DmSearchResultActivity.class);
            intent.putExtra("keyWords", keyWords);
            startActivity(intent);
        }
    }

    private void loadHistory() {
        historyList = new ArrayList<>();
        String string = PreferenceStore.getInstance().getString(searchHistoryKey, "");
        if (!TextUtils.isEmpty(string)) {
            // Splits on a literal pipe. Trailing empty strings are dropped, so "a|b|" gives [a,
            // b].
            historyList.addAll(Arrays.asList(string.split("\\|")));
        }
        refreshHistoryViews();
    }

    private void refreshHistoryViews() {
        // All tag views are removed first, so each call rebuilds the section from historyList. An
        // empty list hides the title, the clear button and the flow.
        historyFlow.removeAllViews();
        if (historyList.size() <= 0) {
            setHistoryVisible(false);
        } else {
            setHistoryVisible(true);
            for (int i = 0; i < historyList.size(); i++) {
                View tagView = createTagView(historyList.get(i));
                historyFlow.addView(tagView);
            }
        }
    }

    private void loadHotTags() {
        // The default is the text of an empty JSON array, "[]", so a missing config value parses
        // to an empty list and hides the hot section.
        String hcSearchKey = ConfigUtils.getString(this, null, "hc_search_hw", new JsonArray().toString());
        List<String> tagsList = new Gson().fromJson(hcSearchKey, new TypeToken<List<String>>() {}.getType());

        hotFlow.removeAllViews();
        if (tagsList.size() <= 0) {
            setHotVisible(false);
        } else {
            setHotVisible(true);

            for (int i = 0; i < tagsList.size(); i++) {
                View tagView = createTagView(tagsList.get(i));
                hotFlow.addView(tagView);
            }

            // The first hot tag becomes the hint, which the search action uses when the field is
            // empty.
            searchEdit.setHint(tagsList.get(0));
        }
    }

    private void setHistoryVisible(boolean visibility) {
        if (visibility) {
            historyTitle.setVisibility(View.VISIBLE);
            clearHistoryButton.setVisibility(View.VISIBLE);
            historyFlow.setVisibility(View.VISIBLE);
        } else {
            historyTitle.setVisibility(View.GONE);
            clearHistoryButton.setVisibility(View.GONE);
            historyFlow.setVisibility(View.GONE);
        }
    }

    private void setHotVisible(boolean visibility) {
        if (visibility) {
            hotTitle.setVisibility(View.VISIBLE);
            hotFlow.setVisibility(View.VISIBLE);
        } else {
            hotTitle.setVisibility(View.GONE);
            hotFlow.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one single-line, end-ellipsized tag with 11 dp right and 12 dp bottom margins and 10
     * dp by 5 dp padding. Tapping it fills the field, puts the cursor at the end and searches that
     * tag, for hot and history tags alike.
     */
    private View createTagView(final String tag) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, DensityUtil.dpToPx(this, 11), DensityUtil.dpToPx(this, 12));

        TextView tv = new TextView(this);
        tv.setText(tag);
        tv.setBackgroundResource(R.drawable.dm_common_gray_radius_2bg);
        int dp10 = DensityUtil.dpToPx(this, 10);
        int dp5 = DensityUtil.dpToPx(this, 5);
        tv.setPadding(dp10, dp5, dp10, dp5);
        tv.setGravity(Gravity.CENTER);
        tv.setMaxLines(1);
        tv.setTextColor(Color.parseColor("#FF080B1E"));
        // setTextSize with a plain number uses sp units.
        tv.setTextSize(12);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setLayoutParams(params);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText(tag);
                searchEdit.setSelection(tag.length());
                startSearch(tag);
            }
        });
        return tv;
    }

    private void hideKeyboard() {
        // The flag 1 << 1 equals InputMethodManager.HIDE_NOT_ALWAYS.
        inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 1 << 1);
    }

    private void saveHistory(String keyWords) {
        // A keyword already present keeps its place, so tapping a history tag does not reorder it.
        // A new keyword goes first, the list is cut to 10 and the tags are redrawn. Each entry is
        // then stored followed by a pipe.
        if (!historyList.contains(keyWords)) {
            historyList.add(0, keyWords);
            if (historyList.size() > 10) {
                historyList = historyList.subList(0, 10);
            }
            refreshHistoryViews();

            StringBuilder stringBuilder = new StringBuilder();
            for (String vh : historyList) {
                stringBuilder.append(vh);
                stringBuilder.append("|");
            }
            PreferenceStore.getInstance().putString(searchHistoryKey, stringBuilder.toString());
        }
    }
}
