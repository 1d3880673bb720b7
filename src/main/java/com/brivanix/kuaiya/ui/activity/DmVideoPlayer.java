/*
 * Plays a single video full screen from a Config holding a title and URL, passed as the "config"
 * parcelable extra. A static helper installs the native player libraries in the background when
 * the device is on Wi-Fi. onCreate builds a player, sets it up with the URL and title, locks it to
 * landscape, then opens a fullscreen window from it and starts playback there. The lifecycle
 * methods report pause, resume and destroy to AppContextHolder.
 */
package com.brivanix.kuaiya.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.brivanix.kuaiya.AppContextHolder;
import com.brivanix.kuaiya.NativeLibLoader;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.mvkPlayer.GSYVideoPlayer;
import com.brivanix.kuaiya.mvkPlayer.video.StandardGSYVideoPlayer;
import com.brivanix.library.thread.ExecutorHolder;

public class DmVideoPlayer extends BaseActivity {

    StandardGSYVideoPlayer player;

    /**
     * Parcelable carrier of title and url. The Parcel constructor reads the fields in the same
     * order writeToParcel writes them, and the two must stay in sync.
     */
    public static class Config implements Parcelable {
        private String title;
        private String url;

        public Config(String title, String url) {
            this.title = title;
            this.url = url;
        }

        private Config(Parcel in) {
            title = in.readString();
            url = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(url);
        }

        public static final Creator<Config> CREATOR = new Creator<Config>() {
            @Override
            public Config createFromParcel(Parcel in) {
                return new Config(in);
            }

            @Override
            public Config[] newArray(int size) {
                return new Config[size];
            }
        };
    }

    /**
     * Does nothing when the native libraries are already loaded, when there is no connectivity
     * service or active connection, or when the active network is not Wi-Fi. Otherwise it runs the
     * install on the shared executor instead of the caller's thread.
     */
    public static void preloadOnWifi(final Context context) {
        if (!NativeLibLoader.isLoaded(context)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected() || ni.getType() != ConnectivityManager.TYPE_WIFI) {
                return;
            }
            ExecutorHolder.executor.execute(new Runnable() {
                @Override
                public void run() {
                    NativeLibLoader.ensureInstalled(context);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Config config = intent.getParcelableExtra("config");
        // A missing config or an empty URL shows a toast and closes the activity before any player
        // is created.
        if (config == null || TextUtils.isEmpty(config.url)) {
            Toast.makeText(this, R.string.no_url, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        player = new StandardGSYVideoPlayer(this);
        setContentView(player);
        player.setUp(config.url, new Object[]{config.title});
        player.getFullscreenButton().setVisibility(View.INVISIBLE);
        player.setLockLand(true);
        player.setRotateViewAuto(false);
        // Playback starts in the fullscreen player returned here, not in the one set as content;
        // both have their fullscreen buttons hidden, and this one's back button calls
        // onBackPressed.
        GSYVideoPlayer fullscreenPlayer = (GSYVideoPlayer) player.startWindowFullscreen(this, true, true, true);
        fullscreenPlayer.getFullscreenButton().setVisibility(View.INVISIBLE);
        fullscreenPlayer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        fullscreenPlayer.startPlayLogic();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppContextHolder.onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContextHolder.onActivityResumed(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppContextHolder.onActivityDestroyed(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
