/*
 * The public execute, cancel and isCancelled calls pass through to one private AsyncTask, whose
 * callbacks forward to the overridable methods here.
 */
package com.brivanix.library.util;

import android.os.AsyncTask;

/**
 * An AsyncTask whose execute runs on the shared thread pool, so tasks run side by side.
 */
public abstract class ModernAsyncTask<Params, Progress, Result> {

    private final AsyncTask<Params, Progress, Result> task = new AsyncTask<Params, Progress, Result>() {
        @Override
        protected void onPreExecute() {
            ModernAsyncTask.this.onPreExecute();
        }

        @Override
        protected Result doInBackground(Params... params) {
            return ModernAsyncTask.this.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            ModernAsyncTask.this.onPostExecute(result);
        }
    };

    @SafeVarargs
    public final ModernAsyncTask<Params, Progress, Result> execute(Params... params) {
        // THREAD_POOL_EXECUTOR lets tasks run side by side rather than one after another.
        // AsyncTask allows one execution per instance, so a second execute call throws
        // IllegalStateException.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return this;
    }

    /**
     * Once cancelled, AsyncTask skips onPostExecute, so a cancelled task never reaches this
     * class's onPostExecute.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return task.isCancelled();
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }
}
