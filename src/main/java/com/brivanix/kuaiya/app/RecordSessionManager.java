package com.brivanix.kuaiya.app;

/**
 * Process-wide flag: a UI run of the app is open (from the launcher until the main screen exits).
 */
public class RecordSessionManager {
    private static final RecordSessionManager instance = new RecordSessionManager();
    private volatile boolean active;

    public static RecordSessionManager getInstance() {
        return instance;
    }

    public void startSession() {
        active = true;
    }

    public boolean isSessionActive() {
        return active;
    }

    public void endSession() {
        active = false;
    }
}
