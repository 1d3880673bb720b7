/*
 * Moves recording projects through a fixed pipeline: an optional prepare step, then three uploads
 * (the at, gif and crop files) run one after another through the shared TransferManager, then a
 * publish call through RecordApi. Public methods post their work onto the WorkHandler. Transfer,
 * prepare and publish callbacks turn their outcomes into WorkMessages, so the items list, the
 * listeners and store writes are changed inside the worker's handlers. Each RecordItem pairs a
 * stored ProjectInfo with at most one TransferListener, and after every stage processItem re-reads
 * the task ids to choose the next step. The items list exists only after ACTION_LOAD, which the
 * constructor queues, has been handled.
 */
package com.brivanix.kuaiya.recordtool.project;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.mvp.api.RecordApi;
import com.brivanix.kuaiya.remote.transfer.TaskCallback;
import com.brivanix.kuaiya.remote.transfer.TransferManager;
import com.brivanix.kuaiya.remote.transfer.TransferObserver;
import com.brivanix.kuaiya.remote.transfer.TransferTask;
import com.brivanix.library.config.StorageConfig;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.storage.StorageFiles;
import com.brivanix.library.util.NameEncoder;
import com.brivanix.library.worker.WorkHandler;
import com.brivanix.library.worker.WorkMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RecordProjectManager implements ProjectPrepareTask.Callback, WorkHandler.Callback {
    private static RecordProjectManager instance;
    /**
     * Message codes for handleMessage. ACTION_FAILED also serves any outcome that only needs the
     * record saved and listeners told, including a successful publish.
     */
    private static int ACTION_LOAD = 0;
    private static int ACTION_SYNC = 1;
    private static int ACTION_SAVED = 2;
    private static int ACTION_FAILED = 3;
    private static int ACTION_PROGRESS = 4;
    private static int ACTION_ATTACH = 5;
    private ProjectStore store;
    /**
     * Created only when ACTION_LOAD is handled, so it is null until the worker has processed that
     * message.
     */
    private List<RecordItem> items;
    private WorkHandler worker;
    private List<ProjectListener> listeners = new ArrayList<>();
    private TransferManager remote;
    /**
     * Upload slot a RecordItem is watching: first is the at upload, second the gif, third the crop
     * video. Only the third reports progress.
     */
    private static int TYPE_FIRST = 0;
    private static int TYPE_SECOND = 1;
    private static int TYPE_THIRD = 2;

    @Override
    public void onPrepareFinished(int result, ProjectPrepareTask task) {
        // Hands the prepare outcome to the worker so the item and store are changed in
        // handleMessage like every other state change. arg1 carries the result code and obj the
        // task.
        WorkMessage request = WorkMessage.obtain(worker, ACTION_ATTACH, result, 0, task);
        worker.sendMessage(request);
    }

    /**
     * Synchronized so that concurrent first calls build only one manager, one store and one
     * ACTION_LOAD.
     */
    public static synchronized RecordProjectManager getInstance() {
        if (instance == null) {
            instance = new RecordProjectManager();
        }
        return instance;
    }

    private RecordProjectManager() {
        store = new ProjectStore(AppContext.getContext());
        worker = new WorkHandler(this);
        remote = TransferManager.getInstance(AppContext.getContext());
        // Sent before the instance is returned, so it is queued ahead of any work a caller posts
        // through this manager.
        worker.sendEmptyMessage(ACTION_LOAD);
    }

    public void addListener(final ProjectListener listener) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                // A listener that is already present is ignored, so onRegistered fires only on its
                // first add.
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                    listener.onRegistered();
                }
            }
        });
    }

    public void removeListener(final ProjectListener listener) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                listeners.remove(listener);
            }
        });
    }

    /**
     * Reads the store directly on the calling thread, not through the worker.
     */
    public List<ProjectRecord> getProjects() {
        return store.getRecords();
    }

    public void addProject(final ProjectInfo project, final ProjectCallback callback) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                // The record is inserted before processing starts. Listeners and the callback are
                // told only after the first stage has been started or queued.
                store.insert(project);
                RecordItem item = new RecordItem();
                item.info = project;
                items.add(item);
                processItem(item);
                for (ProjectListener listener : listeners) {
                    listener.onProjectAdded(project);
                }
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    public void resume(final int id) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                resumeOrCreate(id);
            }
        });
    }

    public void scanDirectory(final File dir) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                //删除多余文件夹
                File[] files = dir.listFiles();
                // listFiles returns null when dir is not a readable directory, and in that case
                // nothing is deleted.
                if (files != null) {
                    for (File file : files) {
                        if (file.exists() && file.isDirectory()) {
                            //检测是否属于项目
                            if (!store.containsPath(file.getPath())) {
                                // Any subdirectory whose path the store does not know is removed
                                // with all its contents. Plain files at this level are left alone.
                                deleteRecursive(file);
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Only projects with status above 3 can be resumed. An item already in memory is reused, and
     * otherwise the stored record is loaded and added to items. An unknown id, or a project at
     * status 3 or lower, leaves everything unchanged.
     */
    private void resumeOrCreate(final int id) {
        RecordItem item = null;
        for (RecordItem i : items) {
            if (i.info.id == id && i.info.status > 3) {
                item = i;
                break;
            }
        }
        if (item == null) {
            ProjectInfo info = store.get(id);
            if (info != null) {
                if (info.status > 3) {
                    item = new RecordItem();
                    item.info = info;
                    items.add(item);
                }
            }
        }
        if (item != null) {
            // Sets the item back to status 2, the status ACTION_LOAD restarts. Live remote tasks
            // are dropped and their values cleared before the store update and processItem.
            item.info.setStatus(2);
            syncPaths(item.info);
            store.update(item.info, item.info.id);
            processItem(item);

            for (ProjectListener listener : listeners) {
                listener.onProjectChanged(item.info);
            }
        }
    }


    /**
     * For each of the three slots that holds a live task id (0 or more), removes that transfer and
     * clears the stored value. Slots at -1 or -2 are kept as they are.
     */
    private void syncPaths(ProjectInfo info) {
        int atTaskId = info.getAtTaskId();
        if (atTaskId >= 0) {
            remote.removeTask(atTaskId, null);
            info.setAtValue("");
        }
        int gifTaskId = info.getGifTaskId();
        if (gifTaskId >= 0) {
            remote.removeTask(gifTaskId, null);
            info.setGifValue("");
        }
        int cropTaskId = info.getCropTaskId();
        if (cropTaskId >= 0) {
            remote.removeTask(cropTaskId, null);
            info.setCropValue("");
        }
    }

    /**
     * Depth-first: children go before their parent because File.delete fails on a non-empty
     * directory. Plain files also work, and the delete results are ignored.
     */
    private void deleteRecursive(File dir) {
        if (dir.isDirectory()) {
            File[] child = dir.listFiles();
            if (child != null && child.length > 0) {
                for (File f : child) {
                    deleteRecursive(f);
                }
            }
        }
        dir.delete();
    }


    /**
     * Listeners are told and the callback completes before the item is cancelled and its folder
     * deleted. The store record is removed last.
     */
    public void deleteProject(final int id, final ProjectCallback callback) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                for (ProjectListener listener : listeners) {
                    listener.onProjectDeleted(id);
                }
                RecordItem item = null;
                for (RecordItem record : items) {
                    if (record.info.id == id) {
                        item = record;
                        // Breaking right after remove means the loop never continues over the
                        // changed list.
                        items.remove(record);
                        break;
                    }
                }
                if (callback != null) {
                    callback.onComplete();
                }
                // A project that is not in memory is wrapped from its stored record, so its remote
                // tasks and directory are still cleaned up.
                if (item == null) {
                    ProjectInfo info = store.get(id);
                    if (info != null) {
                        item = new RecordItem();
                        item.info = info;
                    }
                }
                if (item != null) {
                    // The listener is detached before the remote tasks are removed. cancel also
                    // marks any running prepare task and makes late onTaskCreated callbacks remove
                    // their task instead of attaching it.
                    item.release();
                    item.cancel();
                    deleteRecursive(StorageFiles.getFile(item.info.dirPath));
                }
                store.delete(id);
            }
        });
    }

    /**
     * Paths for one project folder, passed between components as a Parcelable: a root from
     * createPath holding .at, .ct and .gif subfolders and a cropvideo.mp4 file.
     */
    public static class ProjectPath implements Parcelable {
        public String rootPath;
        public String atPath;
        public String ctPath;
        public String gifPath;
        public String cropVideoPath;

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

        /**
         * Each call builds a new root from the current time, so two objects made from the same
         * name get different folders. extras stays null here.
         */
        public ProjectPath(String name) {
            rootPath = createPath(name);
            atPath = rootPath + java.io.File.separator + ".at";
            ctPath = rootPath + java.io.File.separator + ".ct";
            cropVideoPath = rootPath + java.io.File.separator + "cropvideo.mp4";
            gifPath = rootPath + java.io.File.separator + ".gif";
        }


        public Bundle extras;

        /**
         * Reads the fields in exactly the order writeToParcel writes them. Changing one order
         * without the other mixes up the paths.
         */
        protected ProjectPath(Parcel in) {
            rootPath = in.readString();
            atPath = in.readString();
            ctPath = in.readString();
            gifPath = in.readString();
            cropVideoPath = in.readString();
            // The ProjectPath class loader is used to unparcel whatever the Bundle holds.
            extras = in.readBundle(getClass().getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(rootPath);
            dest.writeString(atPath);
            dest.writeString(ctPath);
            dest.writeString(gifPath);
            dest.writeString(cropVideoPath);
            dest.writeBundle(extras);
        }

        /**
         * mkdirs also creates missing parents. cropVideoPath is a file path, so it is not created
         * here.
         */
        public void createDirs() {
            File fa = new File(rootPath);
            if (!fa.exists()) {
                fa.mkdirs();
            }
            File fab = new File(atPath);
            if (!fab.exists()) {
                fab.mkdirs();
            }
            File fac = new File(ctPath);
            if (!fac.exists()) {
                fac.mkdirs();
            }
            File fag = new File(gifPath);
            if (!fag.exists()) {
                fag.mkdirs();
            }
        }
    }

    /**
     * Forwards updates for one transfer task id to its RecordItem. A taskId of -1 means not
     * registered.
     */
    private class TransferListener extends TransferObserver.TaskListener {
        int taskId = -1;
        RecordItem item;

        TransferListener(int result, RecordItem item) {
            taskId = result;
            this.item = item;
        }

        void unregister() {
            // Resetting to -1 makes later onTaskChanged calls fail the id check and turns register
            // into a no-op.
            remote.unregisterListener(taskId, this);
            taskId = -1;
        }

        void register() {
            if (taskId != -1) {
                remote.registerListener(taskId, this);
            }
        }

        @Override
        public void onTaskChanged(long id, TransferTask result) {
            // Updates for any other id are ignored.
            if (taskId == id) {
                item.onTaskResult(id, result);
            }
        }
    }

    private class RecordItem {
        TransferListener listener;
        int type;//上传类型 TYPE_FIRST/TYPE_SECOND/TYPE_THIRD
        ProjectInfo info;
        protected ProjectPrepareTask prepareTask;
        /**
         * Set while a publish request is outstanding, so processItem does not send a second one.
         */
        boolean publishing;
        /**
         * Volatile so the flag set by cancel is seen by upload callbacks that may run on another
         * thread.
         */
        volatile boolean cancelled;

        void release() {
            if (listener != null) {
                listener.unregister();
                listener = null;
            }
        }

        /**
         * Replaces any previous listener, so an item watches at most one transfer at a time, and
         * records which slot results belong to.
         */
        void watch(int result, int type) {
            release();
            this.type = type;
            listener = new TransferListener(result, this);
            listener.register();
        }

        /**
         * Unlike syncPaths, this keeps the stored slot values and only stops work.
         */
        void cancel() {
            cancelled = true;
            if (prepareTask != null) {
                prepareTask.cancelled = true;
                prepareTask = null;
            }
            int atTaskId = info.getAtTaskId();
            if (atTaskId >= 0) {
                remote.removeTask(atTaskId, null);
            }
            int gifTaskId = info.getGifTaskId();
            if (gifTaskId >= 0) {
                remote.removeTask(gifTaskId, null);
            }
            int cropTaskId = info.getCropTaskId();
            if (cropTaskId >= 0) {
                remote.removeTask(cropTaskId, null);
            }
        }

        void onTaskResult(long id, TransferTask result) {
            // A null task counts as a failure: the status becomes 4 and the current slot's value
            // is cleared. Any type other than first or second is treated as the crop slot.
            if (result == null) {
                release();
                info.setStatus(4);
                if (type == TYPE_FIRST) {
                    info.setAtValue("");
                } else if (type == TYPE_SECOND) {
                    info.setGifValue("");
                } else {
                    info.setCropValue("");
                }
                WorkMessage task = worker.obtainMessage(ACTION_FAILED, this);
                worker.sendMessage(task);
            } else if (result.status == 0) {
                release();
                if (type == TYPE_FIRST) {
                    info.setAtValue(result.value);
                } else if (type == TYPE_SECOND) {
                    info.setGifValue(result.value);
                } else {
                    info.setCropValue(result.value);
                }
                WorkMessage task = worker.obtainMessage(ACTION_SAVED, this);
                worker.sendMessage(task);
            } else if (result.status == 14 || result.status == 10) {
                release();
                if (result.status == 10) {
                    info.setStatus(3);
                } else {
                    info.setStatus(4);
                }
                WorkMessage task = worker.obtainMessage(ACTION_FAILED, this);
                worker.sendMessage(task);
            } else {
                // Any other transfer status is treated as still running. Only the crop upload
                // reports progress, and a message is sent only when updateProgress returns true.
                if (type == TYPE_THIRD) {
                    boolean isGta = info.updateProgress(result.progress);
                    if (isGta) {
                        WorkMessage task = worker.obtainMessage(ACTION_PROGRESS, this);
                        worker.sendMessage(task);
                    }
                }
            }
        }
    }

    @Override
    public boolean handleMessage(WorkMessage request) {
        if (request.what == ACTION_LOAD) {
            // The filter keeps records at status 2, so only projects that were in progress are
            // picked up again.
            List<ProjectInfo> list = store.query(new ProjectStore.Filter() {
                @Override
                public boolean accept(ProjectInfo info) {
                    return info.status == 2;
                }
            }, true);
            items = new ArrayList<>();
            for (ProjectInfo info : list) {
                RecordItem item = new RecordItem();
                item.info = info;
                items.add(item);
                // Each loaded record is saved again at status 2 and restarted from the task ids it
                // stored.
                if (info.status != 3) {
                    info.setStatus(2);
                    store.update(info, info.id);
                    processItem(item);
                }
            }
        } else if (request.what == ACTION_SYNC) {
            //同步状态
            RecordItem item = (RecordItem) request.obj;
            // Persists the task id an upload callback just stored, so after a restart processItem
            // watches that same transfer instead of uploading again.
            store.update(item.info, item.info.id);
        } else if (request.what == ACTION_SAVED) {
            //远程品保存成功
            RecordItem item = (RecordItem) request.obj;
            store.update(item.info, item.info.id);
            processItem(item);
        } else if (request.what == ACTION_ATTACH) {
            ProjectPrepareTask task = (ProjectPrepareTask) request.obj;
            // Results from a cancelled prepare task, such as one whose project was deleted, are
            // dropped.
            if (!task.cancelled) {
                RecordItem item = (RecordItem) task.getTag();
                if (item != null) {
                    item.prepareTask = null;
                    // An arg1 of 0 means success: the prepare result is stored and the upload
                    // chain starts. Any other code sets status 3 and stops.
                    if (request.arg1 == 0) {
                        item.info.setPrepared(task.getResult());
                        store.update(item.info, item.info.id);
                        processItem(item);
                    } else {
                        item.info.setStatus(3);
                        store.update(item.info, item.info.id);
                        for (ProjectListener listener : listeners) {
                            listener.onProjectChanged(item.info);
                        }
                    }
                }
            }


        } else if (request.what == ACTION_FAILED) {
            RecordItem item = (RecordItem) request.obj;
            store.update(item.info, item.info.id);
            for (ProjectListener listener : listeners) {
                listener.onProjectChanged(item.info);
            }
            // In this class status 1 is set only after a successful publish, so that record leaves
            // the store once listeners have seen it. The item stays in items.
            if (item.info.status == 1) {
                store.delete(item.info.id);
            }
        } else if (request.what == ACTION_PROGRESS) {
            RecordItem item = (RecordItem) request.obj;
            store.update(item.info, item.info.id);
            for (ProjectListener listener : listeners) {
                listener.onProgress(item.info);
            }
        }
        return true;
    }

    /**
     * If the at file is missing, the status is set to 3 and reported through ACTION_FAILED without
     * contacting the transfer manager.
     */
    private void uploadAt(final RecordItem item) {
        File file = new File(item.info.atPath);
        if (!file.exists()) {
            item.info.setStatus(3);
            //文件没找到
            WorkMessage task = worker.obtainMessage(ACTION_FAILED, item);
            worker.sendMessage(task);
            return;
        }
        final TransferTask request = new TransferTask();
        request.setCategory("file");
        request.setFlag(0);
        request.setFile(file.getPath(), file.getName());
        request.setSource("1");
        // onTaskCreated supplies the new task id. If the item was cancelled meanwhile, the task is
        // removed. If the request itself was cancelled, nothing is recorded. Otherwise the id is
        // stored, watched and persisted through ACTION_SYNC.
        remote.addTask(request, new TaskCallback() {
            @Override
            public void onTaskCreated(int result) {
                if (item.cancelled) {
                    remote.removeTask(result, null);
                } else if (!request.isCanceled()) {
                    item.info.setAtValue(ProjectInfo.toTaskValue(result));
                    item.watch(result, TYPE_FIRST);
                    WorkMessage task = worker.obtainMessage(ACTION_SYNC, item);
                    worker.sendMessage(task);
                }
            }
        });
    }

    /**
     * Same flow as uploadAt for the crop file under TYPE_THIRD, except that no existence check is
     * made before the task is queued.
     */
    private void uploadCrop(final RecordItem item) {
        File file = new File(item.info.cropPath);
        final TransferTask request = new TransferTask();
        request.setCategory("file");
        request.setFlag(0);
        request.setFile(file.getPath(), file.getName());
        request.setSource("1");
        remote.addTask(request, new TaskCallback() {
            @Override
            public void onTaskCreated(int result) {
                if (item.cancelled) {
                    remote.removeTask(result, null);
                } else if (!request.isCanceled()) {
                    item.info.setCropValue(ProjectInfo.toTaskValue(result));
                    item.watch(result, TYPE_THIRD);
                    WorkMessage task = worker.obtainMessage(ACTION_SYNC, item);
                    worker.sendMessage(task);
                }
            }
        });
    }

    /**
     * Same flow as uploadAt for the gif file under TYPE_SECOND. File.toString gives the same
     * string as getPath.
     */
    private void uploadGif(final RecordItem item) {
        File file = new File(item.info.gifPath);
        if (!file.exists()) {
            item.info.setStatus(3);
            //文件没找到
            WorkMessage task = worker.obtainMessage(ACTION_FAILED, item);
            worker.sendMessage(task);
            return;
        }
        final TransferTask request = new TransferTask();
        request.setCategory("file");
        request.setFlag(0);
        request.setFile(file.toString(), file.getName());
        request.setSource("1");
        remote.addTask(request, new TaskCallback() {
            @Override
            public void onTaskCreated(int result) {
                if (item.cancelled) {
                    remote.removeTask(result, null);
                } else if (!request.isCanceled()) {
                    item.info.setGifValue(ProjectInfo.toTaskValue(result));
                    item.watch(result, TYPE_SECOND);
                    WorkMessage task = worker.obtainMessage(ACTION_SYNC, item);
                    worker.sendMessage(task);
                }

            }
        });
    }

    /**
     * Chooses the next step from stored state. Items that are not prepared and have no crop path
     * start a prepare task and wait for onPrepareFinished. Otherwise the at, gif and crop slots
     * are checked in that order, and the first one not at -2 is uploaded (-1) or watched. Example:
     * at -2, gif 7, crop -1 watches task 7, and the crop upload waits until a later call sees gif
     * at -2.
     */
    private void processItem(final RecordItem item) {
        if (!item.info.isPrepared() && TextUtils.isEmpty(item.info.cropPath)) {
            // A prepare task that is already running is not started twice.
            if (item.prepareTask == null) {
                item.prepareTask = new ProjectPrepareTask(item.info, this, item);
                item.prepareTask.start();
            }
            return;
        }
        //任务id: -1 需要上传, -2 已完成, 其它为进行中的任务
        int atId = item.info.getAtTaskId();
        if (atId == -1) {
            uploadAt(item);
        } else if (atId != -2) {
            item.watch(atId, TYPE_FIRST);
        } else {
            int gifId = item.info.getGifTaskId();
            if (gifId == -1) {
                uploadGif(item);
            } else if (gifId != -2) {
                item.watch(gifId, TYPE_SECOND);
            } else {
                int cropId = item.info.getCropTaskId();
                if (cropId == -1) {
                    uploadCrop(item);
                } else if (cropId != -2) {
                    item.watch(cropId, TYPE_THIRD);
                } else {
                    //全部处理完毕
                    if (item.info.updateProgress(99.0)) {
                        WorkMessage task = worker.obtainMessage(ACTION_PROGRESS, item);
                        worker.sendMessage(task);
                    }
                    // processItem can run again for the same item, so this stops a second publish
                    // while one is pending or once status 1 is reached.
                    if (!item.publishing && item.info.status != 1) {
                        item.publishing = true;
                        RecordApi.publish(item.info.title, item.info.content, item.info.topic, item.info.extra, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                item.publishing = false;
                                try {
                                    // The id comes from the first element of the response's
                                    // resource array. If that shape is missing, the exception is
                                    // swallowed and the project still moves to status 1.
                                    String id = response.getJSONArray("resource").getJSONObject(0).getString("id");
                                    item.info.setResourceId(id);
                                } catch (Exception e) {
                                }
                                item.info.setStatus(1);
                                WorkMessage task = worker.obtainMessage(ACTION_FAILED, item);
                                worker.sendMessage(task);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                item.publishing = false;
                                // A publish failure sets status 5, which resume accepts because it
                                // is above 3.
                                item.info.setStatus(5);
                                WorkMessage task = worker.obtainMessage(ACTION_FAILED, item);
                                worker.sendMessage(task);
                            }
                        });
                    }
                }
            }
        }
    }


    /**
     * Tries <projectDir>/<encoded id>_<millis> first, then appends -0, -1 and so on until a free
     * name is found. Example: if the base name and base-0 exist but base-1 does not, base-1 is
     * returned. After 9999 tries, base-9998 is returned even if it exists.
     */
    private static String createPath(String id) {
        String name = projectDir().getPath() + java.io.File.separator + NameEncoder.encode(id) + "_" + System.currentTimeMillis();
        File file = StorageFiles.getFile(name);
        int nameCount = 0;
        while (file.exists() && nameCount < 9999) {
            file = StorageFiles.getFile(name + "-" + nameCount);
            nameCount++;
        }
        return file.getPath();
    }

    /**
     * Resolves the project folder under the configured storage root.
     */
    public static File projectDir() {
        return StorageFiles.getFile(StorageConfig.getInstance().getRootPath() + File.separator + "project");
    }
}
