package com.brivanix.kuaiya.BroadCast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.danmaku.DanmakuVideoPlayer;

/**
 * Registered for WIFI_STATE_CHANGED while a video screen plays: when Wi-Fi goes off during play,
 * the video pauses and the user is warned that it would go on over mobile data.
 */
public class WifiBroadCast extends BroadcastReceiver {
    private final DanmakuVideoPlayer player;

    public WifiBroadCast(DanmakuVideoPlayer player) {
        this.player = player;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        if (state == WifiManager.WIFI_STATE_DISABLED && player.getCurrentState() == 2) {
            player.onVideoPause();
            Toast.makeText(context, R.string.tips_not_wifi, Toast.LENGTH_SHORT).show();
        }
    }
}
