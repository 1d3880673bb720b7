/*
 * Static helpers that build Volley requests for the user, friend, feed, recommendation, danmaku
 * and duet endpoints, attach the headers from NetworkHelper.getRequestHeaders to every one, and
 * queue them on the queue from RequestQueues.get. Most methods return at once and hand the reply
 * to the caller's listeners; login instead blocks until the reply arrives. Friend changes are also
 * mirrored locally: after a success the in-memory contacts in ChatSessionManager and the
 * FriendManager store are updated, and on removal the matching chat conversations are deleted.
 * updateAvatar caches and publishes the avatar bitmap, and can upload it and PUT the new URL back
 * through updateProfile. The one piece of shared state used is sRequestTag, which lets a new
 * search cancel older ones.
 */
package com.brivanix.kuaiya.remote.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.image.ThumbnailTask;
import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.util.ThumbnailLoader;
import com.brivanix.kuaiya.response.WrappedResponseListener;
import com.brivanix.kuaiya.msg.Conversation;
import com.brivanix.kuaiya.es.ui.chat2.ConversationUtils;
import com.brivanix.kuaiya.remote.manager.FriendManager;
import com.brivanix.kuaiya.remote.upload.AvatarUploader;
import com.brivanix.library.thread.ExecutorHolder;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.Logger;
import com.brivanix.library.path.PathManager;
import com.brivanix.library.storage.StorageFiles;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.user.UserSession;
import com.brivanix.library.util.DeviceIdentifier;
import com.brivanix.library.util.DeviceUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so callers use the class without an instance.
 */
public class UserApi {
    private static final String TAG = UserApi.class.getSimpleName();
    private static int sSequence = 1;

    /**
     * Synchronous login: it builds the request body, queues it, then waits on a RequestFuture, so
     * it must run on a worker thread.
     */
    public static JSONObject login(Context context, int type, String code, String password, String verifyCode)
            throws InterruptedException, ExecutionException, TimeoutException {
        JSONObject inputRoot = new JSONObject();
        try {
            inputRoot.put("type", type);
            inputRoot.put("code", code);
            // Only type 4 carries a password and verify code; any other type sends just the code
            // plus the device fields below.
            if (type == 4) {
                // pwd login
                inputRoot.put("vrc", verifyCode);
                inputRoot.put("pwd", password);
            }
            inputRoot.put("imei", DeviceUtil.getImei(AppContext.getContext()));
            inputRoot.put("mac", DeviceUtil.getMac());
            inputRoot.put("dif", DeviceIdentifier.getDeviceInfo(true, context));
            inputRoot.put("loc", "");
        } catch (JSONException e) {
            // ignore
        }
        RequestQueue queue = RequestQueues.get(AppContext.context);
        // The future is passed as both the success and the error listener, so a Volley error comes
        // back from get() wrapped in an ExecutionException.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        String url = ApiUrls.buildUrl("/v8/users");
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(url, inputRoot, future, future);
        Map<String, String> headers = NetworkHelper.getRequestHeaders(context);
        request.setHeaders(headers);
        queue.add(request);
        // Blocks the calling thread for up to 30 seconds and throws TimeoutException if no reply
        // has arrived by then.
        return future.get(30, TimeUnit.SECONDS);
    }


    /**
     * Sends the profile as a raw string body in a PUT. The headers come from the application
     * context, while the queue comes from the given context.
     */
    public static void postProfile(Context context, JSONObject profile, Response.Listener<String> listener, Response.ErrorListener ec) {
        String url = ApiUrls.buildUrl("/v8/users/profile");
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.PUT, url, listener, ec);
        request.setBody(profile.toString());
        Map<String, String> headers = NetworkHelper.getRequestHeaders(AppContext.getContext());
        request.setHeaders(headers);
        RequestQueues.get(context).add(request);
    }

    /**
     * Fire-and-forget profile PUT. The response is ignored and failures are only logged, so
     * callers learn nothing about the outcome.
     */
    public static void updateProfile(Context context, JSONObject profile, String ck) throws Exception {
        String url = ApiUrls.buildUrl("/v8/users/profile");
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(Request.Method.PUT, url, profile,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logError(TAG, "update profile error" + error.toString());
            }

        });
        Map<String, String> headers = NetworkHelper.getRequestHeaders(context);
        // The session cookie travels as the X-CK header on top of the standard headers.
        // updateAvatar passes the logged-in user's cookie here.
        headers.put("X-CK", ck);
        request.setHeaders(headers);
        request.setTag("-----");
        RequestQueues.get(context).add(request);

    }

    /**
     * Reloads the friend list through FriendManager and replaces the whole contact map in
     * ChatSessionManager with the result. The call returns before the refresh completes.
     */
    private static void syncContacts() {
        FriendManager fm = new FriendManager(null);
        fm.refresh(new FriendManager.FriendListener() {
            @Override
            public void onSuccess(List<FriendManager.Contact> contacts) {
                // Keyed by userId, so if two contacts share an id the later one in the list wins.
                Map<String, FriendManager.Contact> ucs = new HashMap<String, FriendManager.Contact>();
                for (FriendManager.Contact contact : contacts) {
                    ucs.put(contact.userId, contact);
                }
                ChatSessionManager.getInstance().setContacts(ucs);
            }

            @Override
            public void onError(List<FriendManager.Contact> contacts) {
                // On failure the existing contacts in ChatSessionManager are left as they were.
                Logger.logError(TAG, "contactReadFail");
            }
        });
    }

    public static void getTopUsers(Response.Listener<JSONObject> listener, Response.ErrorListener ec) {
        String url = ApiUrls.buildUrl("/v8/users/top");
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(url, null, listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    /**
     * Convenience form that uses notice 2 and removeInvite false.
     */
    public static void addFriend(Context context, String uid, String msg,
                                 Response.Listener<String> listener, Response.ErrorListener ec) {
        addFriendWithNotice(context, uid, msg, 2, false, listener, ec);
    }

    public static void addFriendWithNotice(Context context, final String uid, String msg, int notice,
                                           boolean removeInvite, Response.Listener<String> listener, Response.ErrorListener ec) {
        // Builds a body such as {"+":[{"u":"123","m":"hi"}],"notic":2}. The "m" entry is left out
        // when msg is null or empty.
        JSONObject root = new JSONObject();
        try {
            JSONArray add = new JSONArray();
            JSONObject user = new JSONObject();
            user.put("u", uid);
            if (!TextUtils.isEmpty(msg)) {
                user.put("m", msg);
            }
            add.put(user);
            root.put("+", add);
            root.put("notic", notice);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiUrls.buildUrl("/v8/users/friends");
        // On a successful reply the friend is also recorded locally through addFriendLocal, so the
        // chat UI sees it without a full refresh.
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.PUT, url,
                new WrappedResponseListener<String>(listener) {

                    @Override
                    protected void handleResponse(String response) {
                        handleSuccess(response);
                    }

                    protected void handleSuccess(String response) {
                        addFriendLocal(uid);
                    }

                }, ec);
        request.setBody(root.toString());
        request.setHeaders(NetworkHelper.getRequestHeaders(context.getApplicationContext()));
        RequestQueues.get(context.getApplicationContext()).add(request);
    }

    /**
     * The new contact holds only its userId. It is persisted on the background executor, while the
     * in-memory ChatSessionManager copy is updated at once on the calling thread, so the UI can
     * show the friend before the disk write finishes.
     */
    private static void addFriendLocal(final String uid) {
        final FriendManager fm = new FriendManager(null);
        final FriendManager.Contact contact = new FriendManager.Contact();
        contact.userId = uid;

        // local save
        ExecutorHolder.TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                fm.saveContact(contact);
            }
        });
        ChatSessionManager.getInstance().updateContact(contact);
    }

    /**
     * uids is a comma-separated list that is sent unsplit as the "-" value, for example
     * {"-":"u1,u2"}. On success removeFriendLocal splits the same string to clean up locally.
     */
    public static void removeFriend(final MyApplication self, final String uids, Response.Listener<String> listener, Response.ErrorListener ec) {
        JSONObject root = new JSONObject();
        try {
            root.put("-", uids);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiUrls.buildUrl("/v8/users/friends");
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.PUT, url,
                new WrappedResponseListener<String>(listener) {

                    @Override
                    protected void handleResponse(String response) {
                        handleSuccess(response);
                    }

                    protected void handleSuccess(String response) {
                        removeFriendLocal(self, uids);
                    }

                }, ec);
        request.setBody(root.toString());
        request.setHeaders(NetworkHelper.getRequestHeaders(self.getApplicationContext()));
        RequestQueues.get(self.getApplicationContext()).add(request);
    }

    private static void removeFriendLocal(final MyApplication self, String uids) {
        // For "u1,u2" this gives [u1, u2]. split drops trailing empty entries, so "u1," becomes
        // just [u1].
        final List<String> ids = Arrays.asList(uids.split(","));
        ExecutorHolder.TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                new FriendManager(null).removeContacts(ids);
            }
        });
        // Removes the ids from the current contact map and stores it back, so the in-memory
        // removal happens right away, while the database removal runs on the executor.
        Map<String, FriendManager.Contact> ucs = ChatSessionManager.getInstance().getContacts();
        for (String id : ids) {
            ucs.remove(id);
        }
        ChatSessionManager.getInstance().setContacts(ucs);
        deleteConversations(ids);
    }

    /**
     * Deletes every Easemob conversation whose id equals one of the removed user ids.
     * Conversations with any other id are kept.
     */
    private static void deleteConversations(List<String> ids) {
        List<Conversation> conversations = ConversationUtils.getAllConversations();
        for (Conversation conversation : conversations) {
            if (ids.contains(conversation.conversationId())) {
                EMChatManager.getInstance().deleteConversation(conversation.conversationId());
            }
        }
    }

    /**
     * uid and resId are put into the query string as the GET path, with no encoding applied in
     * this method.
     */
    public static void getShareUrl(Context context, String uid, String resId, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener ec) {
        String path = ApiUrls.format("/v8/share/url?uid=%s&resId=%s",
                uid, resId);
        String url = ApiUrls.buildUrl(path);
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(url, null, listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(context).add(request);
    }

    /**
     * Refreshes the current user's avatar on the background executor. It does nothing if there is
     * no profile or its avatar URL is empty. When merge is true, it also uploads the cached image
     * and saves the returned URL to the server.
     */
    public static void updateAvatar(final boolean merge) {
        final UserProfile up = UserSession.getInstance().getProfile();
        if (up != null && !TextUtils.isEmpty(up.getAvatar())) {
            ExecutorHolder.TaskExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    InputStream stream = null;
                    String avatar = up.getAvatar();
                    // local
                    String thumbDir = PathManager.getInstance().getCacheDir()
                            + File.separator + "thumb";
                    StorageFiles.fromPath(thumbDir).mkdirs();
                    // The cache file name comes from the avatar URL, so each distinct URL maps to
                    // its own file under the thumb directory.
                    String localCache = PathManager.buildHashedPath(avatar, thumbDir);
                    Bitmap bitmap = null;
                    try {
                        // 如果本地有缓存则从本地读取
                        bitmap = StorageFiles.fromPath(localCache).exists()
                                ? ThumbnailLoader.getInstance().getThumbnail(localCache) : null;
                    } catch (Exception e) {
                    } catch (OutOfMemoryError oom) {
                    }
                    // Reached on a cache miss, or when reading the cache threw an exception or ran
                    // out of memory, since both are swallowed above and leave bitmap null.
                    if (bitmap == null) {
                        try {
                            stream = new URL(avatar).openStream();
                            bitmap = BitmapFactory
                                    .decodeStream(stream);
                            // The image is written to the cache only if it decoded. A bad or empty
                            // download leaves no cache file, so the merge step below will not
                            // upload it.
                            if (bitmap != null) {
                                ThumbnailTask.saveBitmap(localCache, bitmap);
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                } catch (IOException e2) {
                                }
                            }
                        }
                    }

                    if (bitmap != null) {
                        try {
                            UserSession.getInstance().saveAvatar(bitmap);
                            // The resource-name avatar is cleared, so the saved bitmap becomes the
                            // avatar in use.
                            UserSession.getInstance().saveAvatarResName(null);
                            // The broadcast tells listeners that the avatar changed, and carries
                            // this app's package name so receivers can tell which app sent it.
                            Intent intent = new Intent(
                                    "com.brivanix.groupshare.action.profile.change");
                            intent.putExtra("changeAvator", true);
                            intent.putExtra("pkg", AppContext.getContext()
                                    .getPackageName());
                            AppContext.getContext().sendBroadcast(intent);
                        } catch (Exception e) {

                        } catch (OutOfMemoryError o) {

                        }
                    }

                    if (merge) {
                        // This depends only on the cache file existing, so an older cached file is
                        // still uploaded even if this run produced no bitmap.
                        if (StorageFiles.fromPath(localCache).exists()) {
                            Logger.logDebug("merge avator", localCache);
                            AvatarUploader.uploadAvatar(AppContext.getContext(),
                                    localCache, new AvatarUploader.UploadCallback() {
                                        @Override
                                        public void onSuccess(final String url) {
                                            try {
                                                Logger.logDebug("merge avator", url);
                                                UserSession userSession = UserSession.getInstance();
                                                UserProfile userProfile = userSession.getProfile();
                                                LoginUser loginUser = userSession.loadCurrentUser();
                                                // The server is updated only when both a profile and
                                                // a logged-in user exist, because the cookie is
                                                // needed for the X-CK header. The new URL is saved
                                                // locally first and then PUT through updateProfile.
                                                if (userProfile != null && loginUser != null) {
                                                    userProfile.setAvatar(url);
                                                    userSession.saveProfile(userProfile);
                                                    updateProfile(AppContext.getContext(), userProfile.toServerJson(), loginUser.cookie);
                                                }
                                            } catch (Exception ex) {
                                            }
                                        }

                                        @Override
                                        public void onFailure(String error) {
                                        }

                                    });
                        }
                    }

                }
            });
        }
    }

    /**
     * Broadcasts both a name change and an avatar change. The user name is empty when no profile
     * is loaded.
     */
    public static void broadcastProfileChange() {
        String userName = "";
        UserProfile up = UserSession.getInstance().getProfile();
        if (up != null)
            userName = up.getNickname();

        Intent intent = new Intent("com.brivanix.groupshare.action.profile.change");
        intent.putExtra("changeUserName", true);
        intent.putExtra("userName", userName);
        intent.putExtra("changeAvator", true);
        intent.putExtra("pkg", AppContext.getContext().getPackageName());
        AppContext.getContext().sendBroadcast(intent);
    }

    /**
     * Inserts a local, unsent welcome text into the conversation of an upgraded user, then
     * announces it as a new message. All of this runs on the background executor.
     */
    public static void sendWelcomeMessage(final EMMessage msg, final Context c) {
        ExecutorHolder.TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String myId = msg.getStringAttribute("uid");
                    // The nick attribute fills the placeholder in the upgrade_user_message string.
                    final String name = msg.getStringAttribute("nick");
                    final String from = msg.getFrom();

                    // 插入消息
                    syncContacts();

                    EMMessage newMessage = EMMessage
                            .createReceiveMessage(EMMessage.Type.TXT);
                    // 设置消息body
                    String message = c.getResources().getString(R.string.upgrade_user_message);
                    String str = String.format(message, name);
                    TextMessageBody txtBody = new TextMessageBody(str);
                    newMessage.addBody(txtBody);

                    // From and to are copied from the source message, so the welcome appears in
                    // the same conversation, as if received from the original sender.
                    newMessage.setFrom(from);
                    newMessage.setTo(msg.getTo());
                    // The current time in milliseconds serves as the message id, and that id is
                    // put into the broadcast below.
                    newMessage.setMsgId(String.valueOf(System.currentTimeMillis()));

                    // The message is only stored locally, not sent to the server.
                    EMChatManager.getInstance().saveMessage(newMessage);

                    Intent intent = new Intent(EMChatManager.getInstance().getNewMessageBroadcastAction());
                    intent.putExtra("from", newMessage.getFrom());
                    intent.putExtra("msgid", newMessage.getMsgId());
                    intent.putExtra("pkg", c.getPackageName());
                    // setPackage limits delivery of the broadcast to this app's own receivers.
                    intent.setPackage(c.getPackageName());
                    c.sendBroadcast(intent);
                } catch (Exception ex) {
                    // Any failure, such as a missing attribute, is logged and nothing is inserted
                    // or broadcast.
                    Logger.logError("updateParticipant", ex.getMessage());

                }
            }
        });


    }

    /**
     * The shared tag is set only by searchUsers, so cancelling it affects search requests and
     * nothing else.
     */
    private static Object sRequestTag = new Object();

    // cancels pending user searches
    public static void cancelRequests() {
        RequestQueue queue = RequestQueues.get(AppContext.context);
        queue.cancelAll(sRequestTag);
    }

    /**
     * key must not be null, because URLEncoder.encode throws NullPointerException on null and only
     * the encoding exception is caught.
     */
    public static void searchUsers(String key, int pageIndex, int pageSize, final Response.Listener<JSONObject> listener,
                                   final Response.ErrorListener ec) {
        String encodeValue = null;
        try {
            encodeValue = URLEncoder.encode(key, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // For key "a b", page 1 and size 20, the query becomes ?key=a+b&pageNum=1&pageSize=20,
        // since URLEncoder turns spaces into plus signs.
        String urlKey = String.format(ApiUrls.buildUrl("/v8/users/search")
                + "?key=%1$s&pageNum=%2$d&pageSize=%3$d", encodeValue, pageIndex, pageSize);

        RequestQueue queue = RequestQueues.get(AppContext.context);
        // Any earlier search still in flight is cancelled first, and Volley does not deliver
        // responses for cancelled requests, so only the newest search reaches its listener.
        queue.cancelAll(sRequestTag);
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(Request.Method.GET, urlKey,
                null, listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.context));
        request.setTag(sRequestTag);
        queue.add(request);
    }

    /**
     * POSTs a body of the form {"files": [...]} with the caller's array.
     */
    public static void getRecommends(JSONArray files, final Response.Listener<JSONObject> listener,
                                     final Response.ErrorListener ec) {
        JSONObject root = new JSONObject();
        try {
            root.put("files", files);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiUrls.buildUrl("/v8/users/recommends");
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(Request.Method.POST, url,
                root, listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    /**
     * uids is appended to the URL as given, for example "u1,u2" gives ...?uids=u1,u2.
     */
    public static void getFriendStatus(String uids, final Response.Listener<String> listener,
                                       final Response.ErrorListener ec) {
        String urlKey = ApiUrls.buildUrl("/v8/users/friends/r?uids=");
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.GET, urlKey + uids,
                listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    public static void getRecommendUsers(String fileId, final Response.Listener<JSONObject> listener,
                                         final Response.ErrorListener ec) {
        String urlKey = ApiUrls.buildUrl(ApiUrls.format("/v8/users/recommend/%s", fileId));
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(Request.Method.GET, urlKey,
                null, listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    public static void getDanmaku(String namaku, final Response.Listener<String> listener,
                                  final Response.ErrorListener ec) {
        String urlKey = ApiUrls.buildUrl(ApiUrls.format("/v8/danmaku/%s", namaku));
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.GET, urlKey,
                listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    public static void postDanmaku(String namaku, JSONObject body, final Response.Listener<JSONObject> listener,
                                   final Response.ErrorListener ec) {
        String urlKey = ApiUrls.buildUrl(ApiUrls.format("/v8/danmaku/%s", namaku));
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(Request.Method.POST, urlKey,
                body, listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    /**
     * The path puts the uid first and the danmaku id second, the reverse of the parameter order.
     */
    public static void supportDanmaku(String danamaku, String uid, final Response.Listener<String> listener,
                                      final Response.ErrorListener ec) {
        String urlKey = ApiUrls.buildUrl(ApiUrls.format("/v8/danmaku/support/%s/%s", uid, danamaku));
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.PUT, urlKey,
                listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    /**
     * Empty-bodied PUT that marks the comment resource as watched-up. The reply goes to the caller
     * as a string.
     */
    public static void watchUp(String comment, final Response.Listener<String> listener,
                               final Response.ErrorListener ec) {
        String urlKey = ApiUrls.buildUrl(ApiUrls.format("/v8/comment/res/%s/watch/up", comment));
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.PUT, urlKey,
                listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    /**
     * All five filters go into the query. For example, type "v", offset 0, limit 20, album 7 and
     * category 2 give ?type=v&offset=0&limit=20&album=7&cate=2.
     */
    public static void getAlbumRecommends(String type, int offset, int limit, long albumId,
                                          int category, final Response.Listener<JSONObject> listener,
                                          final Response.ErrorListener ec) {
        String urlKey = ApiUrls.buildUrl(ApiUrls.format("/v8/users/recommends?type=%s&offset=%d&limit=%d&album=%d&cate=%d", type, offset, limit, albumId, category));
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(urlKey, null, listener, ec
        );
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    /**
     * The page size is fixed at 10. p and p2 are passed through unchanged as paging values.
     */
    public static void getFeeds(int p, int p2, final Response.Listener<JSONObject> listener,
                                final Response.ErrorListener ec) {
        String urlKey = ApiUrls.buildUrl(ApiUrls.format("/v8/users/feeds?p=%d&p2=%d&limit=%d", p, p2, 10));
        Logger.logDebug("FeedRequestHelper", "request url is " + urlKey);
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(urlKey, null, listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    /**
     * Same paging as getFeeds with a fixed limit of 10, against the oversea feed path.
     */
    public static void getOverseaFeeds(int p, int p2, final Response.Listener<JSONObject> listener,
                                       final Response.ErrorListener ec) {
        String urlKey = ApiUrls.buildUrl(ApiUrls.format("/v8/users/feeds/oversea?p=%d&p2=%d&limit=%d", p, p2, 10));
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(urlKey, null, listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }


    /**
     * No path arguments are given, so the path is fixed.
     */
    public static void getAlbums(final Response.Listener<JSONObject> listener,
                                 final Response.ErrorListener ec) {
        String urlKey = ApiUrls.buildUrl(ApiUrls.format("/v8/albums"));
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(urlKey, null, listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    /**
     * The page size is fixed at 20, and the reply is parsed as a JSON array rather than an object.
     */
    public static void getPlayTop(int offset, final Response.Listener<JSONArray> listener, final Response.ErrorListener ec) {
        String urlKey = ApiUrls.buildUrl(ApiUrls.format("/v8/users/play/top?offset=%d&limit=%d", offset, 20));
        HeaderJsonArrayRequest request = new HeaderJsonArrayRequest(urlKey, listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }


    /**
     * Pages of 10, with the caller supplying both the offset and the cursor.
     */
    public static void getActivities(int offset, int cursor, final Response.Listener<String> listener,
                                     final Response.ErrorListener ec) {
        String urlKey = ApiUrls.buildUrl(ApiUrls.format("/v8/activity?offset=%d&limit=10&cursor=%d", offset, cursor));
        HeaderStringRequest request = new HeaderStringRequest(urlKey, listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    /**
     * filterKey becomes a path segment, while offset, limit and type go into the query.
     */
    public static void getRecommendsByType(String filterKey, int offset, int limit, int type, final Response.Listener<String> listener,
                                           final Response.ErrorListener ec) {
        String urlKey = ApiUrls.buildUrl(ApiUrls.format("/v8/users/recommends/%s?offset=%d&limit=%d&type=%d", filterKey, offset, limit, type));
        HeaderStringRequest request = new HeaderStringRequest(urlKey, listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    /**
     * Fire-and-forget report on the v3 path: success is ignored and errors are only logged at info
     * level.
     */
    public static void accRecommend(String rUid, String rPath, String type) {
        try {
            // Only rPath is URL-encoded. If encoding throws, the raw value is used, and rUid and
            // type are never encoded.
            rPath = URLEncoder.encode(rPath, "UTF-8");
        } catch (Exception e) {

        }
        String url = ApiUrls.buildUrl(ApiUrls.format("/v3/users/recommend/acc?rUid=%s&rPath=%s&type=%s", rUid, rPath, type));
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String arg0) {


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logInfo("gq", error.toString());
            }

        });
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    /**
     * word must not be null, because only UnsupportedEncodingException is caught around the
     * encoding. The reply is parsed as a JSON array.
     */
    public static void getActingMaterials(int category, String word, int offset, int limit
            , final Response.Listener<JSONArray> listener, final Response.ErrorListener ec) {
        try {
            word = URLEncoder.encode(word, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String urlKey = ApiUrls.buildUrl(ApiUrls.format("/v8/duet/material?category=%d&word=%s&offset=%d&limit=%d", category, word, offset, limit));
        Logger.logDebug("getActingMaterialList", "request url is " + urlKey);
        HeaderJsonArrayRequest request = new HeaderJsonArrayRequest(urlKey, listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    /**
     * Takes no parameters and returns the category list as a JSON array.
     */
    public static void getActingCategories(final Response.Listener<JSONArray> listener, final Response.ErrorListener ec) {
        String urlKey = ApiUrls.buildUrl("/v8/duet/category");
        Logger.logDebug("getActingMaterialCategoryList", "request url is " + urlKey);
        HeaderJsonArrayRequest request = new HeaderJsonArrayRequest(urlKey, listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }


    /**
     * Unlike the material list, this reply is parsed as a JSON object.
     */
    public static void getHotActingMaterials(int offset, int limit, final Response.Listener<JSONObject> listener, final Response.ErrorListener ec) {
        String urlKey = ApiUrls.buildUrl(ApiUrls.format("/v8/duet/hot/material?offset=%d&limit=%d", offset, limit));
        Logger.logDebug("getActingMaterialHotList", "request url is " + urlKey);
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(urlKey, null, listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

    /**
     * resId becomes the path segment after spt, and category is sent as the type query parameter.
     */
    public static void getPraiseWorks(String resId, int offset, int limit, int category, final Response.Listener<String> listener, final Response.ErrorListener ec) {
        String urlKey = ApiUrls.buildUrl(ApiUrls.format("/v8/users/recommends/spt/%s?offset=%d&limit=%d&type=%d", resId, offset, limit, category));
        Logger.logDebug("getPraiseWorkList", "request url is " + urlKey);
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.GET, urlKey, listener, ec);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.getContext()));
        RequestQueues.get(AppContext.getContext()).add(request);
    }

}
