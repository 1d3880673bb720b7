/*
 * Base for a unit of work: setRequest and setCallback store state, and the package-private start
 * hands the stored request to the subclass's process, which reports through getCallback.
 */
package com.brivanix.library.async;

public abstract class Interactor<Q extends Interactor.Request2, P extends Interactor.Response2> {
	private Q request;
	private Callback<P> callback;

	public void setRequest(Q request) {
		this.request = request;
	}

	public Callback<P> getCallback() {
		return callback;
	}

	public void setCallback(Callback<P> callback) {
		this.callback = callback;
	}

	void start() {
		process(request);
	}

	protected abstract void process(Q request);

	public interface Request2 {

	}

	public interface Response2 {

	}

	public interface Callback<R> {
		public void onSuccess(R result);

		public void onFailure();
	}
}
