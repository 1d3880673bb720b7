/*
 * Shows the message-notification screen: a title bar whose back button finishes the activity, and
 * a window that resizes for the soft keyboard. Every touch first passes through
 * SoftInputHelper.hideSoftInputOnTouchOutside together with excludeViews, then goes through normal
 * dispatch.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.base.BaseStatusBarActivity;
import com.brivanix.kuaiya.util.SoftInputHelper;

import java.util.ArrayList;
import java.util.List;

public class CommentNotifyActivity extends BaseStatusBarActivity {

    private View backButton;
    private TextView titleView;
    /**
     * Views registered through addExcludeView; the list only grows and is handed to the helper on
     * each touch.
     */
    private List<View> excludeViews = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_comment_notify);
        initViews();
        // Set after setContentView, so the layout is resized rather than panned when the keyboard
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        initExtras();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The helper's work does not affect dispatch; the event always continues to super.
        SoftInputHelper.hideSoftInputOnTouchOutside(this, event, excludeViews);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected  void initExtras(){

    }

    private void initViews(){
        titleView = (TextView) findViewById(R.id.center_title);
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        titleView.setText(R.string.message_notify);
    }

    public void addExcludeView(View view){
        excludeViews.add(view);
    }
}
