package com.brivanix.library.context;

import android.content.Context;

/**
 * Holds the application context for the library and the app; MyApplication.onCreate sets it
 * through init.
 */
public class AppContext {
    public static Context context;
    public static Context appContext;

    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        appContext = app != null ? app : ctx;
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
