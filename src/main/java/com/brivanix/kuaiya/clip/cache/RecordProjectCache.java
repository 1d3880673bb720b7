/*
 * Builds a RecordProject from a recommend bean and a list of clip models, then passes the first
 * usable clip to GifFrameSaver for a GIF and, once encoded, hands the project to
 * RecordProjectManager either as a cached project or as a hidden one. The single instance also
 * observes that manager. It keeps a set of project folder paths counted as cached, adding paths as
 * projects are built or added and dropping them on some status changes. Manager events about the
 * most recently built project (matched by rowId) are forwarded to the observers registered here.
 */
package com.brivanix.kuaiya.clip.cache;

import com.brivanix.kuaiya.data.ClipVideoModel;
import com.brivanix.kuaiya.data.DmRecommendAddBean;
import com.brivanix.kuaiya.mvp.remote.RecommendRemote;
import com.brivanix.kuaiya.ui.activity.recordtool.GifFrameSaver;
import com.brivanix.kuaiya.ui.activity.recordtool.util.CropParams;
import com.brivanix.kuaiya.ui.activity.recordtool.project.ProjectObserver;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProject;
import com.brivanix.kuaiya.ui.activity.recordtool.project.RecordProjectManager;
import com.brivanix.library.log.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecordProjectCache implements ProjectObserver {
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static RecordProjectCache instance;
    /**
     * Last project built by buildProject; the observer callbacks forward an event only when its
     * rowId equals this project's rowId.
     */
    private RecordProject currentProject;
    private Set<ProjectObserver> listeners;
    /**
     * Project folder paths; isCached answers from this set, and as a HashSet it holds each path
     * once.
     */
    private Set<String> cachedPaths;
    /**
     * Serialized as the base JSON object for every project, with the "ovs" segment array added to
     * it; the same instance serves all builds.
     */
    private CropParams projectInfo;


    /**
     * Called only on the uncached path, after the GIF is encoded and the project is hidden.
     */
    public interface ConvertCallback {
        void onComplete();
    }


    public static RecordProjectCache getInstance() {
        if (instance == null) {
            instance = new RecordProjectCache();
        }
        return instance;
    }

    private RecordProjectCache() {
        listeners = new HashSet<ProjectObserver>();
        cachedPaths = new HashSet<String>();
        projectInfo = new CropParams();
        // Registering here means the cache receives manager events from its first getInstance call
        // onward.
        RecordProjectManager.getInstance().addListener(this);
    }

    /**
     * addToCache chooses between adding the project to the manager and hiding it with a callback;
     * id becomes the rowId used to match later manager events.
     */
    private void buildProject(DmRecommendAddBean addBean, final List<ClipVideoModel> clips, final boolean
            addToCache
            , final ConvertCallback callback, int id
    ) {
        currentProject = new RecordProject();
        String projectFilePath = null;
        String projectPath = null;
        // Clips with a null fileName are skipped; the first remaining clip sets both the folder
        // and the file to encode. Example: clips [A(no name), B("/d/","b.mp4"), C] give
        // projectPath "/d/", projectFilePath "/d/b.mp4", and segments B and C.
        if (clips != null) {
            for (int i = 0; i < clips.size(); i++) {
                if (clips.get(i).fileName != null) {
                    if (projectPath == null) {
                        projectPath = clips.get(i).folder;
                    }
                    if (projectFilePath == null) {
                        projectFilePath = clips.get(i).folder + clips.get(i).fileName;
                    }
                    currentProject.addSegment(clips.get(i).id, clips.get(i).fileName);
                }
            }
        }
        if (!cachedPaths.contains(projectPath) && addToCache) {
            cachedPaths.add(projectPath);
            Logger.logDebug("dana", "add path to cache : " + projectPath);
        }
        currentProject.title = addBean.title;
        currentProject.path = projectPath;
        currentProject.flagged = true;
        // The GIF path is first a folder named ".gif" inside the project folder; "result.gif" is
        // appended once the file is known to exist or has been encoded.
        currentProject.gifPath = projectPath + File.separator + ".gif";
        currentProject.coverUrl = addBean.coverUrl;
        // The status is read before the next step may overwrite the bean's status, so the project
        // keeps the original value.
        currentProject.status = addBean.status;
        currentProject.rowId = id;
        // Only the serialized bean carries status 6 on the uncached path.
        if (!addToCache) {
            addBean.status = 6;
        }
        Gson gson = new Gson();
        JsonElement jsonElement = gson.toJsonTree(projectInfo);
        jsonElement.getAsJsonObject().add("ovs", currentProject.toJsonArrayWithPath());
        addBean.dataType = 1;
        addBean.data = gson.toJson(jsonElement);
        // Must follow the changes to status, dataType and data above so that data2 contains them.
        currentProject.data2 = RecommendRemote.toJson(addBean, false).toString();
        // Serializes the whole clip list, including clips skipped above for having no file name.
        currentProject.source = gson.toJson(clips);

        File file = new File(currentProject.gifPath);
        // A missing GIF folder is created and then encoded. An existing one with addToCache adds
        // the project at once. An existing one without addToCache still falls through and encodes
        // again.
        if (!file.exists()) {
            file.mkdir();
        } else {
            if (addToCache) {
                currentProject.gifPath = currentProject.gifPath + File.separator + "result.gif";
                RecordProjectManager.getInstance().addProject(currentProject, null);
                // The GIF of a saved draft exists: the project is not encoded and added again.
                return;
            }
        }

        // The listener captures this local copy, so a later build that replaces currentProject
        // does not change which project is finished here.
        final RecordProject project = currentProject;
        GifFrameSaver.encodeFileToGif(projectFilePath, project.gifPath,
                new GifFrameSaver.OnEncodeListener() {
                    @Override
                    public void onComplete() {
                        project.gifPath = project.gifPath + File.separator + "result.gif";
                        System.out.println("Debug-F: gif done");
                        if (addToCache) {
                            RecordProjectManager.getInstance().addProject(project, null);
                        } else {
                            RecordProjectManager.getInstance().hideProject(project, null);
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    }
                });
    }

    /**
     * The rowId is 0, so events are forwarded only for manager projects whose rowId is also 0.
     */
    public void addProject(DmRecommendAddBean addBean, final List<ClipVideoModel> clips) {
        buildProject(addBean, clips, true, null, 0);
    }

    public void addProjectWithId(DmRecommendAddBean addBean, final List<ClipVideoModel> clips, int id) {
        buildProject(addBean, clips, true, null, id);
    }

    /**
     * Builds an uncached project: status 6 in its data, hidden in the manager, and the callback
     * run after encoding.
     */
    public void addProjectWithCallback(DmRecommendAddBean addBean, final List<ClipVideoModel> clips,
                                       ConvertCallback
                                               callback
    ) {
        buildProject(addBean, clips, false, callback, 0);
    }

    public void registerListener(ProjectObserver listener) {
        System.out.println("Debug-F: registerlister");
        listeners.add(listener);
    }

    public void unregisterListener(ProjectObserver listener) {
        listeners.remove(listener);
    }


    @Override
    public void onCleared() {

    }

    /**
     * Records the path of every added project, even when it is not the current one; forwarding is
     * restricted to the current project.
     */
    @Override
    public void onProjectAdded(RecordProject project) {
        if (!cachedPaths.contains(project.path)) {
            Logger.logDebug("dana", "add path to cache : " + project.path);
            cachedPaths.add(project.path);
        }

        if (!listeners.isEmpty() && currentProject != null && currentProject.rowId == project.rowId) {
            for (ProjectObserver listener : listeners) {
                listener.onProjectAdded(project);
            }
        }
    }

    @Override
    public void onStatusChanged(int status) {

    }

    /**
     * Listeners are notified first; then, for status 1, 3, 4 or 5, the project's path leaves the
     * cache. Both happen only for the current project.
     */
    @Override
    public void onProjectChanged(RecordProject project) {
        if (currentProject != null)
            System.out.println("Debug-Fp: recordProject recordProject.id = " + currentProject.rowId + " status = " +
                    project.status);
        if (!listeners.isEmpty() && currentProject != null && currentProject.rowId == project.rowId) {

            for (ProjectObserver listener : listeners) {
                listener.onProjectChanged(project);
            }
            if (project.status == 1
                    || project.status == 3
                    || project.status == 4
                    || project.status == 5
            ) {
                if (cachedPaths.contains(project.path)) {
                    cachedPaths.remove(project.path);
                    Logger.logDebug("dana", "remove path from cache : " + project.path);
                }
            }
        }
    }

    /**
     * Forwards the removal only; cachedPaths keeps the removed project's path.
     */
    @Override
    public void onProjectRemoved(RecordProject project) {
        if (!listeners.isEmpty() && currentProject != null && currentProject.rowId == project.rowId) {
            for (ProjectObserver listener : listeners) {
                listener.onProjectRemoved(project);
            }
        }
    }

    public boolean isCached(String path) {
        return cachedPaths.contains(path);
    }

}
