/*
 * Opens event preferences, records START, then uploads the saved flow; context must be set before
 * run.
 */
package com.brivanix.kuaiya.eventflow;

import android.content.Context;

final class StartupTask implements Runnable{

    Context context;

    @Override
    public void run() {
        EventFlowManager.initPrefs(context);
        EventFlowManager.recordEvent(context, "START");
        EventFlowManager.sendSavedFlow();
    }
}
