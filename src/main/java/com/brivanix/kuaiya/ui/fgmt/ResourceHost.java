package com.brivanix.kuaiya.ui.fgmt;

import android.support.v4.app.Fragment;

/**
 * A parent fragment that hosts resource tabs (ResourceBaseFragment) and hears when one of them is
 * shown or hidden.
 */
public class ResourceHost {

    public interface FragmentVisibilityListener {
        void onFragmentVisibilityChanged(Fragment fragment, boolean visible);
    }
}
