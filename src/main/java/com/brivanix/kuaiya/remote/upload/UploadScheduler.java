/*
 * Queues upload tasks and runs at most maxConcurrent of them at once, each on its own Uploader
 * thread. enqueue marks a task with status 2 and adds it to the waiting list. scheduleNext moves
 * waiting tasks into the running list while slots are free and pausedCount is zero, and
 * taskFinished frees a slot and pulls in the next task. Both lists are accessed only under lock.
 * In this class only taskFinished removes a task from runningTasks, so each started upload must
 * end with that call.
 */
package com.brivanix.kuaiya.remote.upload;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

public class UploadScheduler {


    private int maxConcurrent;
    /**
     * Public and never changed here; while it is not zero, scheduleNext starts nothing.
     */
    public int pausedCount;
    private List<TransferTask> runningTasks;
    private List<TransferTask> waitingTasks;
    private UploadListener listener;
    private Object lock = new Object();

    private Context context;

    public UploadScheduler(Context context, UploadListener callback, int maxConcurrent) {
        runningTasks = new LinkedList<TransferTask>();
        waitingTasks = new LinkedList<TransferTask>();
        this.maxConcurrent = maxConcurrent;
        pausedCount = 0;
        listener = callback;
        this.context = context;
    }

    /**
     * The active flag stops a second Uploader from starting for the same task. Status 1 is
     * persisted through onStateChanged before the thread starts.
     */
    private boolean startTask(TransferTask task, UploadListener callback) {
        if (!task.active) {
            if (task.status != 1) {
                task.setStatus(1);
                listener.onStateChanged(task);
            }
            task.attempts = 0;
            task.active = true;
            new Uploader(context, task, callback);
            return true;
        }
        return false;
    }

    /**
     * Takes no lock itself, and it persists the status through the listener only when the status
     * really changes.
     */
    void updateStatus(TransferTask task, int status) {
        if (task.status != status) {
            task.setStatus(status);
            listener.onStateChanged(task);
        }
    }

    /**
     * When startTask refuses an already active task, that task has already been removed from
     * waitingTasks, so it is dropped and the next one is tried.
     */
    private void launchTask(TransferTask task) {
        if (startTask(task, listener)) {
            runningTasks.add(task);
        } else {
            scheduleNext();
        }
    }

    public void enqueue(TransferTask task) {

        synchronized (lock) {
            // contains uses TransferTask.equals, so a second task with the same rowId is ignored.
            if (runningTasks.contains(task) || waitingTasks.contains(task))
                return;
            updateStatus(task, 2);
            waitingTasks.add(task);
            scheduleNext();
        }
    }

    /**
     * A running task is only flagged and stays in runningTasks until its Uploader reaches
     * taskFinished. A waiting task is removed without any status change. Returns null when neither
     * list has the rowId.
     */
    public TransferTask cancelTask(long rowId) {
        synchronized (lock) {
            for (TransferTask task : runningTasks) {
                if (task.rowId == rowId) {
                    task.cancel();
                    return task;
                }
            }
            for (TransferTask task : waitingTasks) {
                if (task.rowId == rowId) {
                    waitingTasks.remove(task);
                    return task;
                }
            }
            return null;
        }
    }

    /**
     * Callers hold lock. The loop returns right after removing an element, so the iterator is
     * never advanced past a removal. Example: with maxConcurrent 2, one task running and three
     * waiting, the first waiting task starts and the recursive call finds 2 running and stops.
     */
    private void scheduleNext() {
        if (pausedCount == 0 && runningTasks.size() < maxConcurrent) {
            for (TransferTask task : waitingTasks) {
                if (runningTasks.size() < maxConcurrent) {
                    waitingTasks.remove(task);
                    launchTask(task);
                    scheduleNext();
                    return;
                }
            }
        }
    }


    /**
     * Clearing active lets the same task be started again if it is enqueued later.
     */
    public void taskFinished(TransferTask task) {
        synchronized (lock) {
            task.active = false;
            runningTasks.remove(task);
            scheduleNext();
        }
    }

}
