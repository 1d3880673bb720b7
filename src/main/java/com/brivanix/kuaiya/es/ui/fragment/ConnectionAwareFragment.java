/*
 * Lets subclasses react to the chat server connecting or disconnecting. shouldListen is asked once
 * at attach time; if it returns true, the fragment takes the application's connection manager,
 * registers a single EMConnectionListener in onActivityCreated and removes it in onDestroy. That
 * listener moves each callback onto the UI thread and calls onServerConnected or
 * onServerDisconnected, which subclasses override and which here only log.
 */
package com.brivanix.kuaiya.es.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.library.log.Logger;
import com.brivanix.library.util.NetworkUtil;
import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChatManager;

/**
 * 监听与环信服务器的连接状态
 */
public abstract class ConnectionAwareFragment extends Fragment {

    private ChatMessageManager session;
    /**
     * Holds the concrete subclass's simple name, so log lines identify the subclass.
     */
    protected final String tag = getClass().getSimpleName();
    private boolean listenConnection;
    private EMConnectionListener connectionListener;

    /**
     * 是否启用该功能
     */
    public abstract boolean shouldListen();

    protected boolean isNetworkAvailable() {
        return NetworkUtil.isNetworkConnected();
    }

    protected String getSessionKey() {
        // Without a session, because listening is off or the fragment was destroyed, the text is
        // "error".
        return session != null ? session.getConnectErrorText() : "error";
    }

    protected int getSessionType() {
        // Without a session, the code is -1.
        return session != null ? session.getErrorCode() : -1;
    }

    protected boolean isConnected() {
        // Only error code 0 counts as connected, so this is false whenever no session is held
        // (-1).
        return getSessionType() == 0;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The result is stored, so later changes to shouldListen have no effect until the next
        // attach.
        this.listenConnection = shouldListen();
        if (listenConnection) {
            this.session = ((MyApplication) activity.getApplication()).getConnectionManager();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The null check stops a second registration if onActivityCreated runs again for the same
        // instance.
        if (this.listenConnection && connectionListener == null) {
            connectionListener = new ConnectionListener();
            EMChatManager.getInstance().addConnectionListener(connectionListener);
        }
    }

    @Override
    public void onDestroy() {
        EMChatManager.getInstance().removeConnectionListener(connectionListener);
        if (this.listenConnection) {
            this.session = null;
            connectionListener = null;
        }
        super.onDestroy();
    }

    private class ConnectionListener implements EMConnectionListener {

        @Override
        public void onConnected() {
            // Subclass hooks run through the host activity's runOnUiThread; skipped when there is no host.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onServerConnected();
                }
            });
        }

        @Override
        public void onDisconnected(int error) {
            // The error argument is not passed on; onServerDisconnected receives the session's
            // current code and text instead.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onServerDisconnected(getSessionType(), getSessionKey());
                }
            });
        }
    }

    public void onServerConnected() {
        Logger.logInfo(tag, "connected server");
    }

    public void onServerDisconnected(int errorCode, String message) {
        Logger.logInfo(tag, "onDisconnectedServer server");
    }

}
