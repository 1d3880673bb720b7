/*
 * Decides where interactor work runs and on which thread results and failures reach callbacks.
 */
package com.brivanix.library.async;

public interface Scheduler {
	public void execute(Runnable runnable);

	public <V extends Interactor.Response2> void deliverResult(final V result, final Interactor.Callback<V> callback);

	public <V extends Interactor.Response2> void deliverError(final Interactor.Callback<V> callback);
}
