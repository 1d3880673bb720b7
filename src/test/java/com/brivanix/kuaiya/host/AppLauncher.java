/*
 * Runs as a JUnit test under Robolectric, or as a plain program through main, which runs that test
 * and sets the exit code from its result. start applies an optional server host, builds the
 * launcher activity, then for up to 20 rounds idles 3 s and builds whichever activity was started
 * next. It ends by idling 5 s, printing the last screen's class and visible texts, and drawing its
 * decor view into a PNG file.
 */
package com.brivanix.kuaiya.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program under its host, Robolectric, as a person starts it from the launcher:
 * resolves the manifest's launcher activity, starts it with the application, follows each
 * activity that is started, lets the timers run, then prints the final screen's class and its
 * visible texts and saves a screenshot. Run: see README ("Start the program").
 * System properties: kuaiya.host (server host, e.g. 127.0.0.1:8080), kuaiya.screenshot (PNG path).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        // runClasses runs the test in this process; each failure's trace is printed, and the
        // process exits with 1 on any failure and 0 otherwise.
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String host = System.getProperty("kuaiya.host");
        if (host != null && !host.isEmpty()) {
            // ApiUrls.setHost is looked up by name and invoked as a static method with a null
            // receiver; an empty or absent property leaves the host unchanged.
            Class.forName("com.brivanix.kuaiya.remote.api.ApiUrls").getMethod("setHost", String.class).invoke(null, host);
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A null launch intent means the manifest has no launcher activity, and the test then ends
        // without failing.
        if (intent == null) {
            System.out.println("No launcher activity in the build yet.");
            return;
        }
        Activity activity = start(intent);
        // At most 20 hops are followed. Each round checks for activities started by the current
        // activity first, then for those started through the application context.
        for (int i = 0; i < 20; i++) {
            idle(3);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // When nothing was started, a live activity is the final screen and the loop stops; a
            // finishing one gets further rounds in case its successor starts late, until the 20
            // rounds run out.
            if (next == null || next.getComponent() == null) {
                if (!activity.isFinishing()) {
                    break;
                }
                continue;
            }
            System.out.println("started: " + next.getComponent().getClassName());
            activity = start(next);
        }
        idle(5);
        System.out.println("screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("texts: " + texts);
        saveScreenshot(root, System.getProperty("kuaiya.screenshot", "target/screen.png"));
    }

    private static Activity start(Intent intent) throws Exception {
        // The named class must extend Activity, or asSubclass throws ClassCastException; setup
        // drives it through create, start and resume.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Advances the main looper in 100 ms steps, ten per simulated second, and sleeps 10 ms of real
     * time between steps so other threads can deliver; for example, 3 seconds means 30 steps and
     * about 300 ms of real sleep. An interrupt ends the wait early.
     */
    private static void idle(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so hidden texts are
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView adds its text in brackets when the text is non-empty; a ViewGroup then
        // recurses over its children in order, which gives a depth-first reading.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append('[').append(text).append("] ");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    private static void saveScreenshot(View root, String path) throws Exception {
        // A root that has not been laid out reports size 0, and a 480 by 800 bitmap is used
        // instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // With GraphicsMode NATIVE, draw renders real pixels of the view hierarchy into the
        // bitmap.
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
    }
}
