/*
 * Keeps the current chat user's friend list in the local contact table and refreshes it from the
 * server. refresh and loadCached put a task on a background executor. The task reads cached rows
 * with queryFriends, and refresh also fetches over HTTP. Each task then posts results, errors and
 * a final cancel marker through a TaskExecutor. The tracked tasks list holds each task until that
 * marker removes it. Rows are scoped by an owner column holding the chat username, and a task
 * counts as cancelled once that username changes.
 */
package com.brivanix.kuaiya.remote.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.es.db.ImDatabaseHelper;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.HeaderJsonObjectRequest;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.Logger;
import com.brivanix.library.event.EventListener;
import com.brivanix.library.thread.ExecutorHolder;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.user.UserSession;
import com.brivanix.library.util.PinyinUtil;
import com.easemob.chat.EMChatManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendManager {

    /**
     * Target for every task delivery of this instance, chosen once in the constructor.
     */
    private final TaskExecutor executor;
    /**
     * Taken from a process-wide counter so each instance gets a distinct id; the third instance
     * created gets 3, which getTag turns into a request tag.
     */
    private int instanceId = instanceCounter.incrementAndGet();
    private final LinkedList<ManagedTask<?>> tasks = new LinkedList<ManagedTask<?>>();
    private static AtomicInteger instanceCounter = new AtomicInteger();

    /**
     * With a null listener, deliveries are posted to a Handler on the main looper; otherwise they
     * go through the listener's post method.
     */
    public FriendManager(EventListener listener) {
        if (listener == null) {
            executor = new TaskExecutor(new Handler(Looper.getMainLooper()));
        } else {
            executor = new TaskExecutor(listener);
        }
    }

    /**
     * Set as the tag of the Volley request in fetchFriendsSync, so all of this instance's requests
     * share one tag, such as FriendManager3.
     */
    private String getTag() {
        return FriendManager.class.getSimpleName() + instanceId;
    }

    /**
     * Returns at once. The listener may get onSuccess twice, first with cached rows and then with
     * the server list; a failed fetch gives onError with the cached rows instead of the second
     * onSuccess.
     */
    public void refresh(FriendListener listener) {
        RefreshTask task = new RefreshTask(listener);
        // A task stays tracked until its cancel dispatch calls deliverCancel. Callers and dispatches
        // touch this list from different threads, so it is locked.
        synchronized (tasks) {
            tasks.add(task);
        }
        ExecutorHolder.TaskExecutor.execute(task);
    }

    /**
     * Reads only the local table, so the listener gets a single onSuccess unless the chat user
     * changes first.
     */
    public void loadCached(FriendListener listener) {
        CachedLoadTask task = new CachedLoadTask(listener);
        synchronized (tasks) {
            tasks.add(task);
        }
        ExecutorHolder.TaskExecutor.execute(task);
    }

    /**
     * Deletes the given users' rows for the current chat user; a null or empty list, or no
     * signed-in chat user, does nothing.
     */
    public void removeContacts(List<String> users) {
        if (null == users || users.isEmpty()) {
            return;
        }
        String currentUser = EMChatManager.getInstance().username;
        if (null == currentUser) {
            return;
        }
        // args holds the owner first, then one id per placeholder: for users [a, b] it becomes
        // [me, a, b], and the clause becomes c_uid in (?,?) once the trailing comma is dropped.
        String[] args = new String[users.size() + 1];
        args[0] = currentUser;
        int argIndex = 1;
        StringBuilder builder = new StringBuilder();
        for (String u : users) {
            builder.append("?,");
            // String.valueOf turns a null entry into the text null, so the bind gets a value.
            args[argIndex++] = String.valueOf(u);
        }
        builder.deleteCharAt(builder.length() - 1);
        ImDatabaseHelper db = ImDatabaseHelper.getInstance();
        // Writes and queries on this table all hold the helper's shared lock.
        synchronized (db.lock) {
            SQLiteDatabase sdb = db.getWritableDatabase();
            if (sdb.isOpen()) {
                sdb.delete("contact", "owner = ? AND c_uid in (" + builder.toString() + ")", args);
            }
        }
    }

    /**
     * Upserts one contact's nickname, remark and remark flag for the current chat user. It tries
     * an update, and inserts with id and owner only when no row matched, so other columns of an
     * existing row stay as they are. Any database exception is swallowed.
     */
    public void saveContact(Contact c) {
        if (c == null) {
            return;
        }
        String currentUser = EMChatManager.getInstance().username;
        if (null == currentUser) {
            return;
        }
        // Runs before the database write, even if that write then fails or the database is closed.
        ProfileManager.updateCachedProfile(c.userId, c.remark);
        ImDatabaseHelper db = ImDatabaseHelper.getInstance();
        synchronized (db.lock) {
            SQLiteDatabase sdb = db.getWritableDatabase();
            if (sdb.isOpen()) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("c_nk", c.nickname);
                    cv.put("c_rm", c.remark);
                    cv.put("c_rmdf", c.remarkFlag);
                    if (sdb.update("contact", cv, "owner=? AND c_uid=?",
                            new String[]{currentUser, String.valueOf(c.userId)}) == 0) {
                        cv.put("c_uid", c.userId);
                        cv.put("owner", currentUser);
                        sdb.insert("contact", null, cv);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Called from run on the worker thread when a task is cancelled at start, and from
     * deliverCancel on the delivery thread.
     */
    private void removeTask(ManagedTask<?> task) {
        synchronized (tasks) {
            tasks.remove(task);
        }
    }

    /**
     * Reads the cached list once and delivers it; it never contacts the server.
     */
    private class CachedLoadTask extends ManagedTask<List<Contact>> {

        private String username;
        FriendList cache;
        FriendListener listener;

        CachedLoadTask(FriendListener listener) {
            this.listener = listener;
            // Captured at creation: rows are read for this user, and isCancelled compares it with
            // the live chat username.
            this.username = EMChatManager.getInstance().username;
        }

        @Override
        public boolean isCancelled() {
            // A sign-out or a switch of chat user cancels the task, so one user's rows are not
            // delivered after another has signed in.
            return super.isCancelled() || !TextUtils.equals(username, EMChatManager.getInstance().username);
        }

        @Override
        protected void deliverResult(List<Contact> data) {
            if (listener != null) {
                listener.onSuccess(data);
            }
        }

        /**
         * Gives the listener whatever local rows exist: the list read in run, or a fresh read of
         * the table on the delivering thread if run has not stored one.
         */
        @Override
        public void deliverError(int errorCode) {
            if (listener != null) {
                if (cache != null) {
                    listener.onError(cache.contacts);
                } else {
                    FriendList list = queryFriends(username);
                    listener.onError(list.contacts);
                }
            }
        }

        @Override
        public void run() {
            cache = null;
            if (isCancelled()) {
                // No dispatch has been posted yet, so no cancel marker will come to remove the
                // task; it removes itself here.
                removeTask(this);
                return;
            }

            cache = queryFriends(username);

            // Checked again after the read because the chat user may have changed during the
            // query.
            if (!isCancelled()) {
                executor.dispatch(this, Result.success(cache.contacts));
            }

            // Posted after any result. Dispatch turns it into deliverCancel, which removes the task from
            // the tracked list.
            executor.dispatchCancel(this);
        }

        @Override
        void deliverCancel() {
            FriendManager.this.removeTask(this);
        }
    }

    /**
     * Delivers the cached list first, then the server list or an error, then saves the server list
     * and posts the cancel marker.
     */
    private class RefreshTask extends ManagedTask<List<Contact>> {

        private FriendList cache;
        FriendListener listener;
        private String username;

        RefreshTask(FriendListener listener) {
            this.listener = listener;
            this.username = EMChatManager.getInstance().username;
        }

        @Override
        public boolean isCancelled() {
            return super.isCancelled() || !TextUtils.equals(username, EMChatManager.getInstance().username);
        }

        @Override
        protected void deliverResult(List<Contact> data) {
            if (listener != null) {
                listener.onSuccess(data);
            }
        }

        @Override
        public void deliverError(int errorCode) {
            if (listener != null) {
                if (cache != null) {
                    listener.onError(cache.contacts);
                } else {
                    FriendList list = queryFriends(username);
                    listener.onError(list.contacts);
                }
            }
        }

        @Override
        public void run() {
            cache = null;
            if (isCancelled()) {
                removeTask(this);
                return;
            }

            // Cached rows are delivered before the server request starts, so the listener can show
            // them while the request is waiting.
            cache = queryFriends(username);

            if (!isCancelled()) {
                executor.dispatch(this, Result.success(cache.contacts));
            }

            FriendList fetched = null;
            if (!isCancelled()) {
                // Blocks this worker thread for up to 30 seconds; a null result means the request
                // or its parsing failed.
                fetched = fetchFriendsSync(cache.version);

                if (!isCancelled()) {
                    if (fetched == null) {
                        // deliverError then hands the listener the cached rows read above.
                        executor.dispatchError(this, Result.ERROR_ALL_FAILED);
                    } else {
                        executor.dispatch(this, Result.success(fetched.contacts));
                    }
                }
            }

            // The list is saved only if the task is still not cancelled, so it is written under
            // the chat user it was fetched for.
            if (null != fetched && !isCancelled()) {
                // Replaces every stored row of the current chat user with the fetched list.
                FriendManager.saveFriends(fetched.contacts, fetched.version);
            }
            executor.dispatchCancel(this);
        }

        @Override
        void deliverCancel() {
            FriendManager.this.removeTask(this);
        }
    }

    /**
     * version comes from the row whose id is v; contacts never includes that row.
     */
    private static class FriendList {

        long version;
        LinkedList<Contact> contacts = new LinkedList<Contact>();
    }

    /**
     * One friend, as stored in the contact table or parsed from the server list; clone gives a
     * shallow copy through Object.clone.
     */
    public static class Contact implements Cloneable {

        public String userId;
        public String nickname;
        public String remark;
        public long profileVersion;
        public long recvTime;
        public String fullName;
        /**
         * Stored as c_rmdf; the fetch methods set it by comparing recv times with the chat
         * session's copy of the friend.
         */
        public int remarkFlag;
        public int userRole;
        public int relation;
        public int friendFlag;
        public UserProfile profile;
        public String pinyin;
        /**
         * 自定义首字母
         */
        private String customSortLetter;

        /**
         * A non-empty custom letter wins. Otherwise the first character of the display name is
         * converted with PinyinUtil, and the first letter of the first token's spelling is
         * upper-cased: a spelling starting zhang gives Z, and one starting outside a to z gives #.
         * An empty display name or no tokens gives an empty string.
         */
        public String getSortLetter() {
            String c;
            if (TextUtils.isEmpty(customSortLetter)) {
                if (!TextUtils.isEmpty(this.getDisplayName())) {
                    ArrayList<PinyinUtil.Token> tokens = PinyinUtil.getInstance().convert(this.getDisplayName().substring(0, 1));
                    if (tokens.size() > 0) {
                        c = tokens.get(0).spelling.substring(0, 1).toUpperCase();
                        char charv = c.toLowerCase().charAt(0);
                        if (charv < 'a' || charv > 'z') {
                            c = "#";
                        }
                    } else {
                        c = "";
                    }
                } else {
                    c = "";
                }
            } else {
                c = customSortLetter;
            }
            return c;
        }

        /**
         * Order: the remark, then the profile nickname if the profile is newer than profileVersion
         * (profile version 5 against a stored 3), then the stored nickname. An empty nickname at
         * either step falls back to userId.
         */
        public String getDisplayName() {
            if (!TextUtils.isEmpty(remark)) {
                return remark;
            }
            if (profile != null && profile.getVersion() > profileVersion) {
                return TextUtils.isEmpty(profile.getNickname()) ? userId : profile.getNickname();
            }
            return TextUtils.isEmpty(nickname) ? userId : nickname;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

    }

    /**
     * Reads all rows of the given owner joined with cached profiles; the LEFT JOIN keeps friends
     * with no profile row, whose p_pf is then null. Only the query holds the database lock; the
     * cursor is walked after it and always closed. A closed database gives an empty list with
     * version 0.
     */
    private FriendList queryFriends(String owner) {
        ImDatabaseHelper db = ImDatabaseHelper.getInstance();
        Cursor cursor = null;
        synchronized (db.lock) {
            SQLiteDatabase sdb = db.getWritableDatabase();
            if (sdb.isOpen()) {
                String sql = "SELECT contact.*,profiles.* " + "FROM contact LEFT JOIN profiles ON contact.c_uid=profiles.p_uid " + "WHERE contact.owner=?";
                // owner + "" turns a null owner into the text null, so the bind never gets null.
                cursor = sdb.rawQuery(sql, new String[]{owner + ""});
            }
        }
        FriendList result = new FriendList();
        if (cursor != null) {
            try {
                int index_userId = cursor.getColumnIndex("c_uid");
                int index_nickName = cursor.getColumnIndex("c_nk");
                int index_remark = cursor.getColumnIndex("c_rm");
                int index_profileRecvTime = cursor.getColumnIndex("c_rv");
                int index_fullName = cursor.getColumnIndex("c_rmd");
                int index_remarkFlag = cursor.getColumnIndex("c_rmdf");
                int index_role = cursor.getColumnIndex("c_ur");
                int index_relation = cursor.getColumnIndex("c_urc");
                int index_friendFlag = cursor.getColumnIndex("c_ufc");
                int index_profileVersion = cursor.getColumnIndex("c_pv");
                int index_profileJson = cursor.getColumnIndex("p_pf");
                while (cursor.moveToNext()) {
                    Contact contact = new Contact();
                    contact.userId = cursor.getString(index_userId);
                    // Read before the v check because the version row keeps the list version in
                    // c_pv.
                    contact.profileVersion = cursor.getLong(index_profileVersion);
                    contact.recvTime = cursor.getLong(index_profileRecvTime);
                    contact.fullName = cursor.getString(index_fullName);
                    contact.remarkFlag = cursor.getInt(index_remarkFlag);
                    contact.userRole = cursor.getInt(index_role);
                    contact.relation = cursor.getInt(index_relation);
                    contact.friendFlag = cursor.getInt(index_friendFlag);
                    // the row with user id "v" holds the list version
                    if ("v".equals(contact.userId)) {
                        result.version = contact.profileVersion;
                        continue;
                    }
                    contact.nickname = cursor.getString(index_nickName);
                    contact.remark = cursor.getString(index_remark);
                    String jsonString = cursor.getString(index_profileJson);
                    if (jsonString != null) {
                        try {
                            JSONObject profileJson = new JSONObject(jsonString);
                            // Malformed profile JSON leaves profile null; the contact is still
                            // added.
                            contact.profile = UserProfile.fromJson(profileJson);
                        } catch (JSONException e) {
                        }
                    }
                    result.contacts.add(contact);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Sends the friend list request through a Volley RequestFuture and maps each entry of the
     * fuids array to a Contact. Any failure returns null instead of a list: a timeout, an error
     * response, or a missing fuids array, where entries is null and length() throws.
     */
    private FriendList fetchFriendsSync(long ver) {
        FriendList result = new FriendList();
        LoginUser currentUser = UserSession.getInstance().loadCurrentUser();
        // Offset and limit are sent empty; uid is the logged-in user's id, or empty when no user
        // is loaded.
        String url = ApiUrls.format("/v8/users/friends?offset=%s&limit=%s&uid=%s&f=%s&t=%d", "", "", currentUser != null ? currentUser.userId : "", "1", 1);
        url = ApiUrls.buildUrl(url);
        RequestQueue queue = RequestQueues.get(AppContext.context);
        final RequestFuture<JSONObject> future = RequestFuture.newFuture();
        final HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(
                url, null, future, future);
        request.setTag(getTag());
        request.setShouldCache(false);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.context));
        queue.add(request);
        try {
            // A TimeoutException after 30 seconds lands in the catch below.
            JSONObject response = future.get(30, TimeUnit.SECONDS);
            final JSONArray entries = response.optJSONArray("fuids");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                Contact c = new Contact();
                c.userId = entry.optString("u");
                c.remark = entry.optString("m");
                c.profileVersion = entry.optLong("pver");
                c.recvTime = entry.optLong("recv");
                c.fullName = entry.optString("fname");
                c.userRole = entry.optInt("role");
                c.relation = entry.optInt("r");
                c.friendFlag = entry.optInt("f");
                // The chat session's copy of this friend, used only to choose the remark flag.
                Contact userInfo = ChatSessionManager.getInstance().getContacts().get(c.userId);
                if (userInfo == null) {
                    c.remarkFlag = 0;
                } else {
                    // The flag becomes 1 when the server's recv time is newer than the local one
                    // (local 100 against server 200); otherwise the local flag is kept. A friend
                    // the session does not know gets 0.
                    c.remarkFlag = userInfo.recvTime < c.recvTime ? 1 : userInfo.remarkFlag;
                }
                String name = "";
                // Only a string value counts: a number or JSON null leaves the name empty, and an
                // empty name falls back to the user id.
                if (entry.has("n")) {
                    Object value = entry.get("n");
                    if (value instanceof String) {
                        name = String.valueOf(value);
                    }
                }
                c.nickname = TextUtils.isEmpty(name) ? c.userId : name;
                result.contacts.add(c);
            }
            result.version = 0;
        } catch (Exception e) {
            Logger.logError("123", "ex " + e);
            result = null;
        }
        return result;
    }

    /**
     * Rewrites the current chat user's whole list in one transaction. It deletes all of the
     * owner's rows, inserts a row with id v that stores version in c_pv, then inserts one row per
     * contact. If any step throws, the transaction is never marked successful, so endTransaction
     * rolls back and the old rows stay. A null list or no chat user does nothing.
     */
    public static void saveFriends(List<Contact> contacts, long version) {
        if (contacts == null) {
            return;
        }
        String currentUser = EMChatManager.getInstance().username;
        if (null == currentUser) {
            return;
        }
        ImDatabaseHelper db = ImDatabaseHelper.getInstance();
        synchronized (db.lock) {
            SQLiteDatabase sdb = db.getWritableDatabase();
            if (sdb.isOpen()) {
                sdb.beginTransaction();
                try {
                    sdb.delete("contact", "owner=?", new String[]{currentUser});
                    // One ContentValues is reused: the owner put here carries over to every
                    // contact row, and each contact overwrites all the other columns it uses.
                    ContentValues cv = new ContentValues();
                    cv.put("c_uid", "v");
                    cv.put("c_pv", version);
                    cv.put("owner", currentUser);
                    sdb.insert("contact", null, cv);
                    for (Contact contact : contacts) {
                        // Called for every contact, even if the transaction is later rolled back.
                        ProfileManager.updateCachedProfile(contact.userId, contact.remark);
                        cv.put("c_uid", contact.userId);
                        cv.put("c_nk", contact.nickname);
                        cv.put("c_rm", contact.remark);
                        cv.put("c_pv", contact.profileVersion);
                        cv.put("c_rv", contact.recvTime);
                        cv.put("c_rmd", contact.fullName);
                        cv.put("c_rmdf", contact.remarkFlag);
                        cv.put("c_ur", contact.userRole);
                        cv.put("c_urc", contact.relation);
                        cv.put("c_ufc", contact.friendFlag);
                        sdb.insert("contact", null, cv);
                    }
                    sdb.setTransactionSuccessful();
                } catch (Exception e) {
                } finally {
                    try {
                        sdb.endTransaction();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Callback form of the server fetch for any user id; nothing is saved to the table. Unlike
     * fetchFriendsSync, it skips entries that are not objects, and it reports a missing fuids
     * array through onError with an empty list.
     */
    public static void fetchFriendsAsync(long ver, String userId, final FriendListener listener) {
        String url = ApiUrls.format("/v8/users/friends?offset=%s&limit=%s&uid=%s&f=%s&t=%d", "", "", userId, "1", 1);
        url = ApiUrls.buildUrl(url);
        RequestQueue queue = RequestQueues.get(AppContext.context);
        // Shared by both callbacks, and still empty whenever onError is called here.
        final List<Contact> contacts = new ArrayList<Contact>();
        HeaderJsonObjectRequest request = new HeaderJsonObjectRequest(url,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject object) {
                        JSONArray entries = object.optJSONArray("fuids");
                        if (entries == null) {
                            listener.onError(contacts);
                            return;
                        }
                        for (int i = 0; i < entries.length(); i++) {
                            JSONObject entry = entries.optJSONObject(i);
                            if (entry == null) {
                                continue;
                            }
                            Contact c = new Contact();
                            c.userId = entry.optString("u");
                            c.remark = entry.optString("m");
                            c.profileVersion = entry.optLong("pver");
                            c.recvTime = entry.optLong("recv");
                            c.fullName = entry.optString("fname");
                            c.userRole = entry.optInt("role");
                            c.relation = entry.optInt("r");
                            c.friendFlag = entry.optInt("f");
                            Contact userInfo = ChatSessionManager.getInstance().getContacts().get(c.userId);
                            if (userInfo == null) {
                                c.remarkFlag = 0;
                            } else {
                                c.remarkFlag = userInfo.recvTime < c.recvTime ? 1 : userInfo.remarkFlag;
                            }
                            String name = "";
                            if (entry.has("n")) {
                                Object value = entry.opt("n");
                                if (value instanceof String) {
                                    name = String.valueOf(value);
                                }
                            }
                            c.nickname = TextUtils.isEmpty(name) ? c.userId : name;
                            contacts.add(c);
                        }
                        listener.onSuccess(contacts);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Request failures arrive here and get the empty list.
                        listener.onError(contacts);
                    }
                });
        request.setShouldCache(false);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.context));
        queue.add(request);
    }

    /**
     * onError gets a fallback list: cached rows from the tasks, or an empty list from
     * fetchFriendsAsync.
     */
    public interface FriendListener {

        public void onSuccess(List<Contact> data);

        public void onError(List<Contact> data);
    }
}
