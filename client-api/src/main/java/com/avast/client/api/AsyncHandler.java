/*
 * Fixes the generic handler's response type to HttpResponse and offers a handler that does nothing
 * but trace-log.
 */
package com.avast.client.api;

public abstract class AsyncHandler extends GenericAsyncHandler<com.avast.client.api.HttpResponse> {

	/**
	 * Each call builds a new handler; a cancellation falls back to the inherited onCancel, which
	 * does nothing.
	 */
	public static AsyncHandler noop() {
		return new AsyncHandler() {
			@Override
			public void onFail(Throwable e) {
				LOG.trace("Asynchandler NOOP failure", e);
			}

			@Override
			public void onComplete(HttpResponse result) {
				LOG.trace("Asynchandler NOOP success");
			}
		};
	}
}
