// Stand-in for the chat SDK's connection listener: codes -1014 (logged in elsewhere), -1023 (account removed).
package com.easemob;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int code);
}
