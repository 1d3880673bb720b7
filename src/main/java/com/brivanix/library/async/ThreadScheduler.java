package com.brivanix.library.async;

import android.os.Handler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadScheduler implements Scheduler {
	/**
	 * Handler() binds to the looper of the constructing thread, so construct this on the main
	 * thread for callbacks to arrive there.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Core threads with an unbounded queue; tasks beyond the running threads wait in the
	 * queue instead of being rejected from execute.
	 */
	ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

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
