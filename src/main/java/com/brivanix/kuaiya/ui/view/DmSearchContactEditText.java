/*
 * Builds its three children in code rather than from a layout: the edit box takes the remaining
 * width by weight, followed by the clear icon and a cancel label. Edit events are forwarded to a
 * single SearchContactListener, which may be null or replaced at any time, and every forward
 * checks it for null. The clear button's visibility is driven by onTextChanged, so it tracks text
 * set from code as well as typed text.
 */
package com.brivanix.kuaiya.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivanix.kuaiya.R;

/**
 * Search bar for contacts: a one-line edit box, a clear button shown while there is text, and a
 * cancel button. The keyboard's search action submits.
 */
public class DmSearchContactEditText extends LinearLayout {

    public interface SearchContactListener {
        void beforeTextChanged(CharSequence s, int start, int count, int after);

        void onTextChanged(CharSequence s, int start, int before, int count);

        void afterTextChanged(Editable s);

        void onClear();

        void onSearch();

        void onCancel();
    }

    private final EditText editText;
    private final ImageView clearButton;
    private SearchContactListener listener;

    public DmSearchContactEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 8 dp in pixels, e.g. 16 px at density 2, used for the outer padding and the cancel
        // label's padding.
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setHint(R.string.search_contact_hint);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Width 0 with weight 1 gives the edit box all the width the two buttons leave over.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        clearButton = new ImageView(context);
        clearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearButton.setVisibility(View.GONE);
        addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView cancelButton = new TextView(context);
        cancelButton.setText(R.string.cancel);
        cancelButton.setPadding(pad, pad, 0, pad);
        addView(cancelButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (listener != null) {
                    listener.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, so the button hides as soon as the text becomes empty by
                // any means.
                clearButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                if (listener != null) {
                    listener.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.afterTextChanged(s);
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Some keyboards send an Enter key event instead of the search action; only its
                // ACTION_DOWN counts, so the matching key-up does not submit again.
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                    if (listener != null) {
                        listener.onSearch();
                    }
                    // Returning true consumes the action, so the keyboard's default handling for
                    // it does not run.
                    return true;
                }
                return false;
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires the TextWatcher first, so the listener gets onTextChanged with
                // empty text and the button hides before onClear is called.
                editText.setText("");
                if (listener != null) {
                    listener.onClear();
                }
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * Exposes the inner EditText for setup this wrapper does not offer.
     */
    public EditText getRealEditText() {
        return editText;
    }

    public Editable getText() {
        return editText.getText();
    }

    public void requestEditFocus() {
        editText.requestFocus();
    }

    public void setSearchContactListener(SearchContactListener listener) {
        this.listener = listener;
    }
}
