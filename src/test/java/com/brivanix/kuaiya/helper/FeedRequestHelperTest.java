/*
 * Checks FeedRequestHelper's p and p2 counters across a failed and then a refreshed recommend page
 * on the discover tab of MainActivity, which the FeedScreens rule starts. The API host is first
 * pointed at an address the app cannot reach, so the first page fails. It is then restored before
 * a pull-to-refresh, and the counters are compared with a baseline read after exit().
 */
package com.brivanix.kuaiya.helper;

import android.view.View;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.main.FeedScreens;
import com.brivanix.kuaiya.ui.activity.main.DiscoverFragment;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.ui.activity.main.VideoTabFragment;
import com.brivanix.kuaiya.ui.view.HcSwipeRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.brivanix.kuaiya.testing.StandInServerRule.idleUntil;
import static com.brivanix.kuaiya.ui.activity.main.FeedScreens.*;
import static org.junit.Assert.assertEquals;

/** The feed counters p and p2 sent with every recommend page: they count successful pages only. */
@RunWith(RobolectricTestRunner.class)
public class FeedRequestHelperTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();
    @Rule
    public FeedScreens screens = new FeedScreens();

    @Test
    public void aFailedPageKeepsTheCountersAndARefreshedPageCountsOnce() throws Exception {
        FeedRequestHelper counters = FeedRequestHelper.getInstance();
        // exit() runs before p is read, so the test works from whatever p that call leaves, while
        // p2 is expected to be 0.
        counters.exit();
        int p = counters.getP();
        String host = ApiUrls.getHost();
        // The current host is kept in host so it can be restored for the refresh.
        ApiUrls.setHost("127.0.0.1:1");
        MainActivity main = screens.startMain();
        VideoTabFragment tabs = (VideoTabFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_tag_rec_follow");
        final View discover = child(tabs, DiscoverFragment.class).getView();
        // The no-data image being shown marks the failed load, after which p is unchanged and p2
        // is still 0.
        idleUntil(() -> discover.findViewById(R.id.imageview_no_data) != null
                && discover.findViewById(R.id.imageview_no_data).isShown(), 10000);
        assertEquals(p, counters.getP());
        assertEquals(0, counters.getP2());

        ApiUrls.setHost(host);
        ((HcSwipeRefreshLayout) discover.findViewById(R.id.swipe_refresh_layout)).setRefreshing(true);
        idleUntil(() -> text(discover, "点评《海边》") != null, 10000);
        assertEquals(p + 1, counters.getP());
        assertEquals(1, counters.getP2());
    }
}
