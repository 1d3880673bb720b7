/*
 * Runs Interactor work either on the Scheduler's worker threads (runAsync, or its alias execute)
 * or on the main looper (postAsync, or its alias submit). Before anything is queued, each call
 * stores the request on the interactor and wraps the caller's callback in a ResultForwarder.
 * Whatever the interactor reports therefore goes back through the scheduler's deliverResult or
 * deliverError instead of reaching the caller directly. getInstance keeps one shared runner built
 * on a ThreadScheduler.
 */
package com.brivanix.library.async;

import android.os.Handler;
import android.os.Looper;

public class AsyncRunner {
	private static AsyncRunner instance;
	/**
	 * Bound to the main looper, so postAsync starts interactors on the UI thread whichever thread
	 * calls it.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private final Scheduler scheduler;

	public AsyncRunner(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	public <T extends Interactor.Request2, R extends Interactor.Response2> void runAsync(final Interactor<T, R> interactor, final T requestParameters,
	                                                                                    final Interactor.Callback<R> callback) {
		// The request and callback live on the interactor itself. A second call on the same
		// interactor before the first start runs replaces what that queued start will read.
		interactor.setRequest(requestParameters);
		interactor.setCallback(new ResultForwarder<R>(callback, this));
		scheduler.execute(new Runnable() {
			@Override
			public void run() {
				interactor.start();
			}
		});
	}

	public <T extends Interactor.Request2, R extends Interactor.Response2> void postAsync(final Interactor<T, R> interactor, final T requestParameters,
	                                                                                      final Interactor.Callback<R> callback) {
		interactor.setRequest(requestParameters);
		interactor.setCallback(new ResultForwarder<R>(callback, this));
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				interactor.start();
			}
		});
	}

	public <T extends Interactor.Request2, R extends Interactor.Response2> void execute(Interactor<T, R> interactor, T requestParameters,
	                                                                                  Interactor.Callback<R> callback) {
		runAsync(interactor, requestParameters, callback);
	}

	public <T extends Interactor.Request2, R extends Interactor.Response2> void submit(Interactor<T, R> interactor, T requestParameters,
	                                                                                 Interactor.Callback<R> callback) {
		postAsync(interactor, requestParameters, callback);
	}

	public <V extends Interactor.Response2> void deliverResult(final V result, final Interactor.Callback<V> callback) {
		// The scheduler decides which thread runs the callback; ThreadScheduler posts it to a
		// handler.
		scheduler.deliverResult(result, callback);
	}

	private <V extends Interactor.Response2> void deliverError(Interactor.Callback<V> callback) {
		scheduler.deliverError(callback);
	}

	public static synchronized AsyncRunner getInstance() {
		if (instance == null) {
			instance = new AsyncRunner(new ThreadScheduler());
		}
		return instance;
	}

	private static final class ResultForwarder<V extends Interactor.Response2> implements Interactor.Callback<V> {

		private final Interactor.Callback<V> callback;
		private final AsyncRunner dispatcher;

		public ResultForwarder(final Interactor.Callback<V> callback, AsyncRunner dispatcher) {
			this.callback = callback;
			this.dispatcher = dispatcher;
		}

		@Override
		public void onSuccess(final V response) {
			dispatcher.deliverResult(response, callback);
		}

		@Override
		public void onFailure() {
			dispatcher.deliverError(callback);
		}
	}
}
