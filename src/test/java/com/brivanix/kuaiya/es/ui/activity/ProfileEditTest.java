/*
 * Drives the profile edit screen, the avatar sheet launch and the own-profile screen against the
 * server run by StandInServerRule. setUp logs user 10001 in, fetches that user's profile through
 * ProfileManager and saves it into UserSession, so each screen starts from the server's values.
 * After each screen acts, the tests read the server's users record through me() and the session
 * profile to see what was saved.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.chat.ProfileIntents;
import com.brivanix.kuaiya.remote.login.ChatTesting;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.user.UserSession;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing the own profile; the avatar sheet; the own profile screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();
    @Rule
    public ExternalResource fresh = ChatTesting.freshSession();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        // the mine tab keeps the own profile, fetched from the server, in the session
        final UserProfile[] mine = new UserProfile[1];
        // The one-element array lets the anonymous callback hand the profile back, since a
        // captured local must be effectively final; onProfileError leaves the slot null, so the
        // wait below does not end early.
        new ProfileManager(null).fetchProfile("10001", new ProfileManager.ProfileCallback() {
            public void onProfileLoaded(UserProfile profile, String id) {
                mine[0] = profile;
            }

            public void onProfileError(String id) {
            }
        }, true);
        StandInServerRule.idleUntil(() -> mine[0] != null, 10000);
        // The edit screen's fields are checked against the server's values right after setup, so
        // the session must hold the profile before any activity is built.
        UserSession.getInstance().saveProfile(mine[0]);
    }

    /**
     * Looks up user 10001's record in the server store's users list by its uid field; it is called
     * after each save, so it reads the latest write.
     */
    private JsonObject me() {
        return ChatTesting.find(server.store(), "users", "uid", "10001");
    }

    @Test
    public void nameSignatureAndGenderAreSavedOnTheServer() throws Exception {
        final DmProfileEditActivity edit = Robolectric.buildActivity(DmProfileEditActivity.class).setup().get();
        EditText name = (EditText) edit.findViewById(R.id.et_username);
        assertEquals("小影", name.getText().toString());
        assertEquals("爱看电影", ((EditText) edit.findViewById(R.id.et_signature)).getText().toString());
        name.setText("影迷小影");
        ((EditText) edit.findViewById(R.id.et_signature)).setText("周末看电影");
        ((RadioButton) edit.findViewById(R.id.iv_male)).setChecked(true);
        // Submitting is asynchronous, and the screen finishes only once the save is done, so
        // waiting on isFinishing keeps the server and session checks after it.
        edit.findViewById(R.id.tv_submit).performClick();

        StandInServerRule.idleUntil(edit::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // nick and sg are the server-side fields that receive the name and the signature.
        assertEquals("影迷小影", me().get("nick").getAsString());
        assertEquals("周末看电影", me().get("sg").getAsString());
        assertEquals("影迷小影", UserSession.getInstance().getProfile().getNickname());
        // The male radio button ends up as isMale on the session profile, so a save updates the
        // session as well as the server.
        assertTrue(UserSession.getInstance().getProfile().isMale());

        // an empty name is refused
        DmProfileEditActivity again = Robolectric.buildActivity(DmProfileEditActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.et_username)).setText("");
        // The empty-name check runs on the click itself: the toast is read without any idling, and
        // the screen stays open.
        again.findViewById(R.id.tv_submit).performClick();
        assertEquals(app.getString(R.string.empty_nick_name), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!again.isFinishing());
        // the avatar opens the picture sheet (its upload: remote/upload/UploadsTest)
        again.findViewById(R.id.civ_avatar).performClick();
        ShadowActivity.IntentForResult sheet = shadowOf(again).getNextStartedActivityForResult();
        assertEquals(DmSelfAvatarSelectNoGalleryActivity.class.getName(), sheet.intent.getComponent().getClassName());
        // The picture sheet must be started for a result with request code 1000, and a change to
        // either makes this check fail.
        assertEquals(1000, sheet.requestCode);
    }

    @Test
    public void theOwnProfileEntryOpensTheSelfProfileScreen() throws Exception {
        // This activity serves only as the Context that createProfileIntent needs.
        DmProfileEditActivity host = Robolectric.buildActivity(DmProfileEditActivity.class).setup().get();
        Intent own = ProfileIntents.createProfileIntent(host, "10001", 0);
        // For the logged-in user's own uid, the profile intent resolves to DmSelfProfileActivity.
        assertEquals(DmSelfProfileActivity.class.getName(), own.getComponent().getClassName());
        DmSelfProfileActivity self = Robolectric.buildActivity(DmSelfProfileActivity.class, own.putExtra("from", 4)).setup().get();
        // it shows the own profile from the server
        StandInServerRule.idleUntil(() -> "1".equals(((TextView) self.findViewById(R.id.tv_fans_num)).getText().toString()), 10000);
        // The fans count turning into 1 marks the server's profile as applied, so the nickname and
        // signature are read from that same load.
        assertEquals("小影", ((TextView) self.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals("爱看电影", ((TextView) self.findViewById(R.id.tv_signature)).getText().toString());
        // Backing out of this screen starts MainActivity and finishes the screen itself.
        self.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(self).getNextStartedActivity().getComponent().getClassName());
        assertTrue(self.isFinishing());
    }
}
