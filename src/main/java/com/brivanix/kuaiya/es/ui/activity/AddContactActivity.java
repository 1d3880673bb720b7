/*
 * Hosts two fragments in one container, an add-contact screen and a search screen, and switches
 * between them by hiding and showing them rather than replacing them. onCreate inflates the layout
 * and wires the back button. initManagers then recovers any fragments the FragmentManager restored
 * by tag and shows tab 0, so a recreated activity does not add second copies. Each switch first
 * closes the soft keyboard. Opening the activity also stores 0 under the contact-notification key
 * in AppSettings.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.es.ui.fragment.AddContactFragment;
import com.brivanix.kuaiya.es.ui.fragment.SearchContactFragment;
import com.brivanix.kuaiya.ui.activity.base.BaseStatusBarActivity;
import com.brivanix.library.network.AppSettings;

public class AddContactActivity extends BaseStatusBarActivity implements View.OnClickListener {
    private final String className = getClass().getSimpleName();
    private InputMethodManager inputMethodManager = null;
    private FragmentManager fragmentManager;
    private AddContactFragment addContactFragment;
    private SearchContactFragment searchContactFragment;
    /**
     * -1 matches no tab, so the first showTab(0) always runs instead of being skipped as a repeat.
     */
    private int currentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.easemod_activity_add_contact);
        initViews();
        initManagers();
        AppSettings.getInstance().putInt(MyApplication.getNotifyContactKey(), 0);
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        TextView center_title = (TextView) findViewById(R.id.center_title);
        center_title.setText(getString(R.string.easemod_add_friend));
    }

    private void initManagers() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        fragmentManager = getSupportFragmentManager();
        // Restored fragments are looked up by the same tags showTab adds them with, and long click
        // is disabled on a restored add-contact fragment just as on a new one.
        addContactFragment = (AddContactFragment) fragmentManager.findFragmentByTag("add_contact");
        if (addContactFragment != null) {
            addContactFragment.disableLongClick();
        }
        searchContactFragment = (SearchContactFragment) fragmentManager.findFragmentByTag("search_contact");
        showTab(0);
    }

    /**
     * Does nothing when index is already current. Otherwise it creates the target fragment on
     * first use, hides the other one and shows the target in one transaction. An index other than
     * 0 or 1 commits an empty transaction yet still becomes currentTab.
     */
    public void showTab(int index) {
        if (currentTab != index) {
            hideKeyboard();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            switch (index) {
                case 0:
                    if (addContactFragment == null) {
                        addContactFragment = new AddContactFragment();
                        transaction.add(R.id.fl_content, addContactFragment, "add_contact");
                        addContactFragment.disableLongClick();
                    }
                    // hideFragment tolerates null here because the other tab may never have been
                    // opened.
                    hideFragment(searchContactFragment, transaction);
                    transaction.show(addContactFragment);
                    break;
                case 1:
                    if (searchContactFragment == null) {
                        searchContactFragment = new SearchContactFragment();
                        transaction.add(R.id.fl_content, searchContactFragment, "search_contact");
                    }
                    hideFragment(addContactFragment, transaction);
                    transaction.show(searchContactFragment);
                    break;
            }
            // commitAllowingStateLoss lets the switch go through even after instance state has
            // been saved, at the cost of this change not surviving a later restore.
            transaction.commitAllowingStateLoss();
            // Recorded only after the commit, so a repeated call with the same index is ignored.
            currentTab = index;
        }
    }

    /**
     * A null fragment has not been created yet and is skipped, as is one already hidden.
     */
    private void hideFragment(Fragment fragment, FragmentTransaction transaction) {
        if (fragment != null && !fragment.isHidden()) {
            transaction.hide(fragment);
        }
    }

    public void hideKeyboard() {
        // Skips hiding when the window's soft input mode is exactly STATE_HIDDEN. It also needs a
        // focused view, because that view's window token is what the keyboard is hidden from.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    public void showInputMethod(View view){
        // Flags 0 asks for the keyboard without the implicit or forced options, so it closes under
        // the normal rules.
        inputMethodManager.showSoftInput(view,0);
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }
}
