package com.brivanix.kuaiya.remote.api;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The one Volley queue of the app, so that cancelAll(tag) reaches every pending request.
 */
public class RequestQueues {
    private static RequestQueue queue;

    public static synchronized RequestQueue get(Context context) {
        if (queue == null) {
            // Built as Volley.newRequestQueue does on API 9 and newer, without its reference to
            // the Apache HTTP client, which newer Android versions no longer have.
            File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
            queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }
}
