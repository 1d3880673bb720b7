/*
 * Supplies user profiles through three layers: a process-wide LRU map, the local profiles table,
 * and a blocking Volley request to the profile URL. fetchProfile returns whatever the map holds at
 * once and queues a ProfileTask on the shared executor. The task reads the database row and the
 * contact remark, delivers any profile whose version differs from the one the caller already had,
 * and asks the server when the row is missing or expired, or when a refresh is forced. Results
 * reach the listener through the TaskExecutor's handler, and newer server data is written back to
 * both the map and the database. Each instance tags its requests with its own prefix, so cancelAll
 * and cancel stop only that instance's work.
 */
package com.brivanix.kuaiya.remote.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.brivanix.kuaiya.es.db.ImDatabaseHelper;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.thread.ExecutorHolder;
import com.easemob.chat.EMChatManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 获取用户资料，先读缓存和本地数据库，过期时再向服务器请求
 */
public class ProfileManager {
    /**
     * Source of instanceId. Each new manager takes the next value, so the first instance gets 1
     * and its request tags differ from those of every later instance.
     */
    private static AtomicInteger idCounter = new AtomicInteger();
    /**
     * Shared by all instances and guarded by synchronizing on the map itself, reads included,
     * because an access-ordered LinkedHashMap reorders its entries on get.
     */
    private static final ProfileCacheMap cache = new ProfileCacheMap();
    private static String lastUserId = null;
    /**
     * Next task id handed out by fetchProfile and getCachedOrFetch, starting at 100 and rising by
     * one per call. It is also appended to the request tag, so cancel(id) can find both the task
     * and its network request.
     */
    private int requestSeq = 100;
    private int instanceId = idCounter.incrementAndGet();
    /**
     * Posts results, errors and completion of each ProfileTask onto the handler given to the
     * constructor, or onto the main looper when that handler is null.
     */
    private final TaskExecutor delivery;
    /**
     * Tasks started but not yet finished. It is guarded by its own monitor because tasks remove
     * themselves from other threads.
     */
    private final LinkedList<ProfileTask> pendingTasks = new LinkedList<>();

    public interface ProfileCallback {

        void onProfileLoaded(UserProfile profile, String userId);

        void onProfileError(String userId);
    }

    /**
     * version holds the task id of the fetch, not a profile version; pass it to cancel to stop
     * that fetch.
     */
    public static class ProfileResult {
        public UserProfile profile;
        public int version;
    }

    public ProfileManager(Handler handler) {
        // A null handler means callbacks arrive on the main thread.
        if (handler == null) {
            delivery = new TaskExecutor(new Handler(Looper.getMainLooper()));
        } else {
            delivery = new TaskExecutor(handler);
        }
    }

    /**
     * 修改缓存资料的备注名
     * 
     * @param toId
     * @param alias
     */
    public static void updateCachedProfile(String toId, String alias) {
        // Edits the cached object in place, so any holder of the same instance sees the new alias.
        // Nothing happens when the user is not cached, and the database row is not changed.
        UserProfile info = getCachedProfile(toId);
        if (info != null) {
            info.setAlias(alias);
        }
    }

    public void cancelAll() {
        // Matches every request whose String tag starts with this instance's prefix, which covers
        // all of its task ids at once.
        RequestQueues.get(AppContext.context).cancelAll(new RequestQueue.RequestFilter() {

            @Override
            public boolean apply(Request<?> request) {
                Object tag = request.getTag();
                return tag != null && tag instanceof String && ((String) tag).startsWith(getRequestTagPrefix());
            }
        });
        synchronized (pendingTasks) {
            for (ProfileTask task : pendingTasks) {
                // The flag lets a running task stop at its next isCancelled check; when the task
                // later removes itself, it finds nothing left to remove.
                task.cancelled = true;
            }
            pendingTasks.clear();
        }
    }

    public void release() {
        cancelAll();
    }

    public void cancel(int taskId) {
        // Exact-tag cancel: only the network request of this one task is dropped.
        RequestQueues.get(AppContext.context).cancelAll(getRequestTagPrefix() + taskId);
        synchronized (pendingTasks) {
            for (Iterator<ProfileTask> it = pendingTasks.iterator(); it.hasNext(); ) {
                ProfileTask task = it.next();
                if (task.taskId == taskId) {
                    task.cancelled = true;
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns immediately. The result's profile is the cached one or null, and a newer profile
     * arrives later through the callback. Example: a cached version 4 gives the task cachedVersion
     * 4, so a database or server profile still at version 4 is not delivered again, while version
     * 5 is.
     */
    public ProfileResult fetchProfile(String userId, ProfileCallback listener, boolean forceRefresh) {
        if (userId == null) {
            throw new NullPointerException("Can't get profile with user id = null");
        }
        ProfileResult result = new ProfileResult();
        result.profile = getCachedProfile(userId);
        result.version = requestSeq++;
        // Without a cached profile the task compares against -1, so any loaded profile counts as
        // new and is delivered.
        ProfileTask task = new ProfileTask(userId, result.profile == null ? -1L : result.profile.getVersion(), result.version,
                listener);
        task.forceRefresh = forceRefresh;
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
        ExecutorHolder.taskExecutor.execute(task);
        return result;
    }

    public ProfileResult fetchProfile(String toId, ProfileCallback listener) {
        return fetchProfile(toId, listener, false);
    }

    /**
     * Returns the cached profile without starting any task. On a miss it returns null and starts a
     * cacheOnly task, which stops after the database when a row exists and otherwise goes on to
     * the server request.
     */
    public UserProfile getCachedOrFetch(String userId, ProfileCallback listener) {
        UserProfile profile = getCachedProfile(userId);
        if (profile == null) {
            ProfileTask task = new ProfileTask(userId, -1, requestSeq++, listener);
            task.forceRefresh = false;
            task.cacheOnly = true;
            synchronized (pendingTasks) {
                pendingTasks.add(task);
            }
            ExecutorHolder.taskExecutor.execute(task);
        }
        return profile;
    }

    private void removeTask(ProfileTask task) {
        synchronized (pendingTasks) {
            pendingTasks.remove(task);
        }
    }

    private static UserProfile getCachedProfile(String userId) {
        CacheEntry entry;
        // get must hold the lock because access order makes it a structural change to the map.
        synchronized (cache) {
            entry = cache.get(userId);
        }
        return entry != null ? entry.profile : null;
    }

    private static void putCachedProfile(CacheEntry entry, String userId) {
        synchronized (cache) {
            cache.put(userId, entry);
        }
    }

    private class ProfileTask extends ManagedTask<UserProfile> {
        String userId;
        long cachedVersion;
        int taskId;
        ProfileCallback callback;
        boolean cacheOnly;
        boolean forceRefresh;

        ProfileTask(String toId, long cachedVersion, int taskId, ProfileCallback callback) {
            this.userId = toId;
            this.cachedVersion = cachedVersion;
            this.taskId = taskId;
            this.callback = callback;
        }

        @Override
        protected void deliverResult(UserProfile result) {
            if (callback != null) {
                callback.onProfileLoaded(result, userId);
            }
        }

        @Override
        void deliverCancel() {
            // Completion is reported through dispatchCancel, so this is where a finished task
            // leaves pendingTasks.
            removeTask(this);
        }

        @Override
        public void deliverError(int errCode) {
            if (callback != null) {
                callback.onProfileError(userId);
            }
        }

        @Override
        public void run() {
            // A task cancelled before it ran only unregisters itself and touches neither the
            // database nor the network.
            if (isCancelled()) {
                removeTask(this);
                return;
            }
            FriendManager.Contact contact = loadContactFromDb(userId);
            CacheEntry entry = loadProfileFromDb(userId);
            // Delivers the stored profile first, so the caller can show it while a server request
            // may still follow.
            if (!isCancelled() && entry != null && entry.profile.getVersion() != cachedVersion) {
                if (contact != null) {
                    entry.profile.setAlias(contact.remark);
                }
                delivery.dispatch(this, Result.success(entry.profile));
                // Database data is cached only when its version differs from the caller's.
                putCachedProfile(entry, userId);
            }
            // cacheOnly stops here whenever the database had a row, even an expired one.
            if (entry != null && cacheOnly) {
                delivery.dispatchCancel(this);
                return;
            }
            // The server is asked when a refresh is forced, when no row exists, or when the stored
            // expiry is now or earlier. The stored version, or 0 without a row, goes into the URL.
            if (!isCancelled() && (forceRefresh || entry == null || entry.expiresAt <= System.currentTimeMillis())) {
                CacheEntry newEntry = requestProfileFromServer(userId, taskId, entry != null ? entry.profile.getVersion() : 0L);
                if (!isCancelled()) {
                    // A null entry means the request failed or timed out, reported as ERROR_ALL_FAILED. An
                    // entry without a profile only extends the stored expiry.
                    if (newEntry == null) {
                        delivery.dispatchError(this, Result.ERROR_ALL_FAILED);
                    } else if (newEntry.profile != null) {
                        if (contact != null) {
                            newEntry.profile.setAlias(contact.remark);
                        }
                        if (newEntry.profile.getVersion() != cachedVersion) {
                            delivery.dispatch(this, Result.success(newEntry.profile));
                        }
                    }
                }
                // Persistence runs even when the task was cancelled during the request, so a
                // completed download is still stored.
                if (newEntry != null) {
                    if (newEntry.profile == null) {
                        // Only the database row's p_tm is extended; the in-memory entry keeps its
                        // old expiry.
                        updateProfileTime(userId, newEntry.expiresAt);
                    } else if (newEntry.profile.getVersion() != cachedVersion) {
                        putCachedProfile(newEntry, userId);
                        saveProfileToDb(newEntry, userId);
                    }
                }
            }
            // Every path past the first check ends in dispatchCancel, which removes the task on
            // the handler thread.
            delivery.dispatchCancel(this);
        }
    }

    private static class ProfileCacheMap extends LinkedHashMap<String, CacheEntry> {
        public ProfileCacheMap() {
            // The third argument selects access order, so each get or put moves the key to the
            // tail and the head is always the least recently used.
            super(16, 0.75f, true);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
            // Evicts the least recently used entry once a put brings the size to 201, capping the
            // map at 200 users.
            return size() > 200;
        }

    }

    private static class CacheEntry {
        UserProfile profile;
        /**
         * Epoch milliseconds after which the profile is fetched from the server again.
         */
        long expiresAt;
    }

    /**
     * Reads the first profiles row for the user, where p_pf holds the profile JSON and p_tm the
     * expiry. A closed database, a missing row or a parse failure yields null, and the cursor is
     * closed in every case.
     */
    private static CacheEntry loadProfileFromDb(String userId) {
        Cursor profiles = null;
        ImDatabaseHelper database = ImDatabaseHelper.getInstance();
        synchronized (database.lock) {
            SQLiteDatabase mDatabase = database.getReadableDatabase();
            if (mDatabase.isOpen()) {
                // Only the query runs under the helper's lock; the cursor is read after the lock
                // is released.
                profiles = mDatabase.rawQuery("SELECT * FROM profiles WHERE p_uid=?", new String[] { userId });
            }
        }
        if (profiles != null) {
            try {
                int profileIndex = profiles.getColumnIndex("p_pf");
                int expireIndex = profiles.getColumnIndex("p_tm");
                if (profiles.moveToNext()) {
                    CacheEntry entry = new CacheEntry();
                    entry.profile = UserProfile.fromJson(new JSONObject(profiles.getString(profileIndex)));
                    entry.expiresAt = profiles.getLong(expireIndex);
                    return entry;
                }
            } catch (Exception e) {
            } finally {
                profiles.close();
            }
        }
        return null;
    }

    /**
     * Looks up the current chat user's contact row for this user and returns its remark, which
     * overrides the profile alias. Returns null when there is no such row or the database is
     * closed.
     */
    private FriendManager.Contact loadContactFromDb(String userId) {
        FriendManager.Contact contactObj = null;
        Cursor contact = null;
        ImDatabaseHelper database = ImDatabaseHelper.getInstance();
        synchronized (database.lock) {
            SQLiteDatabase mDatabase = database.getReadableDatabase();
            if (mDatabase.isOpen()) {
                contact = mDatabase.rawQuery("SELECT * FROM contact WHERE owner=? AND c_uid=?",
                        new String[] { "" + EMChatManager.getInstance().username, userId });
            }

        }
        if (contact != null) {

            int aliasIndex = contact.getColumnIndex("c_rm");
            if (contact.moveToNext()) {
                contactObj = new FriendManager.Contact();
                contactObj.remark = contact.getString(aliasIndex);
            }
            contact.close();
        }
        return contactObj;
    }

    private String getRequestTagPrefix() {
        // Example: instance 2 running task 105 tags its request FriendManager2-105.
        return FriendManager.class.getSimpleName() + instanceId + "-";
    }

    /**
     * Runs on the task's thread and blocks it for up to 30 seconds while waiting for the response.
     * Any exception, the timeout included, gives null. Otherwise the entry expires ten minutes
     * later (now + 600000 ms) and carries the response's profile, or no profile.
     */
    private CacheEntry requestProfileFromServer(String userId, int taskId, long verison) {
        String url = ApiUrls.getProfileUrl(userId, verison + "");
        RequestQueue queue = RequestQueues.get(AppContext.context);
        RequestFuture<ProfileRequest.ProfileResponse> future = RequestFuture.newFuture();
        ProfileRequest request = new ProfileRequest(url, future, future);
        request.setHeaders(NetworkHelper.getRequestHeaders(AppContext.context));
        request.setTag(getRequestTagPrefix() + taskId);
        queue.add(request);
        CacheEntry entry = null;
        try {
            entry = new CacheEntry();
            ProfileRequest.ProfileResponse rawResult = future.get(30, TimeUnit.SECONDS);
            if (rawResult != null && rawResult.profile != null) {
                entry.profile = rawResult.profile;
            }
            entry.expiresAt = System.currentTimeMillis() + 10 * 60 * 1000;
        } catch (Exception e) {
            entry = null;
        }
        return entry;
    }

    /**
     * Upserts the profiles row: it updates by p_uid, then inserts with p_uid added when no row
     * changed. It also copies the nickname and version onto every contact row for this user.
     * Exceptions are swallowed, so a failed write leaves the older data in place.
     */
    private static void saveProfileToDb(CacheEntry entry, String userId) {
        if (entry == null || entry.profile == null) {
            return;
        }

        ImDatabaseHelper mdh = ImDatabaseHelper.getInstance();
        synchronized (mdh.lock) {
            SQLiteDatabase mDatabase = mdh.getWritableDatabase();
            if (!mDatabase.isOpen()) {
                return;
            }
            try {
                ContentValues cv = new ContentValues();
                JSONObject json = entry.profile.toFullJson();
                json.put("pver", entry.profile.getVersion());
                cv.put("p_pf", json.toString());
                cv.put("p_pv", entry.profile.getVersion());
                cv.put("p_tm", entry.expiresAt);
                int changes = mDatabase.update("profiles", cv, "p_uid=?", new String[] { userId });
                if (changes == 0) {
                    cv.put("p_uid", userId);
                    mDatabase.insert("profiles", null, cv);
                }

                cv.clear();
                cv.put("c_nk", entry.profile.getNickname());
                cv.put("c_pv", entry.profile.getVersion());
                mDatabase.update("contact", cv, "c_uid=?", new String[] { userId });
            } catch (Exception e) {
            }

        }
    }

    /**
     * Changes only the expiry. When no row exists the update affects nothing and no row is
     * created.
     */
    private void updateProfileTime(String userId, long expiresAt) {
        ImDatabaseHelper mdh = ImDatabaseHelper.getInstance();
        synchronized (mdh.lock) {
            SQLiteDatabase mDatabase = mdh.getWritableDatabase();
            if (!mDatabase.isOpen()) {
                return;
            }
            try {
                ContentValues vs = new ContentValues();
                vs.put("p_tm", expiresAt);
                mDatabase.update("profiles", vs, "p_uid=?", new String[] { userId });
            } catch (Exception e) {
            }

        }
    }
}
