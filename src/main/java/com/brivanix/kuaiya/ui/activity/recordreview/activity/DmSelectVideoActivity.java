/*
 * Hosts a two-tab pager for picking a review video: the first tab shows local material and the
 * second shows category videos. onCreate binds the views, then builds the pager, and the tab strip
 * draws each tab through tabViewFactory using titles from the same adapter. The search bar opens
 * ReviewMaterialSearchActivity. Back first gives GSYVideoPlayer a chance to leave fullscreen. A
 * custom slide-down animation ends the activity when finishAfterTransition is called. Resume,
 * pause and destroy are each reported to AppContextHolder.
 */
package com.brivanix.kuaiya.ui.activity.recordreview.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.mvkPlayer.GSYVideoPlayer;
import com.brivanix.kuaiya.ui.activity.base.BaseStatusBarActivity;
import com.brivanix.kuaiya.ui.activity.recordreview.fragment.ReviewCategoryVideoFragment;
import com.brivanix.kuaiya.ui.activity.recordreview.fragment.ReviewLocalMaterialFragment;
import com.brivanix.kuaiya.ui.view.DmViewPager;
import com.brivanix.kuaiya.ui.view.PagerSlidingTabStrip;

@Deprecated
public class DmSelectVideoActivity extends BaseStatusBarActivity implements View.OnClickListener {
    /**
     * The length of this array sets the page count in getCount. Position 0 maps to the
     * local-material fragment and every other position maps to the category fragment, so adding a
     * title adds another category-video page.
     */
    private static final int[] tabTitles = new int[]{
            R.string.simple_rec_title,
            R.string.category_find_title
    };

    private PagerSlidingTabStrip tabStrip;
    private DmViewPager viewPager;
    ReviewPagerAdapter pagerAdapter;
    private View searchLayout;
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dm_activity_seclect_video);
        initViews();
        setupPager();
    }

    @Override
    public void finishAfterTransition() {
        // The root view slides down from its own place by its full height (Y goes from 0 to 1,
        // relative to itself) over 300 ms, speeding up as it goes. The activity finishes only when
        // that animation ends. rootView must already be set by initViews.
        Animation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f);
        translate.setDuration(300);
        translate.setInterpolator(new AccelerateInterpolator());
        rootView.setAnimation(translate);
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation does not keep its end state, so the view would jump back into
                // place when it ends; hiding it first avoids a flash before finish takes effect.
                rootView.setVisibility(View.INVISIBLE);
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rootView.startAnimation(translate);
    }

    @Override
    public void onBackPressed() {
        // Back reaches the default handling only when GSYVideoPlayer.backFromFullscreen(this) returns false.
        if (!GSYVideoPlayer.backFromFullscreen(this)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.ll_search:
                // The search screen is opened without a transition, and its finish() also clears
                // its exit animation, so both directions switch instantly.
                Intent intent = new Intent(this, ReviewMaterialSearchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        rootView = findViewById(R.id.rl_root);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.ps_title);
        viewPager = (DmViewPager) findViewById(R.id.view_pager);
        searchLayout = findViewById(R.id.ll_search);
        searchLayout.setOnClickListener(this);
    }

    private void setupPager() {
        // pagerAdapter is assigned before the tab strip gets its factory and pager, because
        // createTabView reads its titles from pagerAdapter.
        pagerAdapter = new ReviewPagerAdapter(getSupportFragmentManager());
        tabStrip.setAdapter(tabViewFactory);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each lifecycle override runs the superclass first and then reports this activity to
        // AppContextHolder.
        AppContextHolder.onActivityDestroyed(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        AppContextHolder.onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContextHolder.onActivityResumed(this);
    }

    private class ReviewPagerAdapter extends FragmentStatePagerAdapter {

        public ReviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentStatePagerAdapter calls this whenever a page has to be built, so every call
         * returns a new fragment instance instead of a cached one.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new ReviewLocalMaterialFragment();
            }
            return new ReviewCategoryVideoFragment();
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return DmSelectVideoActivity.this.getString(tabTitles[position]);
        }
    }

    /**
     * Builds each tab view from resource_tab_item with the page title text, and relies on
     * pagerAdapter having been created in setupPager before any tab is drawn.
     */
    private PagerSlidingTabStrip.TabViewFactory tabViewFactory = new PagerSlidingTabStrip.TabViewFactory() {
        @Override
        public View createTabView(int position, ViewGroup parent) {
            View tabView = LayoutInflater.from(DmSelectVideoActivity.this).inflate(R.layout.resource_tab_item, parent, false);
            TextView textView = (TextView) tabView.findViewById(R.id.title);
            textView.setText(pagerAdapter.getPageTitle(position));
            ImageView imageView = (ImageView) tabView.findViewById(R.id.icon);
            // GONE removes the icon from the layout, so each tab shows only its text.
            imageView.setVisibility(View.GONE);
            return tabView;
        }
    };
}
