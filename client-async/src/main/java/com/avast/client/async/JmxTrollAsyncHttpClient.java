/*
 * Wraps another AsyncHttpClient and can simulate faults, driven by three values set through JMX
 * operations: a host that refuses connections, a request that times out, or delayed delivery of
 * real results to the handler. execute asks doTrolling first and returns any future it produces.
 * Otherwise the request goes to the wrapped client unchanged. Retries, the failure detector, the
 * closed state and the callback executor all delegate to the wrapped client. The base-class hooks
 * handleSingleRequest and toFinalRequest throw IllegalStateException, and execute as overridden
 * here does not call them.
 */
package com.avast.client.async;

import com.avast.client.api.AsyncHandler;
import com.avast.client.api.AsyncHttpClient;
import com.avast.client.api.FailureDetector;
import com.avast.client.api.HttpRequest;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.base.ClientsAsyncBase;
import com.avast.client.api.defaultimpl.HttpRequestWithContext;
import com.avast.client.api.defaultimpl.HttpResponseWithContext;
import com.avast.client.api.defaultimpl.InternalHttpRequest;
import com.avast.client.api.exceptions.ClientClosedException;
import com.avast.jmx.JMXOperation;
import com.avast.utils.ChainableFuture;
import com.google.common.util.concurrent.Futures;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.client.methods.HttpUriRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmxTrollAsyncHttpClient extends ClientsAsyncBase<HttpUriRequest> implements AsyncHttpClient {

	protected static final Logger logger = LoggerFactory.getLogger(JmxTrollAsyncHttpClient.class);

	protected final AsyncHttpClient asyncHttpClient;
	/**
	 * Initially false. When true, it takes priority over both delay settings.
	 */
	protected AtomicBoolean hostDown = new AtomicBoolean(false);
	/**
	 * Delay in milliseconds before the handler is told of a simulated timeout. A value of zero or
	 * less disables the simulation.
	 */
	protected AtomicLong requestTimeoutHolder = new AtomicLong(0);
	/**
	 * Delay in milliseconds applied to handler callbacks for real requests. A value of zero or
	 * less disables it.
	 */
	protected AtomicLong requestHolder = new AtomicLong(0);

	public JmxTrollAsyncHttpClient(AsyncHttpClient asyncHttpClient, String defaultRequestName) {
		// The base class receives the wrapped client's resolver and metrics, an empty list, and
		// the callback executor only when that executor is an ExecutorService (null otherwise).
		super(asyncHttpClient.getDnsResolver(), defaultRequestName, new ArrayList<>(0),
				(asyncHttpClient.getDefaultCallbackExecutor() instanceof ExecutorService) ?
						(ExecutorService) asyncHttpClient.getDefaultCallbackExecutor() : null,
				asyncHttpClient.getClientMetrics());
		this.asyncHttpClient = asyncHttpClient;
	}

	@JMXOperation
	public boolean setHostDown(boolean newState){
		hostDown.set(newState);
		return true;
	}

	@JMXOperation
	public boolean getHostDownState(){
		return hostDown.get();
	}

	@JMXOperation
	public boolean setRequestTimeoutHolder(Long millis){
		// A null argument fails on unboxing with a NullPointerException.
		requestTimeoutHolder.set(millis);
		return true;
	}

	@JMXOperation
	public Long getRequestTimeoutHolder(){
		return requestTimeoutHolder.get();
	}

	@JMXOperation
	public boolean setRequestHolder(Long millis){
		requestHolder.set(millis);
		return true;
	}

	@JMXOperation
	public Long getRequestHolder(){
		return requestHolder.get();
	}

	/**
	 * Send request asynchronously
	 * @param handler - null means AsyncHandler.noop() while trolling
	 */
	@Override
	public ChainableFuture<HttpResponse> execute(
			final HttpRequest request,
			final AsyncHandler handler,
			final FailureDetector chainedFailureDetector
	) throws ClientClosedException {

		final ChainableFuture<HttpResponse> result = doTrolling(handler, request, chainedFailureDetector);
		// A null result means no fault is active.
		if(result != null) return result;

		return asyncHttpClient.execute(request, handler, chainedFailureDetector);
	}

	protected ChainableFuture<HttpResponseWithContext> handleSingleRequest(InternalHttpRequest<HttpUriRequest> request){
		throw new IllegalStateException("Should not happen");
	}

	protected InternalHttpRequest<HttpUriRequest> toFinalRequest(final HttpRequestWithContext originalRequest, final InetSocketAddress finalTarget){
		throw new IllegalStateException("Should not happen");
	}

	private ChainableFuture<HttpResponse> doTrolling(AsyncHandler providedHandler, HttpRequest request, FailureDetector chainedFailureDetector) throws ClientClosedException {
		// A null handler is replaced with a no-op, so the branches below can notify it without
		// null checks.
		final AsyncHandler handler = providedHandler != null ? providedHandler : AsyncHandler.noop();
		final HttpRequestWithContext requestWithContext = new HttpRequestWithContext(request);
		if(hostDown.get()){
			// The handler is notified on the calling thread before the future is returned. The
			// returned future has already failed with its own ConnectException, so get throws
			// without waiting.
			handler.failed(new ExecutionException(new ConnectException("Connection refused")));
			return new HttpResponseFuture(
					requestWithContext.getUri(),
					InetAddress.getLoopbackAddress(), "", 0L, requestWithContext.getRequestContexts(), Futures.<org.apache.http.HttpResponse>immediateFailedFuture(
					new ConnectException("Connection refused"))).toChainable();
		}
		if(requestTimeoutHolder.get() > 0){

			// Starts one new thread per request. It sleeps for the current setting and then
			// reports a SocketTimeoutException to the handler. If the sleep is interrupted, the
			// error is logged and the handler is notified early. The returned future fails
			// immediately, so only the handler sees the delay.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(requestTimeoutHolder.get());
					} catch (Exception ex) {
						logger.error("Cannot sleep thread for request.");
					}
					handler.failed(new ExecutionException(new SocketTimeoutException()));
				}
			}).start();

			return new HttpResponseFuture(
					requestWithContext.getUri(),
					InetAddress.getLoopbackAddress(), "", 0L, requestWithContext.getRequestContexts(), Futures.<org.apache.http.HttpResponse>immediateFailedFuture(
					new SocketTimeoutException())).toChainable();
		}
		if(requestHolder.get() > 0){
			// The request really runs on the wrapped client, but each callback sleeps for
			// requestHolder milliseconds before forwarding. That sleep blocks whichever thread
			// delivers the callback.
			return asyncHttpClient.execute(requestWithContext, new AsyncHandler() {
				public void onFail(Throwable e) {
					try {
						Thread.sleep(requestHolder.get());
					} catch (Exception ex) {
						logger.error("Cannot sleep thread for request.");
					}
					handler.failed(e);
				}
				@Override
				public void onComplete(HttpResponse result) {
					try {
						Thread.sleep(requestHolder.get());
					} catch (Exception ex) {
						logger.error("Cannot sleep thread for request.");
					}
					handler.completed(result);
				}
			}, chainedFailureDetector);
		}
		return null;
	}

	@Override
	public int getRetries() {
		return asyncHttpClient.getRetries();
	}

	@Override
	public AsyncHttpClient setRetries(final int retries) {
		// These setters return this decorator rather than the wrapped client, so chained calls
		// stay on the decorator.
		asyncHttpClient.setRetries(retries);
		return this;
	}

	@Override
	public AsyncHttpClient setFailureDetector(final FailureDetector failureDetector) {
		asyncHttpClient.setFailureDetector(failureDetector);
		return this;
	}

	@Override
	public FailureDetector getFailureDetector() {
		return asyncHttpClient.getFailureDetector();
	}

	@Override
	public boolean isClosed() {
		return asyncHttpClient.isClosed();
	}

	/**
	 * Closes the wrapped client, which isClosed then reports.
	 */
	public void closeClient() throws IOException {
		asyncHttpClient.close();
	}

	@Override
	public Executor getDefaultCallbackExecutor() {
		return asyncHttpClient.getDefaultCallbackExecutor();
	}
}
