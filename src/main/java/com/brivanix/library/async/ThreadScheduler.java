package com.brivanix.library.async;

import android.os.Handler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadScheduler implements Scheduler {
	/**
	 * Handler() binds to the looper of the constructing thread, so construct this on the main
	 * thread for callbacks to arrive there.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Up to 4 threads plus 2 queued tasks; with the default abort policy, a seventh concurrent
	 * task throws RejectedExecutionException from execute.
	 */
	ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2));

	@Override
	public void execute(Runnable runnable) {
		executor.execute(runnable);
	}

	@Override
	public <V extends Interactor.Response2> void deliverResult(final V response, final Interactor.Callback<V> callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(response);
			}
		});
	}

	@Override
	public <V extends Interactor.Response2> void deliverError(final Interactor.Callback<V> callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure();
			}
		});
	}

}
