/*
 * Declares a single check of whether something is supported for a given Context.
 */
package com.brivanix.kuaiya;

import android.content.Context;

public interface SupportChecker {
    boolean isSupported(Context context);
}
