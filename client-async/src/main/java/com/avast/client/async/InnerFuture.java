/*
 * Extends ChainableFuture so that get reports any exception as a RequestRuntimeException. A shared
 * AtomicReference marks the request as failed when it is filled. get checks it before and after
 * blocking on the wrapped future, and a stored exception always wins over a result. Exceptions
 * from the wrapped future are unwrapped so that an existing RequestRuntimeException is rethrown as
 * is, a RequestException is wrapped, and anything else is wrapped in RequestProcessException
 * first. cancel, isCancelled and isDone delegate to the superclass's internalFuture().
 */
package com.avast.client.async;

import com.avast.client.api.FailureDetector;
import com.avast.client.api.exceptions.RequestException;
import com.avast.client.api.exceptions.RequestProcessException;
import com.avast.utils.ChainableFuture;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InnerFuture<RESPONSE> extends ChainableFuture<RESPONSE> {

	protected static final Logger LOG = LoggerFactory.getLogger(InnerFuture.class);

	/**
	 * Shared with whoever built this future. Any non-null value means the request has failed, and
	 * get throws that same instance.
	 */
	protected final AtomicReference<RequestException.RequestRuntimeException> thrownException;

	public InnerFuture(final ListenableFuture<RESPONSE> innerFuture, final AtomicReference<RequestException.RequestRuntimeException> thrownException) {
		super(innerFuture);
		this.thrownException = thrownException;
	}

	public InnerFuture(final ListenableFuture<RESPONSE> innerFuture) {
		// No other object receives this fresh reference, so unless a subclass sets it, hasFailed
		// stays false and only the wrapped future decides the outcome.
		this(innerFuture, new AtomicReference<RequestException.RequestRuntimeException>());
	}

	@Override
	public boolean cancel(final boolean mayInterruptIfRunning) {
		return internalFuture().cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return internalFuture().isCancelled();
	}

	@Override
	public boolean isDone() {
		return internalFuture().isDone();
	}

	public boolean hasFailed() {
		return thrownException.get() != null;
	}

	/**
	 * Throws [Ch]RequestRuntimeException on failure
	 */
	@Override
	public RESPONSE get() throws RequestException.RequestRuntimeException {
		// Fails fast with the stored exception without blocking on the wrapped future.
		if (hasFailed()) {
			throw thrownException.get();
		}
		try {
			LOG.debug("Getting result");
			final RESPONSE response = internalFuture().get();
			LOG.debug("Result received");
			// A failure stored while this thread was blocked is thrown instead of the response the
			// future delivered.
			if (hasFailed()) { // check again because response is blocking
				throw thrownException.get();
			}
			return response;
		} catch (final ExecutionException e) {
			if (e.getCause() != null) {
				// Walks down the cause chain while the next cause is a RequestException or
				// RequestRuntimeException. For example, InvalidResponseException wrapping a
				// RequestException that wraps an IOException stops at the RequestException, which
				// is then thrown inside a RequestRuntimeException. A final cause that is neither
				// type is wrapped in RequestProcessException.
				if (e.getCause() instanceof FailureDetector.InvalidResponseException) {
					Throwable cause = e.getCause();
					while (cause.getCause() != null
							&& (cause.getCause() instanceof RequestException || cause.getCause() instanceof RequestException.RequestRuntimeException)) {
						cause = cause.getCause();
					}
					throw cause instanceof RequestException.RequestRuntimeException
							? (RequestException.RequestRuntimeException) cause
							: new RequestException.RequestRuntimeException(cause instanceof RequestException
									? (RequestException) cause
									: new RequestProcessException(cause));
				}
				// For causes other than InvalidResponseException: an existing runtime wrapper is
				// rethrown unchanged, a checked RequestException is wrapped, and anything else is
				// first wrapped in RequestProcessException.
				if (e.getCause() instanceof RequestException.RequestRuntimeException) {
					throw (RequestException.RequestRuntimeException) e.getCause();
				} else if (e.getCause() instanceof RequestException) {
					throw new RequestException.RequestRuntimeException((RequestException) e.getCause());
				}
				throw new RequestException.RequestRuntimeException(new RequestProcessException(e.getCause()));
			}
			// An ExecutionException with no cause is itself wrapped, so callers still get a
			// RequestRuntimeException.
			LOG.debug("Caught exception while processing", e);
			throw new RequestException.RequestRuntimeException(new RequestProcessException(e));
		} catch (final RequestException.RequestRuntimeException e) {
			throw e;
		} catch (final Exception e) {
			// The stored exception is preferred only when its cause is the very same object as e's
			// cause. This is an identity check, not an equality check.
			if (hasFailed() && thrownException.get().getCause() == e.getCause()) { // check again because response is blocking
				throw thrownException.get();
			}
			// A RuntimeException that carries a request exception as its cause is unwrapped the
			// same way as in the ExecutionException branch.
			if (e.getCause() instanceof RequestException.RequestRuntimeException) {
				throw (RequestException.RequestRuntimeException) e.getCause();
			} else if (e.getCause() != null && e.getCause() instanceof RequestException) {
				throw new RequestException.RequestRuntimeException((RequestException) e.getCause());
			}
			LOG.debug("Caught exception while processing", e);
			throw new RequestException.RequestRuntimeException(new RequestProcessException(e));
		}
	}

	/**
	 * Throws [Ch]RequestRuntimeException on failure
	 */
	@Override
	public RESPONSE get(final long timeout, @NotNull final TimeUnit unit) throws RequestException.RequestRuntimeException {
		// Mirrors get() with the timeout passed straight through. A TimeoutException reaches the
		// generic handler below and ends up inside RequestProcessException unless its cause is a
		// request exception.
		if (hasFailed()) {
			throw thrownException.get();
		}
		try {
			LOG.debug("Getting result");
			final RESPONSE response = internalFuture().get(timeout, unit);
			LOG.debug("Result received");
			if (hasFailed()) { // check again because response is blocking
				throw thrownException.get();
			}
			return response;
		} catch (final ExecutionException e) {
			if (e.getCause() != null) {
				if (e.getCause() instanceof FailureDetector.InvalidResponseException) {
					Throwable cause = e.getCause();
					while (cause.getCause() != null
							&& (cause.getCause() instanceof RequestException || cause.getCause() instanceof RequestException.RequestRuntimeException)) {
						cause = cause.getCause();
					}
					throw cause instanceof RequestException.RequestRuntimeException
							? (RequestException.RequestRuntimeException) cause
							: new RequestException.RequestRuntimeException(cause instanceof RequestException
									? (RequestException) cause
									: new RequestProcessException(cause));
				}
				if (e.getCause() instanceof RequestException.RequestRuntimeException) {
					throw (RequestException.RequestRuntimeException) e.getCause();
				} else if (e.getCause() instanceof RequestException) {
					throw new RequestException.RequestRuntimeException((RequestException) e.getCause());
				}
				throw new RequestException.RequestRuntimeException(new RequestProcessException(e.getCause()));
			}
			LOG.debug("Caught exception while processing", e);
			throw new RequestException.RequestRuntimeException(new RequestProcessException(e));
		} catch (final RequestException.RequestRuntimeException e) {
			throw e;
		} catch (final Exception e) {
			// As in get(), the stored exception wins only if its cause is the same object as the
			// caught exception's cause.
			if (hasFailed() && thrownException.get().getCause() == e.getCause()) { // check again because response is blocking
				throw thrownException.get();
			}
			if (e.getCause() instanceof RequestException.RequestRuntimeException) {
				throw (RequestException.RequestRuntimeException) e.getCause();
			} else if (e.getCause() != null && e.getCause() instanceof RequestException) {
				throw new RequestException.RequestRuntimeException((RequestException) e.getCause());
			}
			LOG.debug("Caught exception while processing", e);
			throw new RequestException.RequestRuntimeException(new RequestProcessException(e));
		}
	}
}
