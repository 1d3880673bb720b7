/*
 * Shows the fans list for the user in the "uid" extra inside a FansListFragment and keeps the
 * screen title in step with the count that fragment reports. The fragment gets fansCountListener
 * before it is added. Each callback rewrites the title with the new count, and the title shows
 * zero until the first report. onStop clears discriminate friends through a helper from
 * ChatSessionManager.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.es.ui.fragment.FansListFragment;
import com.brivanix.kuaiya.ui.activity.base.BaseStatusBarActivity;

public class DmFansListActivity extends BaseStatusBarActivity implements View.OnClickListener {

    public interface FansCountListener {
        void onFansCountChanged(int tab, int newCnt);
    }

    public String uid; // may be null
    public String nickName; // may be null
    public boolean isFemale;

    private TextView titleView;
    private View backView;


    /**
     * The tab argument is ignored; only the count reaches the title.
     */
    private FansCountListener fansCountListener = new FansCountListener() {
        @Override
        public void onFansCountChanged(int tab, int newCnt) {
            updateFansCount(newCnt);
        }
    };

    public void updateFansCount(int count) {
        titleView.setText(getResources().getString(R.string.leya_fans_count, getDisplayName(), count));
    }

    private String getDisplayName() {
        // An empty or null uid means the user's own list and yields dm_comment_me. Otherwise a
        // non-empty nickName wins, and failing that isFemale picks dm_common_her or dm_common_ta.
        // For example, uid "42" with no nickName and isFemale true gives dm_common_her.
        return TextUtils.isEmpty(uid) ? getString(R.string.dm_comment_me) : (!TextUtils.isEmpty(nickName) ? nickName : (isFemale ? getString(R.string.dm_common_her) : getString(R.string.dm_common_ta)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fanslist);
        // Extras are read before the first title is set, because getDisplayName depends on all
        // three.
        uid = getIntent().getStringExtra("uid");
        nickName = getIntent().getStringExtra("nickName");
        isFemale = getIntent().getBooleanExtra("isFemale", false);

        titleView = (TextView) findViewById(R.id.center_title);
        titleView.setText(getResources().getString(R.string.leya_fans_count, getDisplayName(), 0));

        backView = findViewById(R.id.back);
        backView.setOnClickListener(this);

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        FansListFragment fragment = new FansListFragment();
        // Set before the add so that the fragment's first count report can update the title.
        fragment.setCallback(fansCountListener);
        ft.add(R.id.fragment_layout, fragment, "fans");
        ft.show(fragment);
        // commitAllowingStateLoss lets the transaction go through even after state has been saved,
        // at the cost of it not being restored with that state.
        ft.commitAllowingStateLoss();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop also runs when another screen covers this one, so the clearing happens on every
        // stop, not only on exit.
        ChatSessionManager.getInstance().createHelper().clearDiscriminateFriends();
    }

}
