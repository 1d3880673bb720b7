/*
 * Singleton that drives each recorded project from a list of segments to a submitted item: it
 * combines the segments, uploads the gif, cover and video files in that order, and then submits
 * the three resulting URLs. Public methods post runnables to the `taskQueue` EventListener, and
 * asynchronous results (combine callbacks, upload status and progress, submit responses) are sent
 * back to it as OP_ messages. This keeps the `activeEntries` list, the `ProjectDatabase` writes
 * and the observer notifications on that queue. `advanceTask` is the single step of the pipeline:
 * it is called again after each stage finishes and starts the next pending stage. Each
 * ProjectEntry keeps at most one TransferListener watching its current upload task.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.project;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.mvp.remote.RecommendRemote;
import com.brivanix.kuaiya.remote.upload.StatusListener;
import com.brivanix.kuaiya.remote.upload.TaskRegistry;
import com.brivanix.kuaiya.remote.upload.TransferTask;
import com.brivanix.kuaiya.remote.upload.UploadManager;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.path.PathManager;
import com.brivanix.library.storage.StorageFiles;
import com.brivanix.library.event.EventListener;
import com.brivanix.library.event.EventMessage;
import com.brivanix.library.util.Md5Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class RecordProjectManager implements CombineTask.CombineCallback, EventListener.StorageListener {

    /**
     * Message codes handled in `handleMessage`. OP_SAVE only persists, OP_SAVED persists and
     * advances, OP_OPERATE handles a combine result, OP_DELETE persists a final or failed state
     * and notifies observers, and OP_UPLOAD persists progress.
     */
    private static int OP_LOAD = 0, OP_SAVE = 1, OP_SAVED = 2, OP_DELETE = 3, OP_UPLOAD = 4,
            OP_OPERATE = 5;
    /**
     * Identifies which of the three URLs a tracked upload fills: PRIMARY for the gif, SECONDARY
     * for the cover, and REMOTE for the video, which is also the only kind whose progress is
     * reported.
     */
    private static int KIND_PRIMARY = 0, KIND_SECONDARY = 1, KIND_REMOTE = 2;

    private UploadManager transferManager;
    private EventListener taskQueue;

    private ProjectDatabase projectStore;

    private static RecordProjectManager instance;

    /**
     * Null until OP_LOAD is handled, so that message must be processed before any posted runnable
     * that reads or adds entries.
     */
    private List<ProjectEntry> activeEntries;
    private List<ProjectObserver> listeners;

    /**
     * Called on the CombineTask's executor thread; forwarding it as OP_OPERATE, with the result
     * code in arg1, moves the entry update onto the queue.
     */
    @Override
    public void onCombineResult(int resultCode, CombineTask task) {
        taskQueue.send(EventMessage.obtain(taskQueue, OP_OPERATE, resultCode, 0, task));
    }

    public static synchronized RecordProjectManager getInstance() {
        if (instance == null) {
            instance = new RecordProjectManager();
        }

        return instance;
    }

    /**
     * Queues OP_LOAD at once, so projects left in progress are reloaded and resumed when the
     * singleton is first created.
     */
    private RecordProjectManager() {
        this.projectStore = new ProjectDatabase(AppContext.getContext());
        taskQueue = new EventListener(this);
        listeners = new ArrayList<>();
        transferManager = UploadManager.getInstance(AppContext.getContext());

        taskQueue.start(OP_LOAD);
    }

    /**
     * Duplicate registrations are ignored, and a newly added observer gets `onCleared` right away
     * on the queue.
     */
    public void addListener(final ProjectObserver listener) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                    listener.onCleared();
                }
            }
        });
    }

    public void removeListener(final ProjectObserver listener) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                listeners.remove(listener);
            }
        });
    }

    /**
     * Unlike most methods here, this one queries the database directly on the caller's thread.
     */
    public List<ProjectBase> getProjects() {
        return projectStore.queryUnfinished();
    }

    public List<ProjectBase> getDraftProjects() {
        return projectStore.queryUploaded();
    }

    /**
     * Status 6 is the value `hideProject` writes; a project already carrying it skips the save but
     * is still tracked, advanced and announced.
     */
    public void addProject(final RecordProject project, final ProjectCallback callback) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {

                if (project.status != 6) {
                    projectStore.save(project);
                }

                ProjectEntry entry = new ProjectEntry();
                entry.project = project;

                activeEntries.add(entry);
                advanceTask(entry);

                Iterator<ProjectObserver> itor = listeners.iterator();

                while (itor.hasNext()) {
                    ProjectObserver listener = itor.next();
                    listener.onProjectAdded(project);
                }

                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
    }

    /**
     * Only marks and saves the project; it stays in `activeEntries`, and uploads that are running
     * are not cancelled.
     */
    public void hideProject(final RecordProject project, final ProjectCallback callback) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                project.status = 6;
                projectStore.save(project);

                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
    }

    public void startProject(final int rowId) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                scheduleProject(rowId);
            }
        });
    }

    /**
     * Removes every subdirectory of `root` that has no project row with that exact path; plain
     * files at the top level are left in place.
     */
    public void purgeOrphanDirs(final File root) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                File[] list = root.listFiles();

                if (list != null) {
                    for (File subItem : list) {
                        if (!subItem.exists()) {
                            continue;
                        }

                        if (!subItem.isDirectory()) {
                            continue;
                        }

                        if (!projectStore.existsPath(subItem.getPath())) {
                            deleteRecursively(subItem);
                        }
                    }
                }
            }
        });
    }

    /**
     * Restarts only projects whose status is above 3, for example the 4 written on a lost upload
     * or the 5 written on a submit error. It looks in memory first, then falls back to the
     * database and starts tracking the project it finds.
     */
    private void scheduleProject(int rowId) {
        ProjectEntry entry = null;

        Iterator<ProjectEntry> itor = activeEntries.iterator();

        while (itor.hasNext()) {
            entry = itor.next();

            // Breaking keeps `entry` pointing at the match; the reset below makes a loop that runs
            // to the end mean "not found".
            if (entry.project.rowId == rowId && entry.project.status > 3) {
                break;
            }

            entry = null;
        }

        if (entry == null) {
            RecordProject project = projectStore.queryById(rowId);

            if (project != null && project.status > 3) {
                entry = new ProjectEntry();
                entry.project = project;

                activeEntries.add(entry);
            }
        }

        if (entry != null) {
            // Status 2 is the state that OP_LOAD resumes on startup, so a restarted project is
            // picked up again after a process restart.
            entry.project.setStatus(2);
            // URLs are cleared before update so the cleared state is persisted. advanceTask
            // then starts those uploads again instead of resuming them.
            releaseResources(entry.project);
            projectStore.update(entry.project, entry.project.rowId);
            advanceTask(entry);

            Iterator<ProjectObserver> observers = listeners.iterator();

            while (observers.hasNext()) {
                ProjectObserver listener = observers.next();
                listener.onProjectChanged(entry.project);
            }
        }
    }

    /**
     * Per the state codes noted in `advanceTask`, a non-negative state is a running upload task
     * id; each one is cancelled and its URL blanked.
     */
    private void releaseResources(RecordProject project) {
        int taskId = project.gifUrlState();

        if (taskId >= 0) {
            transferManager.cancelUpload(taskId, null);
            project.setGifUrl("");
        }

        taskId = project.coverUrlState();

        if (taskId >= 0) {
            transferManager.cancelUpload(taskId, null);
            project.setCoverUrl("");
        }

        taskId = project.videoUrlState();

        if (taskId >= 0) {
            transferManager.cancelUpload(taskId, null);
            project.setVideoUrl("");
        }
    }

    /**
     * Children are deleted first because `File.delete` does not remove a non-empty directory;
     * individual failures are ignored.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] items = file.listFiles();

            if (items != null && items.length > 0) {
                for (File item : items) {
                    deleteRecursively(item);
                }
            }
        }

        file.delete();
    }

    /**
     * Observers are notified and `callback` runs before the files and the row are removed. A
     * project that is not active is loaded from the database so that its uploads can still be
     * cancelled and its directory deleted.
     */
    public void removeProjectById(final int id, final ProjectCallback callback) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                for (ProjectObserver listener : listeners) {
                    listener.onStatusChanged(id);
                }

                ProjectEntry entry = null;

                Iterator<ProjectEntry> itor = activeEntries.iterator();

                while (itor.hasNext()) {
                    entry = itor.next();

                    if (entry.project.rowId == id) {
                        itor.remove();
                        break;
                    }

                    entry = null;
                }

                if (callback != null) {
                    callback.onFinished();
                }

                if (entry == null) {
                    RecordProject project = projectStore.queryById(id);

                    if (project != null) {
                        entry = new ProjectEntry();
                        entry.project = project;
                    }
                }

                if (entry != null) {
                    // Detaching the listener first stops further progress callbacks; `release`
                    // then sets `cancelled`, so upload status callbacks still in flight cancel
                    // their new tasks instead of recording them.
                    entry.cancelTransfer();
                    entry.release();
                    deleteRecursively(StorageFiles.fromPath(entry.project.path));
                }

                // Runs even when no project was found, so a stale id still has its row removed.
                projectStore.delete(id);
            }
        });
    }

    /**
     * Runs on the queue thread and reports every message as handled.
     */
    @Override
    public boolean handleMessage(EventMessage event) {
        // Rebuilds `activeEntries` from the stored projects with status 2 and advances each one,
        // resuming combines or uploads that were interrupted.
        if (event.what == OP_LOAD) {
            List<RecordProject> queryProjects = projectStore.queryWithFilter(
                    new ProjectDatabase.ProjectFilter() {
                        @Override
                        public boolean accept(RecordProject project) {
                            return project.status == 2;
                        }
                    }, true);

            activeEntries = new ArrayList<>();
            Iterator<RecordProject> itor = queryProjects.iterator();
            RecordProject project;

            while (itor.hasNext()) {
                project = itor.next();

                ProjectEntry entry = new ProjectEntry();
                entry.project = project;

                activeEntries.add(entry);

                if (project.status != 3) {
                    project.setStatus(2);
                    projectStore.update(project, project.rowId);
                    advanceTask(entry);
                }
            }
        } else if (event.what == OP_SAVE) {
            ProjectEntry entry = (ProjectEntry) event.obj;
            projectStore.update(entry.project, entry.project.rowId);
        } else if (event.what == OP_SAVED) {
            ProjectEntry entry = (ProjectEntry) event.obj;
            projectStore.update(entry.project, entry.project.rowId);
            advanceTask(entry);
        } else if (event.what == OP_OPERATE) {
            CombineTask task = (CombineTask) event.obj;

            // Results from cancelled tasks are dropped, as are results whose entry has already
            // been garbage-collected through the weak context.
            if (!task.cancelled) {
                ProjectEntry entry = (ProjectEntry) task.getContext();

                if (entry != null) {
                    entry.combineTask = null;
                    // A non-empty `videoPath` makes the next `advanceTask` skip combining and move
                    // on to the uploads; with a single segment "a.mp4" it becomes dirPath/a.mp4.
                    if (event.arg1 == 0) {
                        entry.project.setVideoPath(task.getOutputPath());
                        projectStore.update(entry.project, entry.project.rowId);
                        advanceTask(entry);
                    } else {
                        // A failed combine sets status 3 and is not retried here; observers are
                        // told so they can show the state.
                        entry.project.setStatus(3);
                        projectStore.update(entry.project, entry.project.rowId);

                        Iterator<ProjectObserver> itor = listeners.iterator();

                        while (itor.hasNext()) {
                            ProjectObserver listener = itor.next();
                            listener.onProjectChanged(entry.project);
                        }
                    }
                }
            }
        } else if (event.what == OP_DELETE) {
            // Despite its name, this message mainly persists a final or failed state; the row is
            // deleted only when the status is 1, which is written after a successful submit.
            ProjectEntry entry = (ProjectEntry) event.obj;
            projectStore.update(entry.project, entry.project.rowId);
            System.out.println("Debug-Fp: delete id = " + entry.project.rowId);
            for (ProjectObserver listener : listeners) {
                listener.onProjectChanged(entry.project);
            }

            if (entry.project.status == 1) {
                projectStore.delete(entry.project.rowId);
            }
        } else if (event.what == OP_UPLOAD) {
            // Carries progress changes only, so observers get `onProjectUpdated` and nothing is
            // advanced.
            ProjectEntry entry = (ProjectEntry) event.obj;
            projectStore.update(entry.project, entry.project.rowId);
            for (ProjectObserver listener : listeners) {
                listener.onProjectUpdated(entry.project);
            }
        }
        return true;
    }

    /**
     * A missing gif file marks the project with status 3 instead of uploading. The `status` passed
     * to the callback is used as the upload task id: it is stored in `gifUrl` through
     * `buildUploadTag`, so `gifUrlState` reports it as running, and it is persisted with OP_SAVE.
     */
    private void uploadFile(final ProjectEntry entry) {
        File file = new File(entry.project.gifPath);
        if (!file.exists()) {
            entry.project.setStatus(3);
            taskQueue.send(taskQueue.obtainMessage(OP_DELETE, entry));
        } else {
            final TransferTask task = new TransferTask();
            task.setCategory("file");
            task.setNetworkType(0);
            task.setPathAndTitle(file.getPath(), file.getName());
            task.setMsgId("1");
            transferManager.addUpload(task, new StatusListener() {
                @Override
                public void onStatusChanged(int status) {
                    // If the entry was removed while the upload was being queued, the new task is
                    // cancelled instead of being recorded.
                    if (entry.cancelled) {
                        transferManager.cancelUpload(status, null);
                    } else if (!task.isCancelled()) {
                        entry.project.setGifUrl(
                                RecordProject.buildUploadTag(status));
                        entry.startTransfer(status, KIND_PRIMARY);

                        taskQueue.send(taskQueue.obtainMessage(OP_SAVE, entry));
                    }
                }
            });
        }
    }

    /**
     * Same flow as `uploadFile` for the video, tracked as KIND_REMOTE so that its progress is
     * forwarded; the file is not checked for existence before it is queued.
     */
    private void uploadSource(final ProjectEntry entry) {
        final File file = new File(entry.project.videoPath);
        final TransferTask task = new TransferTask();
        task.setCategory("file");
        task.setNetworkType(0);
        task.setPathAndTitle(file.getPath(), file.getName());
        task.setMsgId("1");
        transferManager.addUpload(task, new StatusListener() {
            @Override
            public void onStatusChanged(int status) {
                if (entry.cancelled) {
                    transferManager.cancelUpload(status, null);
                } else if (!task.isCancelled()) {
                    entry.project.setVideoUrl(RecordProject.buildUploadTag(status));
                    entry.startTransfer(status, KIND_REMOTE);

                    taskQueue.send(taskQueue.obtainMessage(OP_SAVE, entry));
                }
            }
        });
    }

    /**
     * Same flow as `uploadFile` for the cover image, tracked as KIND_SECONDARY.
     */
    private void uploadCover(final ProjectEntry entry) {
        File file = new File(entry.project.coverPath);
        if (!file.exists()) {
            entry.project.setStatus(3);
            taskQueue.send(taskQueue.obtainMessage(OP_DELETE, entry));
        } else {
            final TransferTask task = new TransferTask();
            task.setCategory("file");
            task.setNetworkType(0);
            task.setPathAndTitle(file.toString(), file.getName());
            task.setMsgId("1");
            transferManager.addUpload(task, new StatusListener() {
                @Override
                public void onStatusChanged(int status) {
                    if (entry.cancelled) {
                        transferManager.cancelUpload(status, null);
                    } else if (!task.isCancelled()) {
                        entry.project.setCoverUrl(
                                RecordProject.buildUploadTag(status));
                        entry.startTransfer(status, KIND_SECONDARY);

                        taskQueue.send(taskQueue.obtainMessage(OP_SAVE, entry));
                    }
                }
            });
        }
    }

    /**
     * Moves the project one stage forward: combine if the project has content but no `videoPath`,
     * otherwise upload the gif, then the cover unless `flagged` is set, then the video, then
     * submit. Each upload branch starts or reattaches one transfer and stops; its completion sends
     * OP_SAVED, which calls this method again. For example, with the gif at -2 and the cover at -1
     * it starts the cover upload; once that finishes, the cover reads -2 and the video comes next.
     */
    private void advanceTask(final ProjectEntry entry) {
        if (!entry.project.isEmpty() && TextUtils.isEmpty(entry.project.videoPath)) {
            // The null check prevents a second combine from starting while one is already running
            // for this entry.
            if (entry.combineTask == null) {
                entry.combineTask = new CombineTask(entry.project, this, entry);
                entry.combineTask.start();
            }
        } else {
            // 上传状态：-1 尚未上传，-2 已上传完成，其余为进行中的上传任务 id
            int localCode = entry.project.gifUrlState();

            if (localCode == -1 && entry.project.gifPath != null) {
                uploadFile(entry);
            } else if (localCode != -2) {
                // The state holds a running task id, so a listener is reattached to that upload
                // rather than starting a new one.
                entry.startTransfer(localCode, KIND_PRIMARY);
            } else {
                if (!entry.project.flagged && entry.project.coverPath != null) {
                    localCode = entry.project.coverUrlState();

                    if (localCode == -1) {
                        uploadCover(entry);
                        return;
                    }

                    if (localCode != -2) {
                        entry.startTransfer(localCode, KIND_SECONDARY);
                        return;
                    }
                }

                localCode = entry.project.videoUrlState();

                if (localCode == -1 && entry.project.videoPath != null) {
                    uploadSource(entry);
                } else if (localCode != -2) {
                    entry.startTransfer(localCode, KIND_REMOTE);
                } else if (!entry.uploading
                        && entry.project.status != 1) {
                    // Progress is capped at 99 until the submit succeeds; it is persisted only
                    // when `setProgress` returns true.
                    if (entry.project.setProgress(99.0)) {
                        taskQueue.send(taskQueue.obtainMessage(OP_UPLOAD, entry));
                    }
                    entry.uploading = true;
                    RecommendRemote.submitItem(entry.project.data2, entry.project.gifUrl,
                            entry.project.coverUrl, entry.project.videoUrl,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject jsonObject) {
                                    entry.uploading = false;
                                    try {
                                        // The returned resource id is stored when present; a
                                        // response without it is still treated as success below.
                                        String resid = jsonObject.getJSONArray("resource")
                                                .getJSONObject(0).getString("id");
                                        entry.project.setResid(resid);
                                    } catch (Exception e) {

                                    }

                                    // Status 1 makes OP_DELETE remove the database row after
                                    // notifying observers.
                                    entry.project.setStatus(1);

                                    taskQueue.send(taskQueue.obtainMessage(OP_DELETE, entry));
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    entry.uploading = false;
                                    // Status 5 is above 3, so `startProject` can retry this
                                    // project later.
                                    entry.project.setStatus(5);
                                    taskQueue.send(taskQueue.obtainMessage(OP_DELETE, entry));
                                }
                            });
                }
            }
        }
    }

    /**
     * 生成项目目录路径：<项目根目录>/<md5(name)_timestamp>，已存在时追加 -序号
     *
     * @param name 用于生成目录名的字符串
     * @return 项目路径
     */
    private static String allocateProjectPath(String name) {
        final File root = getProjectRootDir();
        // `mkdir` creates only the last path element, so the home directory must already exist.
        if (!root.exists())
            root.mkdir();
        String basePath = root.getPath() + File.separator + Md5Util.md5(name) + "_"
                + System.currentTimeMillis();
        File dir = StorageFiles.fromPath(basePath);
        int count = 0;
        // Tries base-0, base-1 and so on for up to 9999 candidates; if all are taken, the last
        // candidate is returned even though it exists.
        while (dir.exists() && count < 9999) {
            dir = StorageFiles.fromPath(basePath + "-" + count);
            count++;
        }
        return dir.getPath();
    }

    /**
     * Resolves to <home dir>/project, under which each project gets its own directory.
     */
    public static File getProjectRootDir() {
        final String projectRoot =
                PathManager.getInstance().getHomeDir() + File.separator + "project";
        return StorageFiles.fromPath(projectRoot);
    }

    /**
     * Runtime state of one project while it moves through the pipeline. `kind` records which URL
     * the current `listener` fills, `uploading` guards the submit, and `cancelled` is volatile
     * because upload status callbacks read it after `release`.
     */
    private class ProjectEntry {
        RecordProject project;
        TransferListener listener;
        int kind;
        protected CombineTask combineTask;
        boolean uploading;
        volatile boolean cancelled;

        /**
         * Safe to call repeatedly; after it runs no transfer is tracked.
         */
        void cancelTransfer() {
            if (listener != null) {
                listener.unregister();
                listener = null;
            }
        }

        /**
         * Replaces any previous listener, so at most one upload is watched per entry at a time.
         */
        void startTransfer(int taskId, int kind) {
            cancelTransfer();

            this.kind = kind;

            this.listener = new TransferListener(taskId, this);
            this.listener.register();
        }

        /**
         * Cancels the combine and any running uploads, but unlike `releaseResources` it leaves the
         * stored URL states untouched.
         */
        void release() {
            cancelled = true;
            if (combineTask != null) {
                combineTask.cancelled = true;
                combineTask = null;
            }

            int taskId = project.gifUrlState();

            if (taskId >= 0) {
                transferManager.cancelUpload(taskId, null);
            }

            taskId = project.coverUrlState();

            if (taskId >= 0) {
                transferManager.cancelUpload(taskId, null);
            }

            taskId = project.videoUrlState();

            if (taskId >= 0) {
                transferManager.cancelUpload(taskId, null);
            }
        }

        /**
         * A null task means the upload is no longer known: the matching URL is blanked so a
         * restart uploads it again, and status 4 makes the project eligible for `startProject`.
         * Status 0 stores the final URL and sends OP_SAVED to advance. Statuses 10 and 14 end the
         * transfer with project status 3 or 4. Any other update only reports progress, and only
         * for the video.
         */
        void onTransferProgress(long taskId, TransferTask task) {
            if (task == null) {
                cancelTransfer();
                project.setStatus(4);

                if (kind == KIND_PRIMARY) {
                    project.setGifUrl("");
                } else if (kind == KIND_SECONDARY) {
                    project.setCoverUrl("");
                } else {
                    project.setVideoUrl("");
                }

                taskQueue.send(taskQueue.obtainMessage(OP_DELETE, this));
            } else {
                if (task.status == 0) {
                    cancelTransfer();
                    if (kind == KIND_PRIMARY) {
                        project.setGifUrl(task.url);
                    } else if (kind == KIND_SECONDARY) {
                        project.setCoverUrl(task.url);
                    } else {
                        project.setVideoUrl(task.url);
                    }
                    taskQueue.send(taskQueue.obtainMessage(OP_SAVED, this));
                } else if (task.status == 10
                        || task.status == 14) {
                    cancelTransfer();

                    if (task.status == 10) {
                        project.setStatus(3);
                    } else {
                        project.setStatus(4);
                    }

                    taskQueue.send(taskQueue.obtainMessage(OP_DELETE, this));
                } else if (kind == KIND_REMOTE) {
                    if (project.setProgress(task.progress)) {
                        taskQueue.send(taskQueue.obtainMessage(OP_UPLOAD, this));
                    }
                }
            }
        }
    }

    /**
     * Forwards updates only for its own task id; after `unregister` the id is -1, so late updates
     * for the old task are ignored.
     */
    private class TransferListener extends TaskRegistry.Listener {
        ProjectEntry entry;
        int taskId = -1;

        TransferListener(int taskId, ProjectEntry entry) {
            this.taskId = taskId;
            this.entry = entry;
        }

        void unregister() {
            transferManager.removeUploadListener(taskId, this);
            taskId = -1;
        }

        void register() {
            // With -1 nothing is attached, so an entry given that id watches no upload.
            if (taskId != -1) {
                transferManager.fetchUpload(taskId, this);
            }
        }

        @Override
        public void onUpdate(long _id, TransferTask transferTask) {
            if (taskId == _id) {
                entry.onTransferProgress(_id, transferTask);
            }
        }
    }

    /**
     * 项目目录及其各子目录、文件的路径，可通过 Parcel 传递
     */
    public static class ProjectPath implements Parcelable {

        public String rootDir;
        public String atDir;
        public String ctDir;
        public String gifDir;
        public String videoPath;
        public Bundle extras;

        public ProjectPath(String projectNonce) {
            rootDir = allocateProjectPath(projectNonce);
            atDir = rootDir + File.separator + ".at";
            ctDir = rootDir + File.separator + ".ct";
            // This is a file path, not a directory, so `ensureDirs` does not create it.
            videoPath = rootDir + File.separator + "cropvideo.mp4";
            gifDir = rootDir + File.separator + ".gif";
        }

        /**
         * `mkdirs` also creates any missing parents; existing directories are left as they are and
         * failures are ignored.
         */
        public void ensureDirs() {
            File dest = new File(rootDir);
            if (!dest.exists()) {
                dest.mkdirs();
            }
            dest = new File(atDir);
            if (!dest.exists()) {
                dest.mkdirs();
            }
            dest = new File(ctDir);
            if (!dest.exists()) {
                dest.mkdirs();
            }
            dest = new File(gifDir);
            if (!dest.exists()) {
                dest.mkdirs();
            }
        }

        /**
         * Fields must be read in exactly the order `writeToParcel` writes them, or they would be
         * assigned to the wrong fields.
         */
        protected ProjectPath(Parcel in) {
            rootDir = in.readString();
            atDir = in.readString();
            ctDir = in.readString();
            gifDir = in.readString();
            videoPath = in.readString();
            extras = in.readBundle(getClass().getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(rootDir);
            dest.writeString(atDir);
            dest.writeString(ctDir);
            dest.writeString(gifDir);
            dest.writeString(videoPath);
            dest.writeBundle(extras);
        }

        public static final Creator<ProjectPath> CREATOR = new Creator<ProjectPath>() {
            @Override
            public ProjectPath createFromParcel(Parcel in) {
                return new ProjectPath(in);
            }

            @Override
            public ProjectPath[] newArray(int size) {
                return new ProjectPath[size];
            }
        };

    }

}
