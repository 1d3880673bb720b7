package com.brivanix.kuaiya.ui.activity.recordtool.project;

/**
 * Receives changes to the project list and status. RecordProjectManager fires onCleared when the
 * observer is added, onProjectAdded, onProjectUpdated (upload progress), onProjectChanged (status)
 * and onStatusChanged(rowId) when a row is removed by id.
 */
public interface  ProjectObserver {
    void onProjectAdded(RecordProject project);

    default void onProjectUpdated(RecordProject project) {
    }

    void onCleared();

    void onStatusChanged(int status);

    default void onProjectRemoved(RecordProject project) {
    }

    /**
     * The status changed. Observers that do not tell status from progress get it as an update.
     */
    default void onProjectChanged(RecordProject project) {
        onProjectUpdated(project);
    }
}
