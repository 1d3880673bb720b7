/*
 * Null-tolerant wrappers that show, add-and-show or hide a support Fragment in one committed
 * transaction, printing a stack trace instead of throwing when a transaction fails. showFragment
 * and addAndShowFragment are synchronized on the class, so they are serialized with each other but
 * not with hideFragment.
 */
package com.brivanix.kuaiya.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

public class FragmentUtils {

    public static boolean isFragmentVisible(Fragment fragment) {
        return fragment != null && fragment.isVisible();
    }

    /**
     * 如果之前已添加到管理器则显示，不会再其父ViewGroup再AddView
     */
    public synchronized static void showFragment(FragmentManager fm, Fragment fragment) {
        // Target 0 means the fragment is never added here; a fragment not yet in the manager is
        // only passed to show.
        addAndShowFragment(fm, 0, fragment, "");
    }

    /**
     * @param target 待add的ViewGroup（即Fragment的父ViewGroup）
     * @param tag    TAG
     */
    public synchronized static void addAndShowFragment(FragmentManager fm, int target, Fragment fragment, String tag) {
        if (fm == null) {
            return;
        }

        if (fragment == null) {
            return;
        }
        try {
            FragmentTransaction ft = fm.beginTransaction();
            // The fragment is added only when it is not yet added and the container id is
            // positive; an empty tag adds it untagged.
            if (!fragment.isAdded() && target > 0) {
                if (TextUtils.isEmpty(tag)) {
                    ft.add(target, fragment);
                } else {
                    ft.add(target, fragment, tag);
                }
            }
            ft.show(fragment).commit();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    public static void hideFragment(FragmentManager fm, Fragment fragment) {
        // A fragment that is not visible, including one not yet added, is left untouched.
        if (fm != null && fragment != null && isFragmentVisible(fragment)) {
            try {
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(fragment).commit();
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
    }

}
