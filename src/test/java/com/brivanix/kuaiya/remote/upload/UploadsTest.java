/*
 * Exercises UploadManager's queue, kept in upload.db, together with the upload SDK against the
 * test server. Two flows start from the UI: a chat picture becomes server files of types 2 and 3
 * and then a message carrying both URLs, and an avatar picked and cropped becomes a type 1 file
 * whose URL reaches the user row, the session and a profile-change broadcast. Three tests drive
 * the queue directly: a failure on mobile data waits for a wifi broadcast, an expired stored token
 * is replaced, and progress reaches a DownloadProgressManager on the main thread. The static
 * UploadManager instance is reset around each test, and the default ProxySelector and the SDK
 * Config are restored afterwards. Results are read by polling the server's files, messages and
 * users collections and the status column of upload.db.
 */
package com.brivanix.kuaiya.remote.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.download.progress.DownloadProgressManager;
import com.brivanix.kuaiya.es.ui.activity.ChatActivity;
import com.brivanix.kuaiya.es.ui.activity.DmSelfAvatarSelectNoGalleryActivity;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.testing.StandInServerRule;
import com.brivanix.library.file.FileItem;
import com.brivanix.library.user.UserSession;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The upload queue (upload.db) with the upload SDK against the stand-in server, and avatars. */
@RunWith(RobolectricTestRunner.class)
public class UploadsTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Source image copied into the cache directory for picks and crops; its length is compared
     * with the bytes the server stored.
     */
    static final File PICTURE = new File("stubs/server/data/avatar.png");

    /** The queue is a process-wide object: each test uses the one its own application makes. */
    @Before
    @After
    public void freshQueue() throws Exception {
        // UploadManager keeps one static instance; clearing it before and after each test makes
        // the next getInstance build a queue on the current test's application.
        Field instance = UploadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void restoreNetworkDefaults() {
        // Only the chat picture test installs RECORDER and sets uploadThreshold to 0, so both are
        // put back here to keep them from leaking into later tests.
        ProxySelector.setDefault(DEFAULT_PROXIES);
        com.qiniu.android.collect.Config.normal();
    }

    /**
     * Returns the first row of the server's files collection whose t equals type, or null while no
     * such upload has arrived.
     */
    private JsonObject serverFile(int type) {
        for (JsonElement e : server.store().list("files")) {
            if (e.getAsJsonObject().get("t").getAsInt() == type) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The chat message whose attachment URL (z_msg_url) is the given one. */
    private JsonObject serverMessageWith(String url) {
        for (JsonElement e : server.store().list("messages")) {
            // Each message's body is a JSON string, parsed per row; rows without ext are skipped.
            JsonObject body = JsonParser.parseString(e.getAsJsonObject().get("body").getAsString()).getAsJsonObject();
            if (body.has("ext") && url.equals(body.getAsJsonObject("ext").get("z_msg_url").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Records every host the process opens a connection to (HTTP clients ask the proxy selector first). */
    private static final ProxySelector DEFAULT_PROXIES = ProxySelector.getDefault();
    /**
     * A synchronized set, since select can be called from whatever thread opens a connection.
     */
    private static final Set<String> HOSTS = Collections.synchronizedSet(new HashSet<String>());
    private static final ProxySelector RECORDER = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            // Records the host and returns NO_PROXY so the connection still goes direct.
            HOSTS.add(uri.getHost());
            return Collections.singletonList(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        }
    };

    /** The status column of the one row of upload.db (-1: none). */
    static int uploadStatus() {
        // Opens its own UploadDatabase on the application and reads table u; the cursor is closed
        // by try-with-resources and the helper in finally, and the result is the status of the
        // first row, or -1 when the table is empty.
        UploadDatabase db = new UploadDatabase(RuntimeEnvironment.getApplication());
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT status FROM u", null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            db.close();
        }
    }

    @Test
    public void aPictureTakenInAChatIsUploadedThenSentWithItsUrl() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // a phone with storage
        com.qiniu.android.collect.Config.uploadThreshold = 0;   // as if the SDK had gathered upload statistics
        HOSTS.clear();
        // Installed before login so every host contacted from then on is recorded.
        ProxySelector.setDefault(RECORDER);
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        Activity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("userId", "10002")).setup().get();
        // iv_more opens the extra panel and select_picture starts the picker, whose intent is
        // captured so the test can answer it.
        chat.findViewById(R.id.iv_more).performClick();
        chat.findViewById(R.id.select_picture).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();   // ChatMoreActivity, the photo picker
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Files.copy(PICTURE.toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        FileItem picked = new FileItem();
        picked.path = photo.getPath();
        ArrayList<FileItem> items = new ArrayList<>();
        items.add(picked);
        // The answer carries one FileItem pointing at a copy of the picture, with type 2 as the
        // picker's extra.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("items", items).putExtra("type", 2));
        // on mobile data the app asks first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The picture and its thumbnail arrive as file rows of type 2 and 3; both must exist
        // before their URLs are read.
        StandInServerRule.idleUntil(() -> serverFile(2) != null && serverFile(3) != null, 20000);
        String url = serverFile(2).get("url").getAsString();
        // The bytes stored under the type-2 key must be as many as the source file holds.
        assertEquals(PICTURE.length(), server.store().fileBytes(serverFile(2).get("key").getAsString()).length);
        // The message reaches the server only after the upload, so this waits for the one whose
        // ext.z_msg_url is the picture's URL.
        StandInServerRule.idleUntil(() -> serverMessageWith(url) != null, 10000);
        JsonObject message = serverMessageWith(url);
        assertEquals("10001", message.get("from").getAsString());
        assertEquals("10002", message.get("to").getAsString());
        // ext.z_msg_t_url must hold the type-3 file's URL.
        assertEquals(serverFile(3).get("url").getAsString(), JsonParser.parseString(message.get("body").getAsString())
                .getAsJsonObject().getAsJsonObject("ext").get("z_msg_t_url").getAsString());
        // Status 0 is what the upload.db row holds once the upload is done.
        assertEquals(0, uploadStatus());
        // Gives any late connection 1000 ms to be recorded before the hosts are compared.
        StandInServerRule.idleFor(1000);
        // The only host contacted must be the local server; any other host would add a second
        // entry to the set.
        assertEquals(Collections.singleton("127.0.0.1"), new HashSet<>(HOSTS));
    }

    /** A gallery app that also crops, as phones have. */
    private static void installGallery() throws Exception {
        ComponentName gallery = new ComponentName("com.android.gallery3d", "com.android.gallery3d.Pick");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(gallery);
        for (String action : new String[]{Intent.ACTION_PICK, "com.android.camera.action.CROP"}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("image/*");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(gallery, filter);
        }
    }

    @Test
    public void aNewAvatarIsUploadedAndItsUrlGoesIntoTheProfile() throws Exception {
        installGallery();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        // the profile editor's avatar row opens this sheet
        Activity sheet = Robolectric.buildActivity(DmSelfAvatarSelectNoGalleryActivity.class).setup().get();
        // tv_gallery starts the pick intent; answering it with a file Uri makes the sheet start
        // the crop.
        sheet.findViewById(R.id.tv_gallery).performClick();
        Intent pick = shadowOf(sheet).getNextStartedActivity();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Files.copy(PICTURE.toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(sheet).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(sheet).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop intent names its output file in EXTRA_OUTPUT; the test writes the picture there
        // itself, creating the folder first, before reporting success.
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        cropped.getParentFile().mkdirs();
        Files.copy(PICTURE.toPath(), cropped.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(sheet).receiveResult(crop, Activity.RESULT_OK, new Intent());

        // The avatar arrives as a file of type 1; its URL must then appear as avurl_big on user
        // 10001's row.
        StandInServerRule.idleUntil(() -> serverFile(1) != null, 20000);
        String url = serverFile(1).get("url").getAsString();
        StandInServerRule.idleUntil(() -> {
            for (JsonElement u : server.store().list("users")) {
                if ("10001".equals(u.getAsJsonObject().get("uid").getAsString())) {
                    return url.equals(u.getAsJsonObject().get("avurl_big").getAsString());
                }
            }
            return false;
        }, 10000);
        StandInServerRule.idleUntil(sheet::isFinishing, 5000);   // done: back to the profile editor
        // The session's profile holds the same URL as its big avatar.
        assertEquals(url, UserSession.getInstance().getProfile().getBigAvatar());
        // the new avatar is fetched, kept as the local avatar and announced
        StandInServerRule.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.brivanix.groupshare.action.profile.change".equals(i.getAction())), 10000);
        // The avatar bitmap is loadable from the session once the broadcast has been sent.
        assertNotNull(UserSession.getInstance().loadAvatarBitmap());
    }

    private static void setWifi(boolean wifi) {
        // Replaces the active network with a connected one of type wifi or mobile; the retry test
        // flips it to show that the queue waits for wifi.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A file attachment as the chat's MessageSender queues it. */
    private static TransferTask fileTask(String name, int networkType) throws IOException {
        // Writes "contents of <name>" into the cache directory so the bytes on the server can be
        // compared with that text.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), ("contents of " + name).getBytes("UTF-8"));
        TransferTask task = new TransferTask();
        task.setCategory("file");
        task.setMsgId("msg-" + name);
        // The network type given is 0 in the failure test and 1 in the others.
        task.setNetworkType(networkType);
        task.setPathAndTitle(file.getPath(), name);
        task.setTotalBytes(file.length());
        task.setToUser("10002");
        task.setFromUser("10001");
        return task;
    }

    @Test
    public void aFailedUploadWaitsForWifiOnMobileDataThenIsRetried() throws Exception {
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        setWifi(false);
        String serverHost = ApiUrls.getHost();
        // Port 1 on the local host refuses connections, so the first attempt fails.
        ApiUrls.setHost("127.0.0.1:1");   // the server cannot be reached
        UploadManager.getInstance(RuntimeEnvironment.getApplication()).addUpload(fileTask("a.txt", 0), null);
        // Waits for the row to reach status 20 and for a toast, whose text is then checked.
        StandInServerRule.idleUntil(() -> uploadStatus() == 20 && ShadowToast.getTextOfLatestToast() != null, 20000);
        assertEquals("网络不可用，上传失败", ShadowToast.getTextOfLatestToast());

        ApiUrls.setHost(serverHost);
        // Even with the host restored, 4000 ms on mobile data leaves the row at 20.
        StandInServerRule.idleFor(4000);
        assertEquals(20, uploadStatus());   // still waiting: no retry over mobile data

        setWifi(true);
        // The connectivity broadcast with wifi active makes the queue try again; the row then
        // reaches 0 and the server holds the file's text.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandInServerRule.idleUntil(() -> uploadStatus() == 0, 20000);
        assertEquals("contents of a.txt", new String(server.store().fileBytes(serverFile(2).get("key").getAsString()), "UTF-8"));
    }

    @Test
    public void aStoredTokenThatHasExpiredIsReplacedBeforeTheUpload() throws Exception {
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        // left in upload.db by an earlier run: its token expired a minute ago
        TransferTask left = fileTask("b.txt", 1);
        // The stored token's ep@ lies one minute in the past; the file reaching the server shows
        // that a new token was obtained first.
        left.setToken(new UploadToken(new JSONObject().put("token", "standin:old:e30=").put("p", 1)
                .put("ep@", System.currentTimeMillis() - 60000)));
        // Inserted straight into upload.db before any UploadManager exists, so the queue finds the
        // task when it starts.
        new UploadDatabase(RuntimeEnvironment.getApplication()).insertTask(left);

        UploadManager.getInstance(RuntimeEnvironment.getApplication());   // the app starts the queue
        StandInServerRule.idleUntil(() -> uploadStatus() == 0, 20000);
        assertEquals("contents of b.txt", new String(server.store().fileBytes(serverFile(2).get("key").getAsString()), "UTF-8"));
    }

    @Test
    public void aChatRowFollowsItsUploadOnTheMainThreadUntilItIsDone() throws Exception {
        assertNotNull(StandInServerRule.logIn("13800000001", "123456"));
        final List<String> seen = new ArrayList<>();
        // Records each progress update as one string: whether it ran on the main looper, then the
        // row, the status and the whole percent.
        DownloadProgressManager<String, String> rows = new DownloadProgressManager<>(RuntimeEnvironment.getApplication(),
                (entry, row) -> seen.add((Looper.myLooper() == Looper.getMainLooper()) + " " + row + " " + entry.status
                        + " " + (int) entry.percent), "chat");
        final int[] id = {0};
        // addUpload's callback hands over the task id once the task is queued; the wait treats any
        // id above 0 as arrived.
        UploadManager.getInstance(RuntimeEnvironment.getApplication()).addUpload(fileTask("c.txt", 1), taskId -> id[0] = taskId);
        StandInServerRule.idleUntil(() -> id[0] > 0, 5000);

        // Before any progress is known for the id, acquireRemote returns null.
        assertNull(rows.acquireRemote(id[0], "row", "message"));   // not known yet: nothing to show
        // Waits for a main-thread update of "row" at status 0 and 100 percent.
        StandInServerRule.idleUntil(() -> seen.contains("true row 0 100"), 20000);
        assertEquals(100, (int) rows.acquireRemote(id[0], "row", "message").percent);
        assertEquals(0, uploadStatus());
    }
}
