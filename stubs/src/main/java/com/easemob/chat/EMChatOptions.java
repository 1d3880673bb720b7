// Stand-in for the chat SDK's notification options: vibrate and sound on, default ringtone.
package com.easemob.chat;

import android.net.Uri;

public class EMChatOptions {
    public boolean getNoticedByVibrate() {
        return true;
    }

    public boolean getNoticedBySound() {
        return true;
    }

    public Uri getNotifyRingUri() {
        return null;
    }
}
