/*
 * Drives the share sheets from MainActivity for a logged-in user against the server rule:
 * ShareDialog opened through VideoActions.share for a stored video, and WorkShareDialog raised by
 * MessageNotifier for a work message. installFacebook registers one share target in Robolectric's
 * package manager, so the first test can cover both the installed and the not-installed branch.
 * Started activities are read back from the shadow of the main activity.
 */
package com.brivanix.kuaiya.ui.dialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.GridView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.es.notification.MessageNotifier;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.ui.view.reviewcard.VideoActions;
import com.easemob.chat.EMMessage;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a video through ShareController/ShareDialog, and WorkShareDialog for a passed work. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogsTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /** A Facebook app that takes plain-text sends, as a phone with it installed has. */
    private static ComponentName installFacebook() {
        // Adds the component with a label, then gives it an ACTION_SEND filter with the DEFAULT
        // category and type text/plain, so a plain-text send intent resolves to it.
        Application app = RuntimeEnvironment.getApplication();
        ComponentName composer = new ComponentName("com.facebook.katana", "com.facebook.Composer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(composer).applicationInfo.nonLocalizedLabel = "Facebook";
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // addDataType declares a checked exception; "text/plain" is a valid type, so the catch
            // only turns that exception into a test failure.
            send.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(composer, send);
        return composer;
    }

    @Test
    public void shareAVideoToAnInstalledAppWithTheServersShareUrl() throws Exception {
        ComponentName facebook = installFacebook();
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second stored video, parsed with Gson into the model that the share call takes.
        RecommendModel video = new Gson().fromJson(server.store().list("videos").get(1), RecommendModel.class);

        VideoActions.share(main, video, 3);   // a feed card's share button
        StandInServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView targets = sheet.findViewById(R.id.gridView);
        // The sheet's grid offers exactly two targets.
        assertEquals(2, targets.getAdapter().getCount());

        // getNextStartedActivity removes the intent it returns, so this drains anything started
        // earlier and the later call sees only the send.
        shadowOf(main).getNextStartedActivity();
        // Position 1 is a target that is not installed: the sheet shows a toast and stays open.
        targets.performItemClick(null, 1, 1);   // Twitter is not installed: the sheet stays
        assertEquals("未安装该应用", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isShowing());

        // Position 0 closes the sheet and starts ACTION_SEND at the registered component.
        targets.performItemClick(null, 0, 0);   // Facebook
        assertFalse(sheet.isShowing());
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(facebook, send.getComponent());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is the fixed prefix, two spaces, and the server's share URL for the video, /s/2
        // for the second stored video.
        assertEquals("快来看看这个视频  " + server.baseUrl() + "/s/2", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passedWorkMessageOffersTheWorkToShareAndCopy() throws Exception {
        installFacebook();
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A received text message from "notify" to user 10001, carrying the work's attributes; n
        // becomes the title in the sheet, and su is the URL that is copied and shared.
        EMMessage work = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        work.setFrom("notify");
        work.setTo("10001");
        work.setMsgId("w1");
        work.setAttribute("id", "1");
        work.setAttribute("n", "海边");
        work.setAttribute("tu", server.baseUrl() + "/media/cover.png");
        work.setAttribute("g", server.baseUrl() + "/media/avatar.png");
        work.setAttribute("su", server.baseUrl() + "/s/1");
        work.setAttribute("u", server.baseUrl() + "/media/sample.mp4");

        // Dispatching the message with type 13 makes the notifier open WorkShareDialog.
        new MessageNotifier(main).dispatch(13, work);   // the server's "work passed" notice
        StandInServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof WorkShareDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet shows the n attribute wrapped in 《》.
        assertEquals("《海边》", ((android.widget.TextView) sheet.findViewById(R.id.tv_name)).getText().toString());

        // Copy puts the su URL on the clipboard and closes the sheet.
        sheet.findViewById(R.id.share_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(server.baseUrl() + "/s/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(sheet.isShowing());

        new MessageNotifier(main).dispatch(13, work);
        // After the first sheet closes it is still the latest dialog, so the wait requires a
        // different dialog that is showing.
        StandInServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() != sheet
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_facebook).performClick();
        Intent send = shadowOf(main).getNextStartedActivity();
        // Skips any started activities until the first ACTION_SEND intent.
        while (send != null && !Intent.ACTION_SEND.equals(send.getAction())) {
            send = shadowOf(main).getNextStartedActivity();
        }
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(server.baseUrl() + "/s/1"));
    }
}
