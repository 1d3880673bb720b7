/*
 * Opens the single-choice preference screen for the key dm_default_sort with two entries and a
 * default of 0, then picks the second entry. It checks that the entry's value is stored in the
 * default shared preferences and returned as the result before the screen finishes. Opening the
 * screen again and picking the same entry, now the stored one, must return a result that carries
 * the key but no value. Preferences persist for the whole test, and that is what turns the second
 * pick into a no-change.
 */
package com.brivanix.kuaiya.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.brivanix.kuaiya.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DmListPreferenceActivityTest {
    /**
     * Builds the screen with the extras it reads, then forces the list to create its rows so that
     * getChildCount and getChildAt work without a layout pass.
     */
    private DmListPreferenceActivity open(String key) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DmListPreferenceActivity.class).putExtra("key", key)
                .putExtra("entries", new CharSequence[]{"名称", "时间"})
                .putExtra("entryValues", new CharSequence[]{"0", "1"}).putExtra("defaultValue", "0");
        DmListPreferenceActivity activity = Robolectric.buildActivity(DmListPreferenceActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        return activity;
    }

    @Test
    public void aChoiceIsStoredAndReturnedOnlyWhenChanged() {
        DmListPreferenceActivity activity = open("dm_default_sort");
        assertEquals(activity.getString(R.string.dm_set_default_sort),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // There is one row per entry.
        assertEquals(2, list.getChildCount());
        assertEquals("时间", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());

        // Position 1 is the second entry, whose value is "1".
        shadowOf(list).performItemClick(1);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("dm_default_sort", null));
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The value is read as a CharSequence extra, the type the entry values were passed in.
        assertEquals("1", shadow.getResultIntent().getCharSequenceExtra("value").toString());
        assertTrue(activity.isFinishing());

        // Opened again, the stored choice is the current one: choosing it changes nothing.
        activity = open("dm_default_sort");
        shadowOf((ListView) activity.findViewById(android.R.id.list)).performItemClick(1);
        assertFalse(shadowOf(activity).getResultIntent().hasExtra("value"));
        assertEquals("dm_default_sort", shadowOf(activity).getResultIntent().getStringExtra("key"));
    }
}
