/*
 * Builds recommendation entries from local draft projects, synchronously and without any network
 * call. Each draft from RecordProjectManager whose data passes RecommendRemote.isTypeOne becomes a
 * RecommendModel, and the matching ProjectBase is kept at the same index in a parallel list. Both
 * lists go to the callback in one LocalProjectResult through onSuccess; this path never calls
 * onFailure.
 */
package com.brivanix.kuaiya.task;

import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.mvp.remote.RecommendRemote;
import com.brivanix.kuaiya.ui.activity.recordtool.project.ProjectBase;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProjectManager;
import com.brivanix.library.async.Interactor;

import java.util.ArrayList;
import java.util.List;

public class LocalProjectRecommendTask extends Interactor<LocalProjectRecommendTask.LocalProjectRequest,LocalProjectRecommendTask.LocalProjectResult> {

    @Override
    protected void process(LocalProjectRequest request) {
        List<ProjectBase> projects = RecordProjectManager.getInstance().getDraftProjects();
        List<RecommendModel> recommends = new ArrayList<>();
        List<ProjectBase> projectBases = new ArrayList<>();
        for (int i = 0; i < projects.size(); i++) {
            ProjectBase project = projects.get(i);
            // Drafts that fail this check are skipped in both lists, so index i of recommends
            // always pairs with index i of projects.
            if (RecommendRemote.isTypeOne(project.data)) {
                RecommendModel recommendModel = new RecommendModel();
                recommendModel.resourceId = project.resid;
                recommendModel.gifUrl = project.gifPath;
                recommendModel.thumbnailUrl = project.coverPath;
                recommendModel.name = project.title;
                recommends.add(recommendModel);
                projectBases.add(project);
            }
        }

        final LocalProjectResult result = new LocalProjectResult(recommends, projectBases);
        getCallback().onSuccess(result);

    }


    /**
     * Holds the two parallel lists; the fields are package-visible as well as exposed through
     * getters.
     */
    public static class LocalProjectResult implements Response2 {
        List<RecommendModel> recommends;
        List<ProjectBase> projects;

        public LocalProjectResult(List<RecommendModel> recommends, List<ProjectBase> projects) {
            this.recommends = recommends;
            this.projects = projects;
        }

        public List<RecommendModel> getRecommends() {
            return recommends;
        }

        public List<ProjectBase> getProjects() {
            return projects;
        }
    }

    public static class LocalProjectRequest implements Request2 {

    }


}
