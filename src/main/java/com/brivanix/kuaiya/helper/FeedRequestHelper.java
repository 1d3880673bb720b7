/*
 * Keeps two persisted counters of successful home-feed requests in private SharedPreferences
 * through a process-wide singleton. p counts successes in the current window of more than a day.
 * startRequest begins a new window when the old one has run out. p2 counts successes until exit
 * resets it. Every change is written with apply, so values survive restarts but the disk write is
 * asynchronous.
 */
package com.brivanix.kuaiya.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.SharedPreferencesCompat;

import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.Logger;

public class FeedRequestHelper {

    private final String TAG = FeedRequestHelper.class.getSimpleName();

    private String prefName  = "pref_name_home_feed_request";
    private String keyP  = "p";
    private String keyP2 = "p2";
    private String keyLastTime = "last_time";

    /**
     * Start of the current p window, in epoch milliseconds.
     */
    private long requestTime;
    private SharedPreferences prefs;
    private int pCount;
    private int p2Count;


    private static FeedRequestHelper instance;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private final long dayMillis = 24 * 60 * 60 * 1000L;

    private FeedRequestHelper(){
        prefs = AppContext.getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        pCount = prefs.getInt(keyP, 0);
        p2Count = prefs.getInt(keyP2, 0);
        // A missing time defaults to now, and that default is written back, so the first window
        // starts at the first construction and carries across processes.
        requestTime = prefs.getLong(keyLastTime, System.currentTimeMillis());
        if (!prefs.contains(keyLastTime)) {
            SharedPreferencesCompat.EditorCompat.getInstance().apply(prefs.edit().putLong(keyLastTime, requestTime));
        }
        Logger.logDebug(TAG, "inti FeedRequestHelper, p is " + pCount + ", p2 is " + p2Count + ", requestTime is " + requestTime);
    }

    /**
     * Double-checked creation under the class lock, so the preferences are read once per process.
     */
    public static FeedRequestHelper getInstance(){
        if(instance == null){
            synchronized (FeedRequestHelper.class) {
                if (instance == null) {
                    instance = new FeedRequestHelper();
                }
            }
        }
        return instance;
    }

    public int getP() {
        Logger.logDebug(TAG, "getP is " + pCount);
        return pCount;
    }

    public int getP2() {
        Logger.logDebug(TAG, "getP2 is " + p2Count);
        return p2Count;
    }

    /**
     * Call before each request so that p is reset first when the window has expired.
     */
    public void startRequest() {
        Logger.logDebug(TAG, "startRequest");
        checkRequestTime();
    }

    // resets the p counter once more than a day has passed since the last reset
    private void checkRequestTime(){
        // The test is strict: with a window started at T, a call at T + 25 h resets p and restarts
        // the window. A call at T + 23 h, or at exactly T + 24 h, leaves both unchanged.
        if(System.currentTimeMillis() - requestTime > dayMillis){
            pCount = 0;
            requestTime =System.currentTimeMillis();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(keyP, pCount);
            editor.putLong(keyLastTime, requestTime);
            SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
            Logger.logDebug(TAG, "checkRequestTime, time has beyond 24 hours");
        } else {
            Logger.logDebug(TAG, "checkRequestTime, time not beyond 24 hours");
        }
    }

    /**
     * Both counters grow together, so p2 is never less than the successes counted in p since the
     * last exit.
     */
    public void onRequestSuccess(){
        pCount ++;
        p2Count ++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(keyP, pCount);
        editor.putInt(keyP2, p2Count);
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
        Logger.logDebug(TAG, "requestSuccess, new p is " + pCount + ", new p2 is " + p2Count);
    }


    /**
     * Resets only p2; p and the window start are left as they are.
     */
    public void exit(){
        p2Count = 0;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(keyP2, p2Count);
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
        Logger.logDebug(TAG, "exit");
    }
}
