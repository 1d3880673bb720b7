/*
 * Keeps the Context that each remote class is given when it is constructed.
 */
package com.brivanix.kuaiya.mvp.remote;

import android.content.Context;

public abstract class BaseRemote {

    protected Context context;

    BaseRemote(Context context) {
        this.context = context;
    }

}
