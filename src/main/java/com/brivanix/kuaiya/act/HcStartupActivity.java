/*
 * Routes an app launch to either the cover screen or the main screen, then closes itself. onCreate
 * starts DmCoverActivity only when isFirstStart holds and the "startCover" extra is true (it
 * defaults to true); otherwise it starts MainActivity. In both branches the launching intent's
 * extras and data URI are copied onto the new intent so that deep-link parameters reach the next
 * screen. AppStateManager is then marked started and the activity finishes.
 */
package com.brivanix.kuaiya.act;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brivanix.kuaiya.app.AppStateManager;
import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.library.log.DmLog;

public class HcStartupActivity extends Activity {
    public static final String TAG = HcStartupActivity.class
            .getSimpleName();
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        prepare();
        Bundle bundle = getIntent().getExtras();
        final boolean whetherClosePage = getIntent().getBooleanExtra("msgSwitchPage",
                false) ;
        Intent intent = getIntent();
        Uri uri = null;
        if (intent != null)
            uri = intent.getData();

        // A null intent always takes the MainActivity branch, because the cover branch needs a
        // non-null intent.
        if (isFirstStart() && (intent!= null && intent.getBooleanExtra("startCover",true))) {
            DmLog.debug("Morgan", "start cover");
            Intent mainActivityIntent = new Intent(HcStartupActivity.this,
                    DmCoverActivity.class);
            if(bundle!=null) {
                mainActivityIntent.putExtras(bundle);
            }
            if(uri!=null)
                mainActivityIntent.setData(uri);
            HcStartupActivity.this.startActivity(mainActivityIntent);
        } else {
            DmLog.debug("Morgan", "start main");
            Intent mainActivityIntent = new Intent(getApplicationContext(),
                    MainActivity.class);
            if (bundle != null)
                mainActivityIntent.putExtras(bundle);
            if(uri!=null)
                mainActivityIntent.setData(uri);
            startActivity(mainActivityIntent);
        }
        // This runs after either branch, so the started flag is set whichever screen was opened.
        AppStateManager.getInstance().markStarted();
        finish();
    }

    @SuppressLint("NewApi")
    private void prepare() {
    }

    private boolean isFirstStart() {
        // A count of zero or less counts as a first start: a count of 0 gives true and a count of
        // 1 gives false.
        return  MyApplication.getStartCount() <= 0;
    }


}
