/*
 * Builds a screen from a shared layout with a back bar, a title and a fragment container, and asks
 * the subclass for the title text and the content fragment. onCreate runs onSetupExtra before
 * initViews, so a subclass can read its extras there before getTitleText and createContentFragment
 * are called.
 */
package com.brivanix.kuaiya.ui.activity.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.util.FragmentUtils;

public abstract class FragmentWrapperActivity extends FragmentActivity {

    protected TextView titleText;
    private View backLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_wrapper);
        onSetupExtra();
        initViews();
    }

    protected void onSetupExtra() {

    }

    private void initViews() {
        // Tapping the back area closes this activity.
        backLayout = findViewById(R.id.layout_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText = (TextView) findViewById(R.id.textview_title);
        titleText.setText(getTitleText());

        // The content fragment is tagged with the running subclass's simple name.
        FragmentUtils.addAndShowFragment(getSupportFragmentManager(), R.id.layout_fragment,
                createContentFragment(), this.getClass().getSimpleName());
    }

    protected abstract String getTitleText();

    protected abstract Fragment createContentFragment();
}
