/*
 * Moves task outcomes off the worker thread. Each dispatch wraps the task and a Result in a
 * Dispatch runnable and hands it to a Handler or to an EventListener's post method. When it runs,
 * the runnable calls exactly one of deliverCancel, deliverError or deliverResult. Tasks post their
 * results first and the cancel marker last.
 */
package com.brivanix.kuaiya.remote.manager;

import android.os.Handler;

import com.brivanix.library.event.EventListener;

import java.util.concurrent.Executor;

public class TaskExecutor {

    private final Executor executor;

    public TaskExecutor(Handler handler) {
        executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                // A Handler runs posts in order on its looper, so a task's cancel marker arrives
                // after its earlier results.
                handler.post(command);
            }
        };
    }

    public TaskExecutor(EventListener eventListener) {
        executor = new Executor() {
            @Override
            public void execute(Runnable r) {
                eventListener.post(r);
            }
        };
    }

    public void dispatch(final ManagedTask<?> task, Result<?> res) {
        executor.execute(new Dispatch(task, res));
    }

    public void dispatchError(final ManagedTask<?> task, int errorCode) {
        Result<?> res = Result.error(errorCode);
        executor.execute(new Dispatch(task, res));
    }

    public void dispatchCancel(final ManagedTask<?> task) {
        Result<?> res = Result.error(Result.ERROR_CANCEL);
        executor.execute(new Dispatch(task, res));
    }

    private class Dispatch implements Runnable {

        private final ManagedTask task;
        private final Result result;

        Dispatch(ManagedTask task, Result result) {
            this.task = task;
            this.result = result;
        }

        @Override
        public void run() {
            // Cancellation is checked when the dispatch runs, not when it was posted. A task
            // cancelled in between gets no result or error, only deliverCancel, just as for an
            // ERROR_CANCEL marker.
            if (task.isCancelled()) {
                task.deliverCancel();
            } else {
                // Any other code that is not SUCCESS, such as ERROR_ALL_FAILED, goes to
                // deliverError.
                if (result.errorCode == Result.ERROR_CANCEL) {
                    task.deliverCancel();
                } else if (result.errorCode != Result.SUCCESS) {
                    task.deliverError(result.errorCode);
                } else {
                    task.deliverResult(result.data);
                }
            }
        }
    }
}
