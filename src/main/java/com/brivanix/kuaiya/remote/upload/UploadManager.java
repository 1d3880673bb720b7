/*
 * Queues chat attachment uploads, keeps their state in an upload database and a TaskRegistry, and
 * sends the chat message once its file has been uploaded. Public calls post numbered EventMessages
 * or Runnables to a single UploadWorker, so inserts, cancels and deletes run one after another on
 * that worker. UploadScheduler takes the enqueued tasks and reports back through taskCallback,
 * whose handlers mostly hop onto the worker to update progress and status. Connectivity broadcasts
 * re-run a network check that starts or cancels stored tasks depending on WiFi and each task's
 * networkType.
 */
package com.brivanix.kuaiya.remote.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.es.ui.chat2.MessageUtils;
import com.brivanix.kuaiya.msg.ConversationManager;
import com.brivanix.kuaiya.util.ToastUtils;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.Logger;
import com.brivanix.library.event.EventListener;
import com.brivanix.library.event.EventMessage;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMResultCallback;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 上传管理器,主要给外部模块增加上传任务
 */
public class UploadManager {

    private Context context;
    private TaskRegistry uploadStore;
    private UploadScheduler taskQueue;
    private UploadDatabase uploadDb;
    /**
     * Single thread for this class's state changes. Message codes: 0 add, 3 cancel one, 6 remove
     * by recipient, 7 remove by sender, 8 network check.
     */
    private EventListener worker;
    private static UploadManager instance;
    private BroadcastReceiver networkReceiver;
    private ConnectivityManager connectivityManager;
    /**
     * Main-looper handler used to send the finished chat message.
     */
    private Handler mainHandler;

    /**
     * 上传任务的回调
     */
    private UploadListener taskCallback = new UploadListener() {
        // Finishes a completed upload. It marks the task 100 with status 0, persists it, frees its
        // scheduler slot, then puts the URLs on the chat message and sends it. A null url only
        // frees the scheduler slot, so the task record keeps its previous state.
        @Override
        public void onComplete(final TransferTask task) {
            // Every callback except isCancelled and onStateChanged moves its work onto the worker,
            // so registry and database writes do not race with the add and cancel messages.
            worker.post(new Runnable() {

                @Override
                public void run() {
            if (task != null) {
                if (task.url == null) {
                    Logger.logError("Ferris", "upload success with null url!!!!!!!");
                    taskQueue.taskFinished(task);
                    return;
                }

                // Status 0 is the success status, which onUploadFinished treats as plain
                // completion.
                task.setProgress(100d);
                task.setStatus(0);

                uploadDb.updateTask(task, task.rowId);
                uploadStore.updateEntry(task);

                // Frees the scheduler slot before the message lookup, so a missing message does
                // not keep the slot busy.
                onUploadFinished(0, task);

                // 附件上传成功，准备发送消息
                EMMessage message = ConversationManager.getInstance().findMessage(task.msgId);
                if (message == null) {
                    Logger.logError("Ferris", "upload success msg is not found");
                    return;
                }

                // z_msg_upd marks the attachment as uploaded; the thumbnail URL is set only when
                // the task has one.
                message.setAttribute("z_msg_url", task.url);
                message.setAttribute("z_msg_upd", true);
                if (task.thumbUrl != null) {
                    message.setAttribute("z_msg_t_url", task.thumbUrl);
                }
                ConversationManager.getInstance().saveMessage(message);

                final EMMessage toSend = message;
                // The send is posted to the main thread, and both outcomes broadcast msg_update so
                // chat views refresh.
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        EMChatManager.getInstance().sendMessage(toSend, new EMResultCallback() {

                            @Override
                            public void onSuccess(Object data) {
                                handleSent((EMMessage) data);
                            }

                            public void handleSent(final EMMessage mssage) {
                                LocalBroadcastManager l_manager = LocalBroadcastManager
                                        .getInstance(AppContext.getContext());
                                Intent intent = new Intent("com.brivanix.kuaiya.msg_update");
                                l_manager.sendBroadcast(intent);
                                // Only file messages with z_msg_type 1 report the analytics event,
                                // labelled image; other types report nothing.
                                if (MessageUtils.isFileMessage(mssage)) {
                                    String msgType = null;
                                    if (mssage.getIntAttribute("z_msg_type", 0) == 1) {
                                        msgType = "image";
                                    }
                                    if (msgType != null) {
                                        MobclickAgent.onEvent(context, "sendCloudFileSucc", msgType);
                                    }
                                }
                            }

                            @Override
                            public void onError(int code, String message) {
                                LocalBroadcastManager l_manager_fail = LocalBroadcastManager
                                        .getInstance(AppContext.getContext());
                                Intent intent = new Intent("com.brivanix.kuaiya.msg_update");
                                l_manager_fail.sendBroadcast(intent);
                            }
                        });

                    }

                });
            }
                }

            });

        }

        @Override
        public void onProgress(final TransferTask task, double progress) {
            final double prog = progress;
            // Every progress report is written to both the registry and the database.
            worker.post(new Runnable() {

                @Override
                public void run() {
                    task.setProgress(prog);
                    uploadStore.updateEntry(task);
                    uploadDb.updateTask(task, task.rowId);
                }

            });

        }

        @Override
        public void onFailure(final TransferTask task, final int code, String error) {

            Log.e("Ferris", "manager onError:" + error);

            worker.post(new Runnable() {

                @Override
                public void run() {
                    // Known codes show a matching toast. Other codes show none but still go
                    // through the status mapping below.
                    if (code == 111)
                        ToastUtils.show(context, R.string.toast_chat_file_toobig, Toast.LENGTH_LONG);
                    else if (code == 22) {
                        ToastUtils.show(context, R.string.easemod_dev_prohibit_remote_send, Toast.LENGTH_LONG);
                    } else if (code == 21) {
                        ToastUtils.show(context, R.string.easemod_dev_prohibit_remote_day_toplimit, Toast.LENGTH_LONG);
                    } else if (code == 23) {
                        ToastUtils.show(context, R.string.easemod_dev_prohibit_file_send, Toast.LENGTH_LONG);
                    } else if (code == 112) {
                        ToastUtils.show(context, R.string.easemod_dev_network_available, Toast.LENGTH_LONG);
                    } else if (code == 117) {
                        ToastUtils.show(context, R.string.easemod_dev_server_error, Toast.LENGTH_LONG);
                    } else if (code == 115) {
                        ToastUtils.show(context, R.string.easemod_dev_file_no_exist, Toast.LENGTH_LONG);
                    } else if (code == 116) {
                        ToastUtils.show(context, R.string.easemod_dev_file_unreadable, Toast.LENGTH_LONG);
                    }

                    // 20: 非wifi下的网络失败，连上wifi后重试; 10: 文件不存在
                    int uploadStatus = 14;

                    if (code == 112) {
                        int network = getNetworkType();
                        if (network != ConnectivityManager.TYPE_WIFI) {
                            uploadStatus = 20;
                        }
                    } else if (code == 115) {
                        uploadStatus = 10;
                    }
                    // The slot is released, and a retry for status 19 or 20 is considered, before
                    // the new status is stored on the task.
                    onUploadFinished(uploadStatus, task);
                    task.setStatus(uploadStatus);
                    uploadStore.updateEntry(task);
                    uploadDb.updateTask(task, task.rowId);

                    // failure msg status

                    EMMessage message = ConversationManager.getInstance().findMessage(task.msgId);
                    if (message == null) {
                        Logger.logError("Ferris", "upload success msg is not found");
                        return;
                    }
                    // The chat message is flagged FAIL and saved before the refresh intent is created.
                    message.status = EMMessage.Status.FAIL;
                    ConversationManager.getInstance().saveMessage(message);

                    LocalBroadcastManager l_manager_fail = LocalBroadcastManager.getInstance(AppContext.getContext());
                    Intent intent = new Intent("com.brivanix.kuaiya.msg_update");
                    l_manager_fail.sendBroadcast(intent);
                }

            });

        }

        @Override
        public boolean isCancelled() {
            // The scheduler is never told to stop through this listener.
            return false;
        }

        // Only persists the task. The slot release and message send happen in onComplete.
        @Override
        public void onStateChanged(TransferTask task) {
            // Runs on the caller's thread, not on the worker.
            uploadStore.updateEntry(task);
            uploadDb.updateTask(task, task.rowId);

        }
    };

    private UploadManager(Context context) {
        // Keeps the application context, so the singleton holds no activity.
        this.context = context.getApplicationContext();
        init();
    }

    private void init() {
        uploadDb = new UploadDatabase(context);
        worker = new UploadWorker();
        mainHandler = new Handler(context.getMainLooper());
        uploadStore = new TaskRegistry();
        taskQueue = new UploadScheduler(context, taskCallback, 5);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each connectivity change with an active network schedules a network check 3
                // seconds later; a lost connection schedules nothing.
                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    try {
                        if (connectivityManager.getActiveNetworkInfo() != null) {
                            postTaskDelayed(8, 0, 0, null, 3000);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, filter);

        // Resumes stored tasks at startup when a network is already up.
        if (connectivityManager.getActiveNetworkInfo() != null) {
            postTask(8, 0, 0, null, false);
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one manager; the first caller's
     * context is the one kept.
     */
    public synchronized static UploadManager getInstance(Context context) {
        if (instance == null) {
            instance = new UploadManager(context);
        }
        return instance;
    }

    public boolean addUpload(TransferTask task, StatusListener callback) {
        // Always returns true. The insert and enqueue happen later on the worker, and the callback
        // then receives the row id.
        Logger.logDebug("Ferris", "add upload:" + task.path);
        postTask(0, 0, 0, new UploadArgs(task, callback), false);
        return true;
    }

    private void insertOrUpdate(TransferTask task, StatusListener callback) {
        // A row id of 0 or more means the task is already stored, and the stored copy replaces the
        // passed object; a negative id inserts it as a new row.
        if (task.rowId >= 0) {
            task = uploadDb.getTaskById(task.rowId);
        } else {
            uploadDb.insertTask(task);
        }

        startUpload(task);

        if (callback != null) {
            // The row id is narrowed to int for the callback.
            callback.onStatusChanged((int) task.rowId);
        }
    }

    private void removeUpload(int id, StatusListener callback) {
        // Cancels the task in the scheduler before deleting it, then reports 0 to the callback.
        taskQueue.cancelTask(id);
        uploadDb.delete(id);
        uploadStore.removeEntry(id);
        if (callback != null) {
            callback.onStatusChanged(0);
        }
    }

    private int getNetworkType() {
        // TYPE_DUMMY stands for no usable network, both when none is active and when the query
        // throws.
        int type = ConnectivityManager.TYPE_DUMMY;
        try {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info == null)
                return ConnectivityManager.TYPE_DUMMY;
            type = info.getType();
        } catch (Exception e) {
            type = ConnectivityManager.TYPE_DUMMY;
        }
        return type;
    }

    private void onNetworkChanged() {
        int type = getNetworkType();
        Logger.logInfo("Ferris", "*****network changed to mobile");
        // Off WiFi, tasks with networkType 0 are cancelled and the rest are started; on WiFi every
        // listed task is started. Example: two listed tasks with networkType 0 and 1 on mobile
        // data leave only the second one running.
        if (type != ConnectivityManager.TYPE_WIFI) {
            List<TransferTask> tasks = uploadDb.listTasks(false);
            for (TransferTask task : tasks) {
                if (task.networkType == 0) {
                    taskQueue.cancelTask(task.rowId);
                } else {
                    startUpload(task);
                }
            }
        } else {
            List<TransferTask> tasks = uploadDb.listTasks(false);
            for (TransferTask task : tasks) {
                startUpload(task);
            }
        }
    }

    /**
     * Carries a task or key plus its callback through EventMessage.obj; the message code decides
     * how each field is cast.
     */
    static class UploadArgs {
        Object arg;
        Object callback;

        UploadArgs(Object arg, Object callback) {
            this.arg = arg;
            this.callback = callback;
        }
    }

    /**
     * 根据会话删除任务
     */
    private void removeUploadsForKey(String tag, StatusListener callback) {
        // Cancels and unregisters each task whose recipient matches, then deletes them all in one
        // batch.
        List<TransferTask> tasks = uploadDb.listTasksByTo(tag);
        for (TransferTask task : tasks) {
            taskQueue.cancelTask(task.rowId);
            uploadStore.removeEntry((int) task.rowId);
        }
        uploadDb.delete(tasks);

        if (callback != null) {
            callback.onStatusChanged(0);
        }
    }

    private void cancelUploadsForUser(String key, StatusListener callback) {
        // An empty key removes nothing but still reports 0, so the caller is not left waiting.
        if (TextUtils.isEmpty(key)) {
            if (callback != null) {
                callback.onStatusChanged(0);
            }
        } else {
            List<TransferTask> tasks = uploadDb.listTasksByFrom(key);
            for (TransferTask task : tasks) {
                taskQueue.cancelTask(task.rowId);
                uploadStore.removeEntry((int) task.rowId);
            }
            uploadDb.delete(tasks);

            if (callback != null) {
                callback.onStatusChanged(0);
            }
        }
    }

    private void startUpload(TransferTask task) {
        taskQueue.enqueue(task);
    }

    /**
     * Sends a numbered message to the worker. addFront puts it ahead of queued messages, though
     * every caller here passes false.
     */
    private void postTask(int type, int arg1, int arg2, Object obj, boolean addFront) {
        EventMessage msg = worker.obtainMessage();
        msg.what = type;
        msg.obj = obj;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        if (addFront) {
            worker.sendMessageAtFrontOfQueue(msg);
        } else {
            worker.sendMessage(msg);
        }
    }

    private void postTaskDelayed(int type, int arg1, int arg2, Object obj, long delay) {
        EventMessage msg = worker.obtainMessage();
        msg.what = type;
        msg.obj = obj;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        worker.sendMessageDelayed(msg, delay);
    }

    private class UploadWorker extends EventListener {

        @Override
        public void handleMessage(EventMessage msg) {
            if (msg.what == 0) {
                UploadArgs args = (UploadArgs) msg.obj;
                insertOrUpdate((TransferTask) args.arg, (StatusListener) args.callback);
            } else if (msg.what == 8) {
                onNetworkChanged();
            } else if (msg.what == 7) {
                UploadArgs args = (UploadArgs) msg.obj;
                cancelUploadsForUser((String) args.arg, (StatusListener) args.callback);
            } else if (msg.what == 6) {
                UploadArgs args = (UploadArgs) msg.obj;
                removeUploadsForKey((String) args.arg, (StatusListener) args.callback);
            } else if (msg.what == 3) {
                removeUpload(msg.arg1, (StatusListener) msg.obj);
            }
        }
    }

    /**
     * 结束上传任务，网络类失败时视网络情况重试
     * 
     * @param status
     * @param task
     */
    private void onUploadFinished(int status, TransferTask task) {
        // Every status frees the scheduler slot; only 19 and 20 are then offered for a retry.
        switch (status) {
            case 0: {
                taskQueue.taskFinished(task);
                break;
            }
            case 19:
            case 20: {
                taskQueue.taskFinished(task);
                retryIfNetworkAllows(status, task);
                break;
            }
            default: {
                taskQueue.taskFinished(task);
            }
        }
    }

    /**
     * Re-enqueues right away: status 19 on any active network, status 20 only when the active
     * network is WiFi. With no network nothing happens.
     */
    private void retryIfNetworkAllows(int status, TransferTask task) {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null)
            return;
        if (status == 20) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                taskQueue.enqueue(task);
            }
        } else if (status == 19) {
            taskQueue.enqueue(task);
        }
    }

    public void cancelUpload(long tag, StatusListener listener) {
        // The id travels in arg1 after a narrowing cast to int, so only its low 32 bits reach
        // removeUpload.
        postTask(3, (int) tag, 0, listener, false);
    }

    public void cancelUploadsForKey(String key, StatusListener callback) {
        // Removes, on the worker, all uploads whose recipient equals key.
        postTask(6, 0, 0, new UploadArgs(key, callback), false);
    }

    public void cancelUploadsForUserAsync(String tag, StatusListener callback) {
        // Removes, on the worker, all uploads whose sender equals tag.
        postTask(7, 0, 0, new UploadArgs(tag, callback), false);
    }

    public void fetchUpload(final int id, final TaskRegistry.Listener listener) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                // Reads the stored task on the worker and hands it, together with the listener, to
                // the registry.
                TransferTask task = uploadDb.getTaskById(id);
                uploadStore.addListener(id, task, listener);
            }
        });
    }

    public void removeUploadListener(final int id, final TaskRegistry.Listener listener) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                uploadStore.removeListener(id, listener);
            }
        });
    }

    public void clearUploads(final String tag) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                // Only registry listeners are dropped; the uploads themselves keep running.
                uploadStore.removeListenersByTag(tag);
            }
        });
    }
}
