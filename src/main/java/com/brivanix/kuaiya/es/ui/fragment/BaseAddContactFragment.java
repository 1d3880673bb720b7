/*
 * Base for the add-contact tabs: it caches the host as AddContactActivity once the activity is
 * created, lets subclasses switch that host's tabs, and builds the formatted line with the
 * logged-in user's id and nickname.
 */
package com.brivanix.kuaiya.es.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.activity.AddContactActivity;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.user.UserSession;

public class BaseAddContactFragment extends Fragment {
    protected AddContactActivity activity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast assumes the host is AddContactActivity; any other host throws
        // ClassCastException here.
        this.activity = ((AddContactActivity) getActivity());
    }

    /**
     * Relies on activity, which is only set after onActivityCreated has run.
     */
    protected void forwardToActivity(int page) {
        this.activity.showTab(page);
    }

    protected String buildMyInfo() {
        UserSession s = UserSession.getInstance();
        LoginUser u = s.loadCurrentUser();
        UserProfile p = s.getProfile();
        String myInfo;
        // Returns null when there is no host activity or no logged-in user; a missing profile
        // gives an empty nickname instead.
        if (getActivity() != null && u != null) {
            String myNickName = p != null ? p.getNickname() : "";
            myInfo = String.format(getActivity().getString(R.string.easemod_add_friend_my_info), u.userId, myNickName);
        } else {
            myInfo = null;
        }
        return myInfo;
    }
}
