package com.avast.client.async;

import com.avast.client.api.exceptions.RequestException;
import com.avast.client.api.exceptions.RequestProcessException;
import com.avast.utils.ChainableFuture;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ResponseFuture cares about exceptions from request processing and converts them into [Ch]RequestRuntimeExceptions which are
 * delivered only on
 * {@code .get(...)} (Await). The thrown runtime exception's {@code .getException()} offers the [Ch]RequestException with
 * the causing exception.
 */
public class ResponseFuture<RESPONSE> {

	/**
	 * Wrapper that exposes failures as the checked RequestException, and only through get().
	 */
	protected static final Logger LOG = LoggerFactory.getLogger(ResponseFuture.class);

	protected final InnerFuture<RESPONSE> innerFuture;

	public ResponseFuture(final InnerFuture<RESPONSE> innerFuture) {
		this.innerFuture = innerFuture;
	}

	public ResponseFuture(final ListenableFuture<RESPONSE> innerFuture) {
		this(new InnerFuture<>(innerFuture));
	}

	/**
	 * Already completed, so get() returns response without blocking.
	 */
	public ResponseFuture(final RESPONSE response) {
		this(new InnerFuture<>(Futures.immediateFuture(response)));
	}

	public boolean cancel(final boolean mayInterruptIfRunning) {
		return innerFuture.cancel(mayInterruptIfRunning);
	}

	public boolean isCancelled() {
		return innerFuture.isCancelled();
	}

	public boolean isDone() {
		return innerFuture.isDone();
	}

	public boolean hasFailed() {
		return innerFuture.hasFailed();
	}

	/**
	 * Throws specific RequestException with cause exception from request processing.
	 *
	 * @return result of the call to the remote endpoint
	 * @throws RequestException (e.g. SocketTimeoutException, TimeoutException, SocketException etc.)
	 */
	public RESPONSE get() throws RequestException {
		// Unwraps the checked RequestException carried by the runtime exception. Anything else
		// becomes RequestProcessException.
		try {
			return innerFuture.get();
		} catch (final RequestException.RequestRuntimeException e) {
			throw e.getException();
		} catch (final Exception e) {
			LOG.debug("Caught exception while processing", e);
			throw new RequestProcessException(e);
		}
	}

	/**
	 * Throws specific RequestException with cause exception from request processing.
	 *
	 * @return result of the call to the remote endpoint
	 * @throws RequestException (e.g. SocketTimeoutException, TimeoutException, SocketException etc.)
	 */
	public RESPONSE get(final long timeout, @NotNull final TimeUnit unit) throws RequestException {
		try {
			return innerFuture.get(timeout, unit);
		} catch (final RequestException.RequestRuntimeException e) {
			throw e.getException();
		} catch (final Exception e) {
			LOG.debug("Caught exception while processing", e);
			throw new RequestProcessException(e);
		}
	}

	/**
	 * Converts {@code ResponseFuture<RESPONSE>} to {@code ResponseFuture<NEW_RESPONSE>}
	 *
	 * @return {@code ResponseFuture<NEW_RESPONSE>}
	 */

	public <NEW_RESPONSE> ResponseFuture<NEW_RESPONSE> transform(final Function<RESPONSE, NEW_RESPONSE> function) {
		// The transformed future is wrapped again, so its get() maps failures the same way.
		return new ResponseFuture<>(innerFuture.transform(function));
	}

	public ChainableFuture<RESPONSE> toFuture() {
		// Standard Future view in which the RequestException from get() becomes the cause of
		// ExecutionException.
		return new ChainableFuture<RESPONSE>(innerFuture) {
			@Override
			public RESPONSE get() throws ExecutionException {
				try {
					return ResponseFuture.this.get();
				} catch (final RequestException e) {
					throw new ExecutionException(e);
				}
			}

			@Override
			public RESPONSE get(final long timeout, @NotNull final TimeUnit unit) throws ExecutionException {
				try {
					return ResponseFuture.this.get(timeout, unit);
				} catch (final RequestException e) {
					throw new ExecutionException(e);
				}
			}
		};
	}
}
