/*
 * A screen with two fragments that swap inside fl_content: an add-contact list and a contact
 * search. switchTab shows one and hides the other instead of replacing it, so each fragment keeps
 * its state. Fragments are looked up by tag first, so a recreated activity reuses the ones the
 * FragmentManager restored. Opening the screen resets the stored new-contact count for the current
 * user.
 */
package com.brivanix.kuaiya.ui.activity.profile.act;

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
import com.brivanix.library.prefs.DmPreferences;

public class AddContactActivity extends ContactBaseActivity {

    private final String className = getClass().getSimpleName();
    private AddContactFragment addContactFragment;
    private SearchContactFragment searchContactFragment;
    private FragmentManager fragmentManager;
    private InputMethodManager inputMethodManager;
    private int currentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTitle();
        initManagers();
        // Runs on every creation, including recreation, so the count is 0 whenever this screen
        // exists.
        DmPreferences.getInstance().setNewContactCount(MyApplication.getUserId(), 0);
    }

    @Override
    protected void setupTitle() {
        super.setupTitle();
        ((TextView) findViewById(R.id.center_title)).setText(getString(R.string.easemod_add_friend));
    }

    private void initManagers() {
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        fragmentManager = getSupportFragmentManager();
        // Both lookups are null on first launch. After recreation they are not, and switchTab
        // reuses them rather than adding a second copy under the same tag.
        addContactFragment = (AddContactFragment) fragmentManager.findFragmentByTag("add_contact");
        searchContactFragment = (SearchContactFragment) fragmentManager.findFragmentByTag("search_contact");
        switchTab(0);
    }

    public void switchTab(int status) {
        // currentTab starts at -1, so the first call always builds a transaction. Asking for the
        // current tab again does nothing, not even the keyboard hide.
        if (currentTab != status) {
            hideKeyboard();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            switch (status) {
                case 0:
                    if (addContactFragment == null) {
                        addContactFragment = new AddContactFragment();
                        ft.add(R.id.fl_content, addContactFragment, "add_contact");
                        // loadData runs only for a fragment created here, not for a restored one,
                        // and it runs before the transaction commits.
                        addContactFragment.loadData();
                    }
                    hideFragment(searchContactFragment, ft);
                    ft.show(addContactFragment);
                    break;
                case 1:
                    if (searchContactFragment == null) {
                        searchContactFragment = new SearchContactFragment();
                        ft.add(R.id.fl_content, searchContactFragment, "search_contact");
                    }
                    hideFragment(addContactFragment, ft);
                    ft.show(searchContactFragment);
                    break;
            }

            // commitAllowingStateLoss lets the switch proceed even after state has been saved, at
            // the cost that the switch may be lost if the activity is recreated. A status other
            // than 0 or 1 commits an empty transaction but is still recorded as current.
            ft.commitAllowingStateLoss();
            currentTab = status;
        }
    }

    private void hideFragment(Fragment f, FragmentTransaction ft) {
        // Null means that tab was never opened. Only a fragment not already hidden is hidden.
        if (f != null && !f.isHidden()) {
            ft.hide(f);
        }
    }

    public void hideKeyboard() {
        // Does nothing when the window's soft input mode is SOFT_INPUT_STATE_HIDDEN. Otherwise it
        // needs a focused view to supply the window token, and does nothing without one.
        if (getWindow().getAttributes().
                softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    public void showInputMethod(View target) {
        // Flag 0 asks for the keyboard without the implicit or forced options.
        inputMethodManager.showSoftInput(target, 0);
    }

}
