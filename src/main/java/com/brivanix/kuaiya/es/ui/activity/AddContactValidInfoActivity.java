/*
 * Screen for typing a verification message before adding a contact, for the user whose id arrives
 * as the "userId" extra. Without that extra the activity finishes right after setup. With it, the
 * input field takes focus and the keyboard is forced open. The keyboard is hidden again in
 * onDestroy before the base class tears the activity down.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.base.BaseWhiteActivity;

public class AddContactValidInfoActivity extends BaseWhiteActivity implements View.OnClickListener {

    /**
     * Read from the "userId" intent extra; initInput finishes the activity when the extra is
     * absent.
     */
    private String userId;
    private View backButton;
    private TextView titleView;
    private TextView sendView;
    private EditText validInfoInput;
    /**
     * Handler bound to the main thread's looper, created with the activity.
     */
    private Handler handler = new Handler();
    private InputMethodManager inputMethodManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.easemod_activity_add_friend_validate_info_layout);
        initViews();
        initInput();
    }

    private void initViews() {
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.center_title);
        titleView.setText(R.string.easemod_add_contact_valid_info);
        sendView = (TextView)findViewById(R.id.tv_send);
        sendView.setOnClickListener(this);
        validInfoInput = (EditText) findViewById(R.id.et_valid_info);
    }

    private void initInput() {
        final Intent intent = getIntent();
        // hasExtra is checked rather than testing the string, so a present extra with a null value
        // still takes the input path.
        boolean hasExtra = intent.hasExtra("userId");
        if (hasExtra) {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            userId = intent.getStringExtra("userId");
            validInfoInput.requestFocus();
            // SHOW_FORCED keeps the keyboard open until it is explicitly hidden, which is why
            // onDestroy calls hideKeyboard.
            inputMethodManager.showSoftInput(validInfoInput,InputMethodManager.SHOW_FORCED);
        } else {
            finish();
        }
    }


    @Override
    public void onClick(View v) {
        if (v == backButton) {
            onBackPressed();
        } else if (v == sendView) {

        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the focused view and its window token are still available
        // when the keyboard is dismissed.
        hideKeyboard();
        super.onDestroy();
    }

    public void hideKeyboard() {
        // Leaves the keyboard alone when the window mode is STATE_HIDDEN, and does nothing without
        // a focused view to supply the token.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
