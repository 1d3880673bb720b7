/*
 * Holds the signed-in user's chat session state in a lazily created singleton. It watches the chat
 * connection for account removal and sign-in conflicts and relaunches MainActivity with a flag,
 * caches the friend list as a map keyed by user ID, and tears down user data on logout. Contacts
 * load on the first getContacts call for a signed-in user and are replaced whole by setContacts,
 * which also tells ChatMessageManager to notify its listeners. Logout clears local data, then
 * resets the session, which drops the contact cache so the next caller reloads it. queryRelation
 * combines a cached guess with an asynchronous server lookup.
 */
package com.brivanix.kuaiya.session;

import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.badge.HxChatBadgeProvider;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.manager.FriendManager;
import com.brivanix.kuaiya.remote.manager.FriendManager.Contact;
import com.brivanix.kuaiya.remote.manager.FriendManager.FriendListener;
import com.brivanix.kuaiya.remote.upload.UploadManager;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.util.NotificationUtils;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.Logger;
import com.brivanix.library.network.AppSettings;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.user.UserSession;
import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChatManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton
 */
public class ChatSessionManager {

    private EMChatManager chatManager;

    private Map<String, Contact> contacts;

    /**
     * Static and public so other code can reset it; while it is true, further conflict disconnects
     * launch nothing.
     */
    public static boolean conflictShown;

    private static ChatSessionManager instance;

    private ChatSessionManager() {
        chatManager = EMChatManager.getInstance();
        // The listener is registered once, when the singleton is first built.
        chatManager.addConnectionListener(new EMConnectionListener() {

            @Override
            public void onDisconnected(int error) {

                // -1023: account removed, -1014: logged in elsewhere
                if (error == -1023) {
                    notifyUserRemoved();
                } else if (error == -1014) {
                    notifyConflict();
                }
            }

            @Override
            public void onConnected() {
            }
        });
    }

    public static synchronized ChatSessionManager getInstance() {
        if (instance == null) {
            instance = new ChatSessionManager();
        }

        return instance;
    }

    public void notifyConflict() {
        if (!conflictShown) {
            conflictShown = true;
            // AppContext.context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required for
            // startActivity.
            Intent intent = new Intent(AppContext.context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("conflict", true);
            AppContext.context.startActivity(intent);
        }
    }

    /**
     * Unlike notifyConflict this has no guard and launches MainActivity on every removal
     * disconnect.
     */
    protected void notifyUserRemoved() {
        Intent intent = new Intent(AppContext.context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("userRemoved", true);
        AppContext.context.startActivity(intent);
    }

    public SessionHandler createHelper() {
        return new SessionHandler(AppContext.context);
    }

    /**
     * Once loaded, returns the cached map itself. On the first call with a signed-in user it
     * installs an empty map before the refresh, so callers in the meantime get an empty result and
     * start no second fetch. With no user ID and nothing cached, a fresh empty map is returned and
     * nothing is stored.
     */
    public Map<String, Contact> getContacts() {
        LoginUser user = UserSession.getInstance().getCurrentUser();
        String userId = user != null ? user.userId : null;
        if (!TextUtils.isEmpty(userId) && contacts == null) {
            contacts = new HashMap<String, Contact>();
            FriendManager manager = new FriendManager(null);
            manager.refresh(new FriendListener() {

                // Error and success rebuild the map the same way from the list delivered; a user
                // ID appearing twice keeps the later contact.
                @Override
                public void onError(List<Contact> contacts) {
                    ChatSessionManager.this.contacts = new HashMap<String, Contact>();
                    for (Contact contact : contacts) {
                        ChatSessionManager.this.contacts.put(contact.userId, contact);
                    }
                    setContacts(ChatSessionManager.this.contacts);
                }

                @Override
                public void onSuccess(List<Contact> contacts) {
                    ChatSessionManager.this.contacts = new HashMap<String, Contact>();
                    for (Contact contact : contacts) {
                        ChatSessionManager.this.contacts.put(contact.userId, contact);
                    }
                    setContacts(ChatSessionManager.this.contacts);
                }

            });
        }
        return contacts != null ? contacts : new HashMap<String, Contact>();
    }

    /**
     * Ignored until contacts have been loaded; otherwise adds or replaces the entry by user ID and
     * notifies listeners again.
     */
    public void updateContact(Contact contact) {
        if (contacts != null) {
            contacts.put(contact.userId, contact);
            setContacts(this.contacts);
        }
    }

    public void setContacts(Map<String, Contact> contacts) {
        // Only the assignment is synchronized; the listener notification runs outside the lock.
        synchronized (this) {
            this.contacts = contacts;
        }
        ChatMessageManager.getInstance(AppContext.context).notifyDataListeners();
    }

    /**
     * Local data is cleared only after the chat server reports a successful logout; errors and
     * progress are just forwarded.
     */
    public void logout(final EMCallBack callback) {
        chatManager.logout(new EMCallBack() {

            @Override
            public void onSuccess(Object arg0) {
                clearSession();
                ChatMessageManager.getInstance(AppContext.getContext()).notifyConnectionRefresh();
                if (callback != null) {
                    callback.onSuccess(arg0);
                }
            }

            @Override
            public void onProgress(int arg0, String arg1) {
                if (callback != null) {
                    callback.onProgress(arg0, arg1);
                }
            }

            @Override
            public void onError(int arg0, String arg1) {
                if (callback != null) {
                    callback.onError(arg0, arg1);
                }
            }
        });

    }

    public void clearSession() {
        clearUserData();
        resetSession();
    }

    public static void clearUserData() {
        UserSession session = UserSession.getInstance();
        // The stored user is blanked in place and saved as both current and temporary user rather
        // than deleted, after its pending uploads are cancelled.
        LoginUser user = session.loadCurrentUser();
        if (user != null) {
            UploadManager.getInstance(AppContext.context).cancelUploadsForUserAsync(user.userId, null);
            user.userId = "";
            user.cookie = "";
            user.xpInfo = "";
            user.type = -1;

            session.setCurrentUser(user);
            session.setTmpUser(user);
        }
        session.saveProfile(null);
        session.saveAvatarResName(null);
        session.deleteAvatar();

        Intent intent = new Intent("com.brivanix.groupshare.action.profile.change");
        intent.putExtra("changeAvator", true);
        intent.putExtra("pkg", AppContext.getContext().getPackageName());
        // The profile is read after saveProfile(null), so the user-name extras are added only if
        // getProfile still returns one.
        UserProfile userProfile = session.getProfile();
        if (userProfile != null) {
            intent.putExtra("changeUserName", true);
            intent.putExtra("userName", userProfile.getDisplayName());
        }
        AppContext.getContext().sendBroadcast(intent);
        NotificationHelper.getInstance().cancelAll();
        NotificationUtils.cancelNotification(AppContext.getContext(), 341);

        HxChatBadgeProvider.sendChatAction();

        AppSettings.getInstance().setInviteCodeShown(true);

        AppSettings.getInstance().putString("dm_last_ck", null);
        AppSettings.getInstance().putInt("dm_last_coins", 0);
        AppSettings.getInstance().putInt("dm_recommend_review_video_count", 0);
    }

    /**
     * Setting contacts to null lets the next getContacts call reload them for whoever signs in
     * next.
     */
    public void resetSession() {
        setContacts(null);
        createHelper().start();

        HxChatBadgeProvider.sendChatAction();
        NotificationHelper.getInstance().cancelAll();

    }

    /**
     * Any exception from the chat SDK yields null.
     */
    public static String getCurrentUserName() {
        String username = null;
        try {
            username = EMChatManager.getInstance().getCurrentUser();
        } catch (Exception e) {
        }
        return username;
    }

    /**
     * Returns an immediate guess: 0 for the chat user's own name, 3 for a cached contact,
     * otherwise 2. For any other name, and only with a non-null callback, it also asks the server.
     * Username must be non-null.
     */
    public int queryRelation(final String username, ResultCallback callback) {
        // Held strongly: the callers pass anonymous callbacks that nothing else keeps.
        final AtomicReference<ResultCallback> callbackRef = new AtomicReference<ResultCallback>(callback);
        boolean fetchOrLookup = true;
        int relationShip = 2;
        if (username.equals(chatManager.username)) {
            fetchOrLookup = false;
            relationShip = 0;
        } else if (getContacts().containsKey(username)) {
            fetchOrLookup = true;
            relationShip = 3;
        }
        if (fetchOrLookup && callbackRef.get() != null) {
            UserApi.getFriendStatus(username, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The response is a JSON object keyed by user name; a missing key gives -1
                        // and the callback is never called.
                        int status = jsonObject.optInt(username, -1);
                        if (status == -1) {
                            return;
                        }
                        if (callbackRef.get() != null) {
                            int relation = 0;
                            // Server status is remapped: 0 becomes 2, 1 stays 1, 2 becomes 3, 3
                            // becomes 4, anything else becomes 0. Example: {"alice":2} for alice
                            // calls onResult(2, 3).
                            switch (status) {
                                case 0:
                                    relation = 2;
                                    break;
                                case 1:
                                    relation = 1;
                                    break;
                                case 2:
                                    relation = 3;
                                    break;
                                case 3:
                                    relation = 4;
                                    break;
                            }
                            callbackRef.get().onResult(2, relation);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Network errors are only logged; the callback is not invoked.
                    Logger.logDebug("GQ", volleyError.toString());
                }
            });
        }
        return relationShip;
    }

    /**
     * From queryRelation, onResult always receives 2 as its first argument and the remapped server
     * status as its second.
     */
    public static interface ResultCallback {

        void onResult(int relation, int status);
    }

}
