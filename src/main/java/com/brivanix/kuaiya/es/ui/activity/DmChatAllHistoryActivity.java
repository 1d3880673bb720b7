/*
 * Shows a three-page message history screen: comment and notification lists built by
 * DmCommentNotifyFragment with arguments 0 and 1, and a conversation history fragment on the last
 * page. initPager registers two BadgeManager listeners that toggle the badge views on tabs 1 and
 * 2. It then wires the pager to a tab strip whose tab views come from tabItemFactory, and opens
 * the page named by the "pos" extra. Selecting page 1 later resets the unread count of the
 * TonghaoConversation singleton. onDestroy removes both listeners under the same keys they were
 * added with.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.badge.BadgeInfo;
import com.brivanix.kuaiya.badge.BadgeListener;
import com.brivanix.kuaiya.badge.BadgeManager;
import com.brivanix.kuaiya.es.ui.fragment.DmCommentNotifyFragment;
import com.brivanix.kuaiya.ui.activity.base.BaseStatusBarActivity;
import com.brivanix.kuaiya.ui.view.DmViewPager;
import com.brivanix.kuaiya.ui.view.PagerSlidingTabStrip;
import com.easemob.chat.TonghaoConversation;

public class DmChatAllHistoryActivity extends BaseStatusBarActivity {

    /**
     * Assigned in initPager before the tab strip is wired, because tabItemFactory reads its page
     * titles when it builds each tab view.
     */
    HistoryPagerAdapter pagerAdapter;
    private PagerSlidingTabStrip tabStrip;
    private DmViewPager viewPager;
    private Handler handler;
    private BadgeManager msgBadgeManager;
    /**
     * Title string ids in page order. Their count sets getCount, and getItem's branches must
     * follow the same order: 0 comments, 1 notifications, 2 private messages.
     */
    private int[] tabTitles = new int[]{R.string.dm_msg_tab_comment, R.string.dm_msg_tab_notify,  R.string.dm_msg_tab_private_msg};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_all_history);
        // initViews must run first, since initPager uses tabStrip and viewPager right away.
        initViews();
        initPager();
    }

    private void initViews() {
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.pst_strip);
        viewPager = (DmViewPager) findViewById(R.id.view_pager);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initPager() {
        msgBadgeManager = BadgeManager.getInstance();
        // Keys 6 and 2 choose which badge drives each listener. onDestroy must pass the same key
        // and listener pair to removeListener.
        msgBadgeManager.addListener(6, privateMsgListener);
        msgBadgeManager.addListener(2, notifyBadgeListener);
        pagerAdapter = new HistoryPagerAdapter(getSupportFragmentManager(), getResources());
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setAdapter(tabItemFactory);
        tabStrip.setViewPager(viewPager);
        handler = new Handler();

        // Without the extra the screen opens on page 0.
        int index = getIntent().getIntExtra("pos", 0);
        viewPager.setCurrentItem(index);

        // Registered after setCurrentItem, so the initial jump from the "pos" extra does not reach
        // onPageSelected. Only later page changes do, which means opening directly on page 1 does
        // not reset the unread count.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 1 is the notification tab, per getItem.
                if (position == 1) {//系统消息
                    TonghaoConversation.getInstance().resetUnreadMsgCount();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // BadgeManager is a shared instance, so a listener left registered would keep calling into
        // this activity's tab views after it is destroyed.
        msgBadgeManager.removeListener(6, privateMsgListener);
        msgBadgeManager.removeListener(2, notifyBadgeListener);
    }



    /**
     * Shows the badge on tab 2, the private message tab, while unreadMsgCount is above zero.
     * INVISIBLE rather than GONE keeps the tab's layout size the same when the badge hides.
     */
    private BadgeListener privateMsgListener = new BadgeListener() {
        @Override
        public void onBadgeChanged(BadgeInfo badgeInfo) {
            View view = tabStrip.getTabView(2).findViewById(R.id.badge);
            if (badgeInfo.unreadMsgCount > 0) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Same rule as privateMsgListener, applied to tab 1, the notification tab.
     */
    private BadgeListener notifyBadgeListener = new BadgeListener() {
        @Override
        public void onBadgeChanged(BadgeInfo badgeInfo) {
            View view = tabStrip.getTabView(1).findViewById(R.id.badge);
            if (badgeInfo.unreadMsgCount > 0) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Inflates dm_notify_tab_item for each tab, titles it from pagerAdapter and hides the icon.
     * The badge listeners later find R.id.badge inside these tab views.
     */
    private PagerSlidingTabStrip.TabViewFactory tabItemFactory = new PagerSlidingTabStrip.TabViewFactory() {
        @Override
        public View createTabView(int position, ViewGroup parent) {
            final View tabIndicator = LayoutInflater.from(DmChatAllHistoryActivity.this).inflate(R.layout.dm_notify_tab_item, parent,
                    false);

            TextView text = ((TextView) tabIndicator.findViewById(R.id.title));
            text.setText(pagerAdapter.getPageTitle(position));
            ImageView circle = (ImageView) tabIndicator.findViewById(R.id.icon);
            circle.setVisibility(View.GONE);

            return tabIndicator;
        }
    };


    /**
     * FragmentStatePagerAdapter may destroy off-screen pages and call getItem again, so getItem
     * returns a new instance on every call.
     */
    public class HistoryPagerAdapter extends FragmentStatePagerAdapter {

        private Resources resources;

        public HistoryPagerAdapter(FragmentManager fm, Resources resources) {
            super(fm);
            this.resources = resources;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // Positions outside 0 to 2 would return null. getCount keeps positions below
            // tabTitles.length, which is 3.
            if (0 == position) {
                fragment = DmCommentNotifyFragment.newInstance(0);
            } else if (1 == position) {//通知
                fragment = DmCommentNotifyFragment.newInstance(1);
            }else if (2 == position) {//私信
                fragment = new ConversationHistoryFragment();
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes tabTitles directly, so position must be below getCount().
            return resources.getString(tabTitles[position]);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
