/*
 * Holds fragment callback types, such as a listener for visibility changes.
 */
package com.brivanix.kuaiya.ui.fgmt;

import android.support.v4.app.Fragment;

public interface FragmentCallbacks {

    public interface FragmentVisibilityListener {
        void onFragmentVisibilityChanged(Fragment fragment, boolean visible);
    }
}
