/*
 * Adapts the resource list for a screen hosted by ChatMoreActivity. Multi-select mode and the
 * adapter footer follow the activity's isReady(), which is read in onCreate and again after every
 * load, and each new load clears the selection. Selection counts go only to the activity,
 * replacing the inherited count handling, and a broadcast with a true "send" extra asks the
 * activity to finish with the current selection.
 */
package com.brivanix.kuaiya.ui.fgmt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.view.View;

import com.brivanix.kuaiya.ui.activity.ChatMoreActivity;

public class ChatMoreFragment extends ResourceListFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to multi mode unless the host is ChatMoreActivity, in which case its isReady()
        // decides.
        multiMode = true;
        if (getActivity() instanceof ChatMoreActivity) {
            multiMode = ((ChatMoreActivity) getActivity()).isReady();
        }
        userVisible = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The super call has already built the adapter through refreshMultiBar, so it exists here.
        adapter.setFooterShown(multiMode);
        preload = true;
        // With userVisible set in onCreate, the select-all control that an image category adds is
        // hidden.
        if (userVisible && selectAllView != null) {
            selectAllView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResultLoaded(Loader<LoaderResult> loader, LoaderResult result) {
        this.result = result;
        multiMode = true;
        if (getActivity() instanceof ChatMoreActivity) {
            multiMode = ((ChatMoreActivity) getActivity()).isReady();
        }
        adapter.setFooterShown(multiMode);
        // Drops the previous selection so the count restarts at zero for the new data.
        getSelectedItems().clear();
        updateSelectCount(0);
        refreshList();
    }

    @Override
    public void updateSelectCount(int count) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof ChatMoreActivity) {
            ((ChatMoreActivity) activity).updateSelectedCount(count);
        }
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        super.handleBroadcast(intent);
        if (intent.getBooleanExtra("send", false)) {
            FragmentActivity activity = getActivity();
            if (activity instanceof ChatMoreActivity) {
                ((ChatMoreActivity) activity).finishWithSelection();
            }
        }
    }
}
