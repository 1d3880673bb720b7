/*
 * Checks the acting library screen after a WiFi login: the hot list shows one material but not
 * another, typing into the search box opens the search layout with the match, and back closes the
 * search without finishing the activity and clears the input.
 */
package com.brivanix.kuaiya.ui.activity.recordacting;

import android.view.View;
import android.widget.EditText;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.testing.StandInServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.awaitItem;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.findItem;
import static com.brivanix.kuaiya.ui.activity.recordtool.RecordTesting.logInOnWifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordActingActivityTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Before
    public void setUp() throws Exception {
        logInOnWifi();
    }

    /** The library lists the hot materials; a search shows only the matching ones, and back closes the search. */
    @Test
    public void hotMaterialsAndSearch() throws Exception {
        RecordActingActivity acting = Robolectric.buildActivity(RecordActingActivity.class).setup().get();
        awaitItem(acting, "相遇", View.NO_ID);
        // Absent before the search, which proves the later match comes from the search and not
        // from the hot list.
        assertNull(findItem(acting, "告别", View.NO_ID));

        EditText input = acting.findViewById(R.id.edittext);
        input.performClick();
        input.setText("告别");
        awaitItem(acting, "告别", View.NO_ID);
        assertTrue(acting.findViewById(R.id.layout_search_fragment).isShown());

        // With the search open, back is taken by the screen; 300 ms of idling lets that settle
        // before the checks.
        acting.onBackPressed();
        StandInServerRule.idleFor(300);
        assertFalse(acting.isFinishing());
        assertNull(findItem(acting, "告别", View.NO_ID));
        assertEquals("", input.getText().toString());
    }
}
