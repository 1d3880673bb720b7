/*
 * Tests ProfileManager's three layers (static memory cache, profiles table, server) and
 * FriendManager's list cache against the test server. In the profile test, the first fetch reaches
 * the server. A second non-forced fetch within freshness makes no request and no callback, while
 * the synchronous fetchProfile(uid, null) still returns the cached nickname. Ageing the row's p_tm
 * sends the next fetch to the server, and force always asks it. In the friend test, refresh
 * delivers the local copy and then the server's list and saves contact rows, which loadCached
 * later returns after the server drops the follows. The @Before clears the static cache and the
 * profiles table so each test starts cold.
 */
package com.brivanix.kuaiya.remote.manager;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.brivanix.kuaiya.es.db.ImDatabaseHelper;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.library.user.UserProfile;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The profile cache (memory, profiles table, server) and the friend list cache. */
@RunWith(RobolectricTestRunner.class)
public class ManagersTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /** Profiles are kept process-wide: start from a cold cache, as after an app start. */
    @Before
    public void coldProfileCache() throws Exception {
        // cache is a static map shared by every ProfileManager in the process, so it is reached by
        // reflection; the profiles table is emptied as well, or a row written by another test
        // would be served as fresh.
        Field cache = ProfileManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ImDatabaseHelper.getInstance().getWritableDatabase().delete("profiles", null, null);
    }

    /**
     * Starts one fetchProfile and collects what its callback reports: one nickname per load,
     * "error" per failure. An empty list means the callback was never called, which the tests use
     * to show that no request was made.
     */
    private static List<String> loaded(ProfileManager manager, String uid, boolean force) throws Exception {
        final List<String> names = new ArrayList<>();
        manager.fetchProfile(uid, new ProfileManager.ProfileCallback() {
            @Override
            public void onProfileLoaded(UserProfile profile, String userId) {
                names.add(profile.getNickname());
            }

            @Override
            public void onProfileError(String userId) {
                names.add("error");
            }
        }, force);
        // until the task's last dispatch: its results delivered, the cache and the profiles row written
        Field pending = ProfileManager.class.getDeclaredField("pendingTasks");
        pending.setAccessible(true);
        // fetchProfile returns before its work ends, so polling the private pendingTasks list is
        // the only way to know everything it started has finished; the wait gives up after 10000
        // ms.
        StandInServerRule.idleUntil(() -> ((List<?>) pending.get(manager)).isEmpty(), 10000);
        return names;
    }

    @Test
    public void aProfileIsServedFromTheCacheForTenMinutesThenFetchedAgain() throws Exception {
        // The manager is built with a null argument and driven here only through fetchProfile.
        ProfileManager manager = new ProfileManager(null);
        assertEquals("[小雨]", loaded(manager, "10003", false).toString());

        // The server now holds a different nickname, so a later load that reports it proves a
        // request went out.
        server.store().updateProfile("10003", JsonParser.parseString("{\"nick\":\"雨点\"}").getAsJsonObject());
        assertEquals("[]", loaded(manager, "10003", false).toString());   // still fresh: no request
        // The two-argument fetchProfile answers synchronously through its result's profile, which
        // is still the old nickname taken from the cache.
        assertEquals("小雨", manager.fetchProfile("10003", null).profile.getNickname());

        ContentValues tenMinutesLater = new ContentValues();
        // p_tm is set to one millisecond before now; the next assertion shows that this makes the
        // row count as expired, so the non-forced fetch goes to the server.
        tenMinutesLater.put("p_tm", System.currentTimeMillis() - 1);
        ImDatabaseHelper.getInstance().getWritableDatabase().update("profiles", tenMinutesLater, "p_uid=?", new String[]{"10003"});
        assertEquals("[雨点]", loaded(manager, "10003", false).toString());
        assertEquals("雨点", manager.fetchProfile("10003", null).profile.getNickname());
        // Idles 500 ms so the previous fetch's writes settle before the server row is changed
        // back.
        StandInServerRule.idleFor(500);

        // the own profile screen always asks the server
        server.store().updateProfile("10003", JsonParser.parseString("{\"nick\":\"小雨\"}").getAsJsonObject());
        assertEquals("[小雨]", loaded(manager, "10003", true).toString());
        assertEquals("[]", loaded(manager, "99999", true).toString());   // no such user (204): nothing to show
    }

    @Test
    public void theFollowListIsFetchedThenKeptForOfflineUse() throws Exception {
        // Seeds two follows for 10001 on the server, using the "+" change format the store
        // accepts, before logging in as that user.
        server.store().changeFollows("10001", JsonParser.parseString("{\"+\":[{\"u\":\"10003\"},{\"u\":\"10004\"}]}").getAsJsonObject());
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        final List<List<FriendManager.Contact>> lists = new ArrayList<>();
        FriendManager.FriendListener listener = new FriendManager.FriendListener() {
            @Override
            public void onSuccess(List<FriendManager.Contact> data) {
                lists.add(data);
            }

            @Override
            public void onError(List<FriendManager.Contact> data) {
                lists.add(null);
            }
        };
        // refresh reports twice through the same listener, so lists counts deliveries; the wait
        // also requires both contact rows owned by 10001 to exist.
        new FriendManager(null).refresh(listener);
        // the server's list is saved only after it is delivered: wait for the rows loadCached reads
        StandInServerRule.idleUntil(() -> lists.size() == 2 && DatabaseUtils.queryNumEntries(ImDatabaseHelper.getInstance()
                .getReadableDatabase(), "contact", "owner='10001' AND c_uid IN ('10003','10004')") == 2, 10000);
        assertEquals(2, lists.get(1).size());   // first the (empty) local copy, then the server's list

        lists.clear();
        // Removing both follows on the server shows that what comes next can only come from the
        // saved contact rows.
        server.store().changeFollows("10001", JsonParser.parseString("{\"-\":\"10003,10004\"}").getAsJsonObject());
        // A new FriendManager's loadCached reads only the local table and delivers once.
        new FriendManager(null).loadCached(listener);
        StandInServerRule.idleUntil(() -> lists.size() == 1, 10000);
        List<String> names = new ArrayList<>();
        for (FriendManager.Contact c : lists.get(0)) {
            names.add(c.getDisplayName());
        }
        // Both saved contacts come back by display name and nothing else; on failure the message
        // shows the names that were found.
        assertTrue(names.toString(), names.contains("小雨") && names.contains("老王") && names.size() == 2);
    }
}
