package com.brivanix.kuaiya.ui.activity.recordtool.project;

/**
 * Receives changes to the project list and status.
 */
public interface  ProjectObserver {
    void onProjectAdded(RecordProject project);

    void onProjectUpdated(RecordProject project);

    void onCleared();

    void onStatusChanged(int status);

    void onProjectRemoved(RecordProject project);
}
