/*
 * Bare screen for the subscription tab: it inflates activity_subscribe, sets the title from
 * leya_tab_order and closes when the back view is tapped.
 */
package com.brivanix.kuaiya.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.base.BaseStatusBarActivity;

public class SubscribeActivity extends BaseStatusBarActivity {
    private View backButton;
    private TextView titleView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls finish directly instead of onBackPressed, so the back tap ends the
                // activity without going through back-key handling.
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.center_title);
        titleView.setText(R.string.leya_tab_order);
    }

}
