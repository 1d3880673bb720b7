package com.brivanix.kuaiya.ui.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.kuaiya.testing.StandInServerRule;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;

/**
 * Test support of the feed area: starts screens and ends them after the test (so their fragments
 * leave the process-wide event bus and listeners), logs in as the app does, finds views.
 */
public class FeedScreens extends ExternalResource {
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts the activity with the intent its caller builds (or the one the app started). */
    public <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type,
                intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
        started.add(controller);
        return controller;
    }

    public MainActivity startMain() {
        return start(MainActivity.class, new Intent()).get();
    }

    @Override
    protected void after() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished or destroyed by the test itself
            }
        }
    }

    /** Logs in through LoginManager with a phone of the example data (password 123456). */
    public static void login(String phone) throws Exception {
        assertNotNull(StandInServerRule.logIn(phone, "123456"));
        StandInServerRule.idleFor(300);
    }

    /** The first shown TextView under root whose text equals text, or null. */
    /** The example data's videos all play the server's sample file: it plays as a 15 s clip. */
    public static void registerSampleMedia(StandInServerRule server) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/media/sample.mp4"),
                new ShadowMediaPlayer.MediaInfo(15000, 0));
    }

    public static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view under root of the given type, or null. */
    public static <T extends View> T view(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = view(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The nearest ancestor of view (or view itself) of the given type, or null. */
    public static <T extends View> T parent(View view, Class<T> type) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        return null;
    }

    /** The child fragment of the given type (a page of a tab fragment), or null. */
    public static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }
}
