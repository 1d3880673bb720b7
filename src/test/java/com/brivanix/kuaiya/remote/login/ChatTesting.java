package com.brivanix.kuaiya.remote.login;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.standin.Store;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.library.file.CameraPathHashes;
import com.easemob.EMCallBack;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test support of the chat area: Robolectric keeps static fields from test to test, so the app's
 * singletons of the session and the message store are dropped before each test (the next getInstance
 * builds them on this test's application), with the profile cache.
 */
public final class ChatTesting {
    private static final String[] SINGLETONS = {
            "com.brivanix.library.user.UserSession", "com.brivanix.library.network.AppSettings",
            "com.easemob.chat.EMChatManager", "com.easemob.chat.TonghaoConversation",
            "com.brivanix.kuaiya.session.ChatSessionManager", "com.brivanix.kuaiya.session.ChatMessageManager",
            "com.brivanix.kuaiya.session.NotificationHelper", "com.brivanix.kuaiya.msg.ConversationManager",
            "com.brivanix.kuaiya.es.db.ImDatabaseHelper", "com.brivanix.kuaiya.badge.BadgeManager",
            "com.brivanix.kuaiya.es.ui.chat2.MessageSender", "com.brivanix.kuaiya.es.ui.activity.ChatActivity",
            "com.brivanix.kuaiya.remote.upload.UploadManager", "com.brivanix.library.storage.StorageManager2",
            "com.brivanix.library.path.PathManager"};

    private ChatTesting() {
    }

    /** A rule that drops the singletons before and after each test, so no test sees another's session. */
    public static ExternalResource freshSession() {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                resetSingletons();
            }

            @Override
            protected void after() {
                try {
                    resetSingletons();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    public static void resetSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Field f = Class.forName(name).getDeclaredField("instance");
            if (Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        Field profiles = Class.forName("com.brivanix.kuaiya.remote.manager.ProfileManager").getDeclaredField("cache");
        profiles.setAccessible(true);
        ((Map<?, ?>) profiles.get(null)).clear();
        MyApplication.isDebugging = false; // set while a conversation list is shown
    }

    /** Logs out as the settings screen does (chat sign-out, then the session is cleared). */
    public static void logOut() throws Exception {
        final AtomicReference<String> outcome = new AtomicReference<String>();
        ChatSessionManager.getInstance().logout(new EMCallBack() {
            public void onSuccess(Object o) {
                outcome.set("ok");
            }

            public void onError(int code, String error) {
                outcome.set("failed");
            }

            public void onProgress(int progress, String status) {
            }
        });
        StandInServerRule.idleUntil(() -> outcome.get() != null, 20000);
    }

    /** A small PNG in the camera folder, listed by the media store as the phone lists its photos. */
    public static File cameraPhoto() throws Exception {
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/");
        photo.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo.png");
        photo.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        photo.put("bucket_id", CameraPathHashes.hashPath(Environment.getExternalStorageDirectory() + "/DCIM/Camera"));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor row = resolver.query(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo), null, null, null, null);
        row.moveToFirst();
        File file = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
        row.close();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), PNG);
        return file;
    }

    public static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /** The first row of a server collection whose key has the value, or null. */
    public static JsonObject find(Store store, String collection, String key, String value) {
        for (JsonElement e : store.list(collection)) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && value.equals(v.getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Whether the server holds the follow from -> to. */
    public static boolean follows(Store store, String from, String to) {
        for (JsonElement e : store.list("follows")) {
            if (from.equals(e.getAsJsonObject().get("from").getAsString()) && to.equals(e.getAsJsonObject().get("to").getAsString())) {
                return true;
            }
        }
        return false;
    }
}
