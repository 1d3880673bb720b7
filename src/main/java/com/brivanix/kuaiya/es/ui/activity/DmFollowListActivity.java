/*
 * Hosts a ContactListFragment under the "follows" tag. The title shows the count the fragment
 * reports through followCountListener, starting at zero. The activity registers itself with the
 * ChatMessageManager from app2.getConnectionManager() in onCreate and unregisters in onDestroy.
 * onDataChanged is the only refresh path; both that manager and onActivityResult for request code
 * 27 use it. onStop clears discriminate friends through ChatSessionManager.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.ui.activity.base.BaseStatusBarActivity;
import com.brivanix.library.log.Logger;
import com.umeng.analytics.MobclickAgent;

/**
 * Follow list for the user given by the "uid" extra. It reloads the list when ChatMessageManager
 * reports data changes or when a child screen returns a relation change.
 */
public class DmFollowListActivity extends BaseStatusBarActivity implements View.OnClickListener, ChatMessageManager.OnDataChangedListener,
        ChatMessageManager.OnStateChangedListener {

    public interface FollowCountListener {
        void onFollowCountChanged(int tab, int newCnt);
    }

    public String uid; // may be null
    public String nickName; // may be null
    public boolean isFemale;

    private TextView titleView;
    private View backView;

    /**
     * Kept so onDataChanged can reach the fragment. It is null until onCreate creates it.
     */
    private ContactListFragment followFragment;
    /**
     * Set in onCreate before listener registration; onDestroy depends on it to unregister.
     */
    protected MyApplication app2;


    private FollowCountListener followCountListener = new FollowCountListener() {
        @Override
        public void onFollowCountChanged(int tab, int newCnt) {
            updateFollowCount(newCnt);
        }
    };

    public void updateFollowCount(int count) {
        titleView.setText(getResources().getString(R.string.leya_follow_count, getDisplayName(), count));
    }

    private String getDisplayName() {
        // Same rule as the fans screen. An empty uid gives dm_comment_me; otherwise a non-empty
        // nickName, else dm_common_her when isFemale, else dm_common_ta.
        return TextUtils.isEmpty(uid) ? getString(R.string.dm_comment_me) : (!TextUtils.isEmpty(nickName) ? nickName : (isFemale ? getString(R.string.dm_common_her) : getString(R.string.dm_common_ta)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_followlist);
        app2 = (MyApplication) getApplication();
        uid = getIntent().getStringExtra("uid");
        // This screen reads the lowercase "nickname" key, so callers must use that spelling for
        // the name to appear.
        nickName = getIntent().getStringExtra("nickname");
        isFemale = getIntent().getBooleanExtra("isFemale", false);

        titleView = (TextView) findViewById(R.id.center_title);
        titleView.setText(getResources().getString(R.string.leya_follow_count, getDisplayName(), 0));

        backView = findViewById(R.id.back);
        backView.setOnClickListener(this);

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        followFragment = new ContactListFragment();
        // Set before the add so that the fragment's first count report updates the title.
        followFragment.setListener(followCountListener);
        ft.add(R.id.fragment_layout, followFragment, "follows");
        ft.show(followFragment);
        ft.commitAllowingStateLoss();
        // Listeners added here are removed in onDestroy. Both calls must use the same
        // ChatMessageManager instance from app2.
        app2.getConnectionManager().addDataListener(this);
        app2.getConnectionManager().addStateListener(this);
        // Records an analytics event "contactList" with value "enter" each time the screen is
        // created.
        MobclickAgent.onEvent(getApplicationContext(), "contactList", "enter");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v == backView) {
            finish();
        }
    }

    /**
     * The commit in onCreate runs later, and the fragment can also be detached, so refreshContacts
     * is called only while the fragment is added.
     */
    @Override
    public void onDataChanged() {
        if (followFragment != null) {
            if (followFragment.isAdded())
                followFragment.refreshContacts();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app2.getConnectionManager().removeDataListener(this);
        app2.getConnectionManager().removeStateListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 27 whose intent has isRelated set to true triggers a
        // reload; all other results are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 27) {
                boolean isRelated = data.getBooleanExtra("isRelated", false);
                if (isRelated) {
                    Logger.logDebug("xf", "it is ok ! fragment :" + isRelated);
                    onDataChanged();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, including when another screen covers this one.
        ChatSessionManager.getInstance().createHelper().clearDiscriminateFriends();
    }
}
