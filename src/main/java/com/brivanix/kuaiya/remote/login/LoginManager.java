/*
 * Runs a login on a background executor and keeps only the newest attempt's result. Each call to
 * login replaces a shared token, and the task checks that token before it reports a failure or
 * applies a success. On success the parsed user becomes the session's current user, the chat
 * manager gets its id, and the chat session is reset before onComplete. All callbacks run inside
 * the executor's task.
 */
package com.brivanix.kuaiya.remote.login;

import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.msg.DmMessageApi;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.thread.ExecutorHolder;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserSession;
import com.brivanix.library.util.PreferenceUtils;
import com.easemob.chat.EMChatManager;

import org.json.JSONObject;

import java.util.concurrent.ExecutionException;

/**
 * Logs in (or registers) with the account server off the main thread: type 4 is phone + password
 * (+ SMS code when registering), other types a sign-in platform's account id. On success the user
 * becomes the current user and the chat session starts.
 */
public class LoginManager {
    private static LoginManager instance;

    /**
     * Token of the newest attempt, null after cancelCurrent. It is compared by identity, so the
     * fresh Object made on each call keeps every attempt distinct.
     */
    private Object current;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Later results of a running attempt are dropped, but its network call is not stopped.
     */
    public synchronized void cancelCurrent() {
        current = null;
    }

    private synchronized boolean isCurrent(Object attempt) {
        return attempt == current;
    }

    public void login(boolean register, final int type, final String code, final String password,
                      final String verifyCode, UserProfile sns, final LoginCallback callback) {
        final Object attempt = new Object();
        synchronized (this) {
            current = attempt;
        }
        ExecutorHolder.TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Sent even if the attempt was already replaced or cancelled.
                callback.onStatus(AppContext.getContext().getString(R.string.progressdialog_message_login));
                JSONObject reply;
                try {
                    reply = UserApi.login(AppContext.getContext(), type, code, password, verifyCode);
                } catch (ExecutionException e) {
                    if (isCurrent(attempt)) {
                        // A VolleyError cause is passed on as is, so the caller can read the
                        // server's reply; any other cause gets the generic login_error text.
                        if (e.getCause() instanceof VolleyError) {
                            callback.onVolleyError((VolleyError) e.getCause());
                        } else {
                            callback.onFailed(AppContext.getContext().getString(R.string.login_error));
                        }
                    }
                    return;
                } catch (Exception e) {
                    if (isCurrent(attempt)) {
                        callback.onFailed(AppContext.getContext().getString(R.string.login_error));
                    }
                    return;
                }
                // Checked only here, so a cancel after this point does not stop the success steps
                // below.
                if (!isCurrent(attempt)) {
                    return;
                }
                LoginUser user = LoginUser.fromJson(reply);
                user.type = type;
                user.username = code;
                UserSession.getInstance().setCurrentUser(user);
                EMChatManager.getInstance().username = user.userId;
                // Only phone logins (type 4) remember the number, under login_by_phone_number with
                // a null preference name.
                if (type == 4) {
                    PreferenceUtils.put(AppContext.getContext(), null, "login_by_phone_number", code);
                }
                DmMessageApi.ensureSignedIn();
                EMChatManager.getInstance().notifyConnectionChanged();
                ChatSessionManager.getInstance().resetSession();
                callback.onComplete();
            }
        });
    }
}
