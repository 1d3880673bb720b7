/*
 * Screen that shows acting categories in a horizontal strip and can switch into a search mode.
 * Tapping the search box while it is not focusable makes it editable, adds or shows a
 * SearchResultFragment and opens the keyboard; after that, every text change pushes the trimmed
 * query into that fragment. Back first leaves search mode by hiding the keyboard and fragment and
 * resetting the box, and it finishes the activity only when the fragment is not visible.
 * Categories are requested once during creation, and on success the strip is made visible and the
 * divider below it gets its height.
 */
package com.brivanix.kuaiya.ui.activity.recordacting;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.ui.StatusBarUtils;
import com.brivanix.kuaiya.ui.activity.recordacting.category.Category;
import com.brivanix.kuaiya.ui.activity.recordacting.category.CategoryAdapter;
import com.brivanix.kuaiya.ui.activity.recordacting.search.SearchResultFragment;
import com.brivanix.kuaiya.util.FragmentUtils;
import com.brivanix.kuaiya.util.ScreenInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;

public class RecordActingActivity extends FragmentActivity {
    private ImageView backButton;
    private EditText searchInput;

    private SearchResultFragment searchFragment;
    private RecyclerView categoryList;

    private CategoryAdapter categoryAdapter;
    private View divider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_acting);
        StatusBarUtils.setStatusBarColor(this, "#ffffff");
        // The translucent status flag exists only from KitKat on, so older releases keep just the
        // status bar colour set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(winParams);
        }

        initViews();
    }

    private void initViews() {
        initBackButton();

        initSearch();

        initCategories();
    }

    private void initBackButton() {
        backButton = (ImageView) findViewById(R.id.imageview_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The on-screen back button also routes here. reportPage clears the fragment's list before the
     * fragment is hidden, and the box is made non-focusable again so the next tap goes back
     * through the click listener that re-enters search mode.
     */
    @Override
    public void onBackPressed() {
        if (FragmentUtils.isFragmentVisible(searchFragment)) {
            ScreenInfo.hideSoftInput(this, searchInput);
            searchFragment.reportPage();
            FragmentUtils.hideFragment(getSupportFragmentManager(), searchFragment);
            // Clearing the text fires afterTextChanged, which hands an empty query to the
            // fragment; the fragment handles an empty query by emptying its list without sending a
            // request.
            searchInput.setText("");
            searchInput.setHint(R.string.search_film);
            searchInput.setFocusable(false);
        } else {
            finish();
        }
    }

    private void initSearch() {
        searchInput = (EditText) findViewById(R.id.edittext);
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only while the box is not focusable, which is the state onBackPressed
                // restores; once focusable, taps just edit text and do not touch the fragment.
                if (!searchInput.isFocusable()) {
                    searchInput.setFocusable(true);
                    searchInput.setFocusableInTouchMode(true);
                    searchInput.requestFocus();
                    searchInput.setHint("");

                    // The fragment is created and added on the first entry into search mode and
                    // only shown again afterwards, so the same instance is reused across searches.
                    if (searchFragment == null) {
                        searchFragment = new SearchResultFragment();
                        FragmentUtils.addAndShowFragment(getSupportFragmentManager(),
                                R.id.layout_search_fragment, searchFragment, "fragment_search");
                    } else {
                        FragmentUtils.showFragment(getSupportFragmentManager(), searchFragment);
                    }

                    ScreenInfo.showSoftInput(RecordActingActivity.this, searchInput);
                }
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The fragment is null until the first tap into search mode, so text changes
                // before that are not forwarded.
                if (searchFragment != null) {
                    searchFragment.setQuery(searchInput.getText().toString().trim());
                }
            }
        });
    }

    private void initCategories() {
        categoryList = (RecyclerView) findViewById(R.id.recyclerview_cat);
        //noinspection WrongConstant
        categoryList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        categoryAdapter = new CategoryAdapter(this);
        categoryList.setAdapter(categoryAdapter);

        divider = findViewById(R.id.view_line);

        // No error listener is passed, so the strip is made visible and the divider resized only
        // on the success path.
        UserApi.getActingCategories(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray data) {
                // Gson needs the anonymous TypeToken subclass to keep the Category element type;
                // without it the elements would not be parsed as Category objects.
                ArrayList<Category> list = new Gson().fromJson(data.toString(),
                        new TypeToken<ArrayList<Category>>(){}.getType());

                categoryAdapter.replaceData(list);

                categoryList.setVisibility(View.VISIBLE);
                // The cast requires the divider's parent to be a LinearLayout; the height is 2 dp
                // converted to pixels.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
                params.height = ScreenInfo.dp2px(2.0F);
                divider.setLayoutParams(params);
            }
        }, null);
    }
}
