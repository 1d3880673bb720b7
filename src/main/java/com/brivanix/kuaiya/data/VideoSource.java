/*
 * Wraps either a local project or a remote RecommendModel and identifies it by a prefixed key,
 * which decides equality and hashing.
 */
package com.brivanix.kuaiya.data;

import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.ui.activity.recordtool.project.ProjectBase;

public class VideoSource {
    public String key;
    public RecommendModel remote;
    public ProjectBase localProject;
    public VideoSource(ProjectBase project) {
        localProject = project;
        // The prefixes keep ids from the two sources apart: rowId 5 gives "local_5", while a
        // remote resourceId "5" gives "remote_5", so the two are not equal.
        key = "local_" + localProject.rowId;
    }

    public VideoSource(RecommendModel model) {
        remote = model;
        key = "remote_" + remote.resourceId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof VideoSource)) {
            return false;
        }

        VideoSource other = (VideoSource) obj;
        return key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    public boolean isLocalDraft() {
        // True only when there is no remote model and the local project's status is neither 1 nor
        // 2.
        return remote == null && localProject != null && localProject.status != 1 && localProject.status != 2;
    }
}
