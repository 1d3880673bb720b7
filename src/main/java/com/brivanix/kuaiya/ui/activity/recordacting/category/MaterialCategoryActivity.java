/*
 * Screen for one category's clips. start packs the category JSON into the intent, and onSetupExtra
 * parses it back. The title and the content fragment's argument both come from the parsed
 * category.
 */
package com.brivanix.kuaiya.ui.activity.recordacting.category;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brivanix.kuaiya.ui.activity.profile.FragmentWrapperActivity;

public class MaterialCategoryActivity extends FragmentWrapperActivity {

    private Category category;
    private CategoryFragment fragment;

    /**
     * The category travels as the JSON string from Category.toJson under the key
     * "extra_category".
     */
    public static void start(Context c, String categoryJson) {
        Intent i = new Intent(c, MaterialCategoryActivity.class);
        i.putExtra("extra_category", categoryJson);
        c.startActivity(i);
    }

    @Override
    protected void onSetupExtra() {
        Intent i = getIntent();
        if (i != null) {
            category = Category.fromJson(i.getStringExtra("extra_category"));
        }
    }

    @Override
    protected String getTitleText() {
        // An empty title is used when the intent gave no category.
        return category != null ? category.name : "";
    }

    @Override
    protected Fragment createContentFragment() {
        fragment = new CategoryFragment();
        Bundle args = new Bundle();
        // The key matches the one CategoryFragment reads, but here it holds the int id rather than
        // JSON; -1 is the same default the fragment falls back to.
        args.putInt("extra_category", category != null ? category.id : -1);
        fragment.setArguments(args);
        return fragment;
    }
}
