package com.brivanix.kuaiya.ui.activity.recordtool;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.kuaiya.testing.StandInServerRule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the record-area tests share: a logged-in user on WiFi with camera and microphone, and media that plays. */
public final class RecordTesting {
    private RecordTesting() {
    }

    /** Logs user 10001 in the way the login screen does, on the device of {@link #onWifi}. */
    public static void logInOnWifi() throws Exception {
        onWifi();
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
    }

    /** A device on WiFi with two cameras, the recording permissions, and media that plays. */
    public static void onWifi() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // A back camera (0) and a front camera (1).
        for (int id = 0; id < 2; id++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, id == 0 ? 90 : 270);
            shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(String.valueOf(id), c);
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Every media file or URL plays as a 15 s clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
    }

    /** Waits for the next activity the app starts and builds it, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        Intent intent = awaitStarted(from, 20000);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Waits, running the main looper, until the app starts an activity; returns (and takes) its intent. */
    public static Intent awaitStarted(Activity from, long timeoutMs) throws Exception {
        final Intent[] started = new Intent[1];
        StandInServerRule.idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        return started[0];
    }

    /** The first view of that type under root (root included), or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        List<T> all = findAll(root, type);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The views of that type under root (root included), in layout order. */
    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Waits until a list row of the activity shows that text; returns its view with that id (NO_ID: the row). */
    public static View awaitItem(Activity activity, String text, int id) throws Exception {
        final View[] found = new View[1];
        StandInServerRule.idleUntil(() -> (found[0] = findItem(activity, text, id)) != null, 10000);
        return found[0];
    }

    /** The view with that id (NO_ID: the row) of a shown list row with that text, or null. */
    public static View findItem(Activity activity, String text, int id) {
        for (RecyclerView list : findAll(activity.getWindow().getDecorView(), RecyclerView.class)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                View target = id == View.NO_ID ? row : row.findViewById(id);
                for (TextView shown : findAll(row, TextView.class)) {
                    if (target != null && text.equals(shown.getText().toString())) {
                        return target;
                    }
                }
            }
        }
        return null;
    }
}
