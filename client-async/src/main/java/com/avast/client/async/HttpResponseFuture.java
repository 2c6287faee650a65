/*
 * Wraps a Guava ListenableFuture of the library's HttpResponse and forwards every Future and
 * listener call to it. The public constructor builds that inner future by converting an Apache
 * HTTP response with ClientHelper.toHttpResponse, using the URI, address, request id, duration and
 * contexts captured when it is built. take adopts a future that is already converted, and failed
 * builds one that has already failed. Listeners and callbacks added without an executor run on
 * FutureUtils.futuresExecutor().
 */
package com.avast.client.async;

import com.avast.client.api.HttpResponse;
import com.avast.client.api.context.ReadableRequestContext;
import com.avast.client.helper.ClientHelper;
import com.avast.utils.ChainableFuture;
import com.avast.utils.FutureUtils;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.InetAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseFuture implements ListenableFuture<HttpResponse> {

	protected static final Logger LOG = LoggerFactory.getLogger(HttpResponseFuture.class);

	/**
	 * Set exactly once per instance, either by the public constructor or by take. It cannot be
	 * final because take assigns it after calling the private constructor.
	 */
	protected ListenableFuture<HttpResponse> internalFuture;

	public HttpResponseFuture(final URI uri,
			final InetAddress address,
			final String requestId,
			final long duration,
			final Map<String, ReadableRequestContext> requestContexts,
			final ListenableFuture<org.apache.http.HttpResponse> internalFuture) {
		// The conversion runs only when the Apache future succeeds. If that future fails, the
		// failure passes through transform, so get throws an ExecutionException that carries the
		// original cause.
		this.internalFuture = Futures.transform(internalFuture, new Function<org.apache.http.HttpResponse, HttpResponse>() {
			@Override
			public HttpResponse apply(org.apache.http.HttpResponse apacheResponse) {
				return ClientHelper.toHttpResponse(uri, address, requestId, duration, requestContexts, apacheResponse);
			}

		});
	}

	/**
	 * Leaves internalFuture null. Only take calls this constructor, and take assigns the field
	 * straight away.
	 */
	private HttpResponseFuture() {
	}

	public static HttpResponseFuture take(final ListenableFuture<HttpResponse> internalFuture) {
		final HttpResponseFuture future = new HttpResponseFuture();
		future.internalFuture = internalFuture;
		return future;
	}

	/**
	 * The result reports isDone as true at once, and get throws an ExecutionException that wraps
	 * ex.
	 */
	public static HttpResponseFuture failed(final Exception ex) {
		return take(Futures.<HttpResponse> immediateFailedFuture(ex));
	}

	@Override
	public boolean cancel(final boolean mayInterruptIfRunning) {
		return internalFuture.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return internalFuture.isCancelled();
	}

	@Override
	public boolean isDone() {
		return internalFuture.isDone();
	}

	@Override
	public HttpResponse get() throws InterruptedException, ExecutionException {
		LOG.debug("Trying to get result");
		try {
			// The finally block logs even when get throws or is interrupted.
			return internalFuture.get();
		} finally {
			LOG.debug("Returning result");
		}
	}

	@Override
	public HttpResponse get(final long timeout, @NotNull final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		Preconditions.checkNotNull(unit, "TimeUnit cannot be null");
		// A timeout of zero or less is rejected with IllegalArgumentException before any waiting,
		// which is stricter than the plain Future contract.
		Preconditions.checkArgument(timeout > 0, "Timeout value has to be larger than 0");
		LOG.debug("Trying to get result");
		try {
			return internalFuture.get(timeout, unit);
		} finally {
			LOG.debug("Returning result");
		}
	}

	@Override
	public void addListener(@NotNull final Runnable listener, @NotNull final Executor executor) {
		internalFuture.addListener(listener, executor);
	}

	public HttpResponseFuture addListener(final Runnable listener) {
		// Returns this so calls can be chained. The listener runs on the shared futures executor.
		addListener(listener, FutureUtils.futuresExecutor());
		return this;
	}

	public ChainableFuture<HttpResponse> toChainable() {
		// Passes this wrapper, not internalFuture, so the chainable view keeps the converted
		// response type.
		return new ChainableFuture<>(this);
	}

	public HttpResponseFuture addCallback(final FutureCallback<HttpResponse> callback) {
		// The callback runs on the shared futures executor. It receives the converted HttpResponse
		// or the failure of the inner future.
		Futures.addCallback(internalFuture, callback, FutureUtils.futuresExecutor());
		return this;
	}
}
