/*
 * Shows the cover screen once when more than two hours pass between start and the next
 * checkExpired.
 */
package com.brivanix.kuaiya.idle;

import android.content.Intent;

import com.brivanix.kuaiya.ui.activity.DmCoverActivity;
import com.brivanix.library.context.AppContext;

public class CoverTimer {

    private boolean active;
    private long startTime;
    private final long timeoutMillis;

    public CoverTimer() {
        // 2 * 3600 * 1000 = 7,200,000 ms.
        this.timeoutMillis = 2 * 3600 * 1000;
    }

    public void start() {
        // Calling start while active keeps the original start time.
        if (active) {
            return;
        }
        active = true;
        startTime = System.currentTimeMillis();
    }

    public void checkExpired() {
        if (!active) {
            return;
        }
        if (System.currentTimeMillis() - startTime > timeoutMillis) {
            showCover();
        }
        // Stops after each check, expired or not, so a new start is needed before the next check.
        stop();
    }

    private void showCover() {
        Intent i = new Intent(AppContext.getContext(), DmCoverActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("extra_just_show", true);
        AppContext.getContext().startActivity(i);
    }


    public void stop() {
        active = false;
    }


}
