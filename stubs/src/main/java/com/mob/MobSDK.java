// Stand-in for MobSDK (the share service's start-up): nothing to start.
package com.mob;

import android.content.Context;

public class MobSDK {

    public static void init(Context context) {
    }
}
