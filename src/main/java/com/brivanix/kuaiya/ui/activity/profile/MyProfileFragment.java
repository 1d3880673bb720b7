/*
 * The current user's own profile page, built on ProfileBaseFragment. It takes its user name from
 * the account's userId and listens to ContactEventManager for contact and profile changes. Updates
 * run through the inherited handler: counts are refreshed, and the profile is cleared or reloaded.
 * Listeners are added in onViewCreated and removed in onDestroyView, so registration lasts only as
 * long as the view. Clicks open the settings and add-contact screens.
 */
package com.brivanix.kuaiya.ui.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ContactEventManager;
import com.brivanix.kuaiya.es.ContactStore;
import com.brivanix.kuaiya.ui.activity.profile.act.AddContactActivity;
import com.brivanix.kuaiya.ui.activity.profile.act.DmSettingActivity;
import com.brivanix.library.global.GlobalContext;
import com.brivanix.library.user.UserAccount;
import com.brivanix.library.user.UserManager;

public class MyProfileFragment extends ProfileBaseFragment implements ContactEventManager.ContactChangeListener, ContactEventManager.ProfileChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userName = loadUserName();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ContactEventManager.getInstance(GlobalContext.getContext()).addContactChangeListener(this);
        ContactEventManager.getInstance(GlobalContext.getContext()).addProfileChangeListener((ContactEventManager.ProfileChangeListener) this);
    }


    @Override
    protected void setupViews(View v) {
        super.setupViews(v);

        // When there are no arguments, the back button keeps whatever visibility the layout or
        // base class gave it.
        contentView.setVisibility(View.VISIBLE);
        settingButton.setVisibility(View.GONE);

        if (getArguments() != null) {
            boolean showback = getArguments().getBoolean("showback", false);
            if (showback) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns an empty string, never null, when there is no account or its userId is empty.
     */
    private String loadUserName() {
        UserAccount account = UserManager.getInstance().getAccount();
        if (account == null || TextUtils.isEmpty(account.userId)){
            return "";
        }else {
            return account.userId;
        }
    }

    @Override
    protected boolean isHeaderEnabled() {
        return true;
    }

    @Override
    protected void refreshContactCount() {
        // Message 1104 goes through the handler, so the view update runs on the handler's thread.
        // It is skipped while handler is null, but the count field is still updated.
        contactCount = ContactStore.getInstance().getContacts().size();
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(1104));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.iv_title_setting) {
            startActivity(new Intent(getContext(), DmSettingActivity.class));
        } else if (v.getId() == R.id.find_user) {
            startActivity(new Intent(getContext(), AddContactActivity.class));
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ContactEventManager.getInstance(GlobalContext.getContext()).removeContactChangeListener(this);
        ContactEventManager.getInstance(GlobalContext.getContext()).removeProfileChangeListener((ContactEventManager.ProfileChangeListener) this);
    }


    @Override
    public void onLoginStateChanged() {
        // Contacts are recounted only while a user is logged in; on logout this method does
        // nothing.
        if (!UserManager.getInstance().isLoggedOut()) {
            refreshContactCount();
        }
    }

    @Override
    public void onProfileCleared() {
        // Returns when the fragment is not attached. The reset is posted so that the fields and
        // views change on the handler's thread: both counts go to 0, the name and cached data go
        // to null, then the views redraw.
        if (!isAdded()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                unreadCount = 0;
                contactCount = 0;
                userName = null;
                cachedData = null;
                updateViews();
            }
        });
    }

    @Override
    public void onProfileUpdated(boolean logined) {
        if (!isAdded()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The name is re-read from the account before refreshProfile, so the refresh uses
                // the new account's id.
                userName = loadUserName();
                refreshProfile();
            }
        });
    }
}
