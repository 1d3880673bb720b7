package com.brivanix.kuaiya.ui.activity.recordtool.fragment;

/**
 * Callback with a single no-argument completion notification.
 */
public interface CompletionListener {

    void onCompleted();
}
