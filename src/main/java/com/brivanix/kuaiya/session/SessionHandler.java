/*
 * ContactPrefs subclass whose user IDs are the key set of ChatSessionManager's contact map; its
 * start() has an empty body.
 */
package com.brivanix.kuaiya.session;

import android.content.Context;

import com.brivanix.kuaiya.es.data.prefs.ContactPrefs;

import java.util.Set;

public class SessionHandler extends ContactPrefs {

    public SessionHandler(Context context) {
        super(context);
    }

    public void start() {
    }

    public Set<String> getAllUserIds() {
        return ChatSessionManager.getInstance().getContacts().keySet();
    }

}
