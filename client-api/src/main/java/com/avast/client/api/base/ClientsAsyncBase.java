/*
 * Runs HTTP requests asynchronously on top of ClientsBase. handleRetriedRequest resolves the host
 * and rewrites the request URI, then runs the request interceptors in list order. It binds the
 * result to a socket address and sends it through the subclass's handleSingleRequest, retrying
 * confirmed failures as retryHandler allows. The response interceptors then run in reverse order,
 * and the result is reduced to a plain HttpResponse. Every continuation runs on the shared
 * executor. One SettableFuture per request outlives all retry attempts, and dnsResolver gets a
 * start, success or failure mark for each attempt.
 */
package com.avast.client.api.base;

import com.avast.client.api.AsyncHandler;
import com.avast.client.api.AsyncHttpClient;
import com.avast.client.api.FailureDetector;
import com.avast.client.api.GenericAsyncHandler;
import com.avast.client.api.HttpRequest;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.MonitorableDnsResolver;
import com.avast.client.api.defaultimpl.HttpRequestWithContext;
import com.avast.client.api.defaultimpl.HttpResponseWithContext;
import com.avast.client.api.defaultimpl.InternalHttpRequest;
import com.avast.client.api.exceptions.ClientException;
import com.avast.client.api.exceptions.ClientIOException;
import com.avast.client.api.exceptions.RequestConnectException;
import com.avast.client.api.interceptors.AsyncInternalClient;
import com.avast.client.api.interceptors.AsyncRequestInterceptor;
import com.avast.client.failover.InternalTimerContext;
import com.avast.client.helper.ClientHelper;
import com.avast.client.jmx.ClientMetrics;
import com.avast.utils.ChainableFuture;
import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import org.apache.http.ConnectionClosedException;
import org.apache.http.NoHttpResponseException;

public abstract class ClientsAsyncBase<FINALREQUESTTYPE> extends ClientsBase<ChainableFuture<HttpResponse>, AsyncRequestInterceptor, FINALREQUESTTYPE> implements AsyncHttpClient {

    /**
     * Interceptors receive this client to send their own requests. It resolves the host through
     * dnsResolver and makes a single handleSingleRequest call, with no interceptors, no
     * FailureDetector check and no retry. A resolution IOException is thrown directly as an
     * unchecked ClientIOException rather than returned as a failed future.
     */
    protected final AsyncInternalClient internalClient = new AsyncInternalClient() {
        @Override
        public ChainableFuture<HttpResponseWithContext> execute(final HttpRequestWithContext request) {
            try {
                final URI requestUri = request.getUri();
                final int port = ClientHelper.getPort(requestUri);
                final InetAddress address = dnsResolver.resolve(requestUri.getHost());
                InternalHttpRequest<FINALREQUESTTYPE> finalRequest = toFinalRequest(request, new InetSocketAddress(address, port));
                return handleSingleRequest(finalRequest);
            } catch (IOException e) {
                throw new ClientIOException(e);
            }
        }
    };

    /**
     * All dependencies are stored by ClientsBase; this class adds no fields beyond internalClient.
     */
    protected ClientsAsyncBase(MonitorableDnsResolver dnsResolver, String name, List<AsyncRequestInterceptor> interceptors, Executor executor, ClientMetrics clientMetrics) {
        super(dnsResolver, name, interceptors, executor, clientMetrics);
    }

    @Override
    public ChainableFuture<HttpResponse> execute(HttpRequest request, final AsyncHandler handler, final FailureDetector chainedFailureDetector) throws ClientException {
        // Passes through unchanged to the base implementation, which is what eventually reaches
        // handleRetriedRequest.
        return super.execute(request, handler, chainedFailureDetector);
    }

    @Override
    public ChainableFuture<HttpResponse> execute(HttpRequest request, final AsyncHandler handler) throws ClientException {
        // With no detector given, FailureDetector.acceptAll() is used, so the chained detector
        // adds no extra rejection rules.
        return execute(request, handler, FailureDetector.acceptAll());
    }

    @Override
    public Executor getDefaultCallbackExecutor() {
        // The same executor runs every callback and interceptor stage in this class.
        return executor;
    }

    /**
     * Subclasses send exactly one request per call and report its outcome in the returned future.
     * It is called once per attempt by the retry loop and once per call by internalClient.
     */
    protected abstract ChainableFuture<HttpResponseWithContext> handleSingleRequest(InternalHttpRequest<FINALREQUESTTYPE> request);

    @Override
    protected ChainableFuture<HttpResponse> handleRetriedRequest(final HttpRequest request, final AsyncHandler handler, final FailureDetector chainedFailureDetector) {
        // processingRequests counts requests in flight: it rises here and falls in exactly one of
        // the two callbacks below, on success or failure.
        processedRequests.mark();
        processingRequests.incrementAndGet();
        // The callable runs on executor and returns a ListenableFuture, whose outcome becomes
        // requestFuture's result.
        final ChainableFuture<HttpResponse> requestFuture = ChainableFuture.executedAndDereferenced(new Callable<ListenableFuture<HttpResponse>>() {
            @Override
            public ListenableFuture<HttpResponse> call() throws Exception {
                try {
                    URI requestUri = request.getUri();
                    String host = requestUri.getHost();
                    // The address is resolved once from the original host and reused for every
                    // attempt and after the interceptors, while the port at the send step is read
                    // from the URI the interceptors return.
                    final InetAddress address = getInetAddress(host);
                    requestUri = repairUri(requestUri, address);
                    // The caller's HttpRequest is modified in place, so the interceptors and the
                    // logs see the repaired URI.
                    request.setUri(requestUri);
                    LOG.debug("Final request: " + request);
                    // Stages run in sequence: request interceptors, sending with retries, response
                    // interceptors, conversion. A failure in any stage skips the later ones and
                    // fails requestFuture.
                    return
                            handleRequestInterceptors(new HttpRequestWithContext(request))
                                    .andThen(new AsyncFunction<HttpRequestWithContext, HttpResponseWithContext>() {

                                        @Override
                                        public ListenableFuture<HttpResponseWithContext> apply(final HttpRequestWithContext transformedRequest) throws Exception {

                                            LOG.debug("Request after interceptors: " + transformedRequest);

                                            final InternalHttpRequest<FINALREQUESTTYPE> finalRequest = toFinalRequest(transformedRequest, new InetSocketAddress(address, ClientHelper.getPort(transformedRequest.getUri())));

                                            LOG.debug("Executing request " + transformedRequest.getId());
                                            // The original host name, not the address, is passed
                                            // on so dnsResolver can record timing and health per
                                            // host and address.
                                            return execute(host, finalRequest, handler, chainedFailureDetector);
                                        }
                                    }, executor)
                                    .andThen(new AsyncFunction<HttpResponseWithContext, HttpResponseWithContext>() {

                                        @Override
                                        public ListenableFuture<HttpResponseWithContext> apply(HttpResponseWithContext input) throws Exception {
                                            return handleResponseInterceptors(input);
                                        }
                                    }, executor)
                                    .transform(new Function<HttpResponseWithContext, HttpResponse>() {
                                        @Nullable
                                        @Override
                                        public HttpResponse apply(HttpResponseWithContext input) {
                                            // Drops the context wrapper; callers of the public
                                            // execute only see a basic HttpResponse.
                                            return input.toBasicResponse();
                                        }
                                    }, executor);


                } catch (UnknownHostException e) {
                    LOG.warn("Cannot resolve host '" + request.getHost() + "'", e);
                    // Resolution failed before any attempt was timed, so the reported duration is
                    // 0.
                    return ChainableFuture.failed(new RequestConnectException(e, request.getUri(), 0));
                } catch (Exception e) {
                    LOG.warn("Generic exception caught while executing the request", e);
                    // Returning a failed future instead of throwing keeps the callback below
                    // running, so processingRequests is still decremented.
                    return ChainableFuture.failed(e);
                }
            }
        }, executor);
        requestFuture.addCallback(new FutureCallback<HttpResponse>() {
            @Override
            public void onSuccess(HttpResponse response) {
                // At trace level the full response is logged; otherwise only the request id is
                // logged.
                if (LOG.isTraceEnabled())
                    LOG.trace("Request succeeded (" + request.getId() + ")\n" + response);
                else
                    LOG.debug("Request succeeded (" + request.getId() + ")");
                processingRequests.decrementAndGet();
            }

            @Override
            public void onFailure(Throwable t) {
                processingRequests.decrementAndGet();
                LOG.debug("Request failed (" + request.getId() + ")", t);
            }
        }, executor);
        return requestFuture;
    }

    protected ListenableFuture<HttpResponseWithContext> execute(final String host, final InternalHttpRequest<FINALREQUESTTYPE> finalRequest, final AsyncHandler finalHandler, final FailureDetector chainedFailureDetector) {
        // finalRes is shared by every attempt for this request and is completed only once the
        // retry logic reaches a final outcome.
        SettableFuture<HttpResponseWithContext> finalRes = SettableFuture.create();
        execute(1, host, finalRequest, finalRes, finalHandler, chainedFailureDetector);
        return finalRes;
    }

    protected void execute(final int attempt, final String host, final InternalHttpRequest<FINALREQUESTTYPE> finalRequest, final SettableFuture<HttpResponseWithContext> finalRes, final AsyncHandler finalHandler, final FailureDetector chainedFailureDetector) {
        // Each attempt gets its own timer context. It is stopped in both callbacks before
        // evaluation, so its duration covers only the network exchange.
        final InternalTimerContext tc = dnsResolver.markStart(host, finalRequest.getSocketAddress().getAddress());
        handleSingleRequest(finalRequest).addCallback(new FutureCallback<HttpResponseWithContext>() {

            // A new handler is built for each attempt so that it captures that attempt's number
            // and timer.
            final GenericAsyncHandler<HttpResponseWithContext> internalAsyncHandler =
                    getInternalAsyncHandler(attempt, host, finalRequest, chainedFailureDetector, finalHandler, finalRes, tc);

            @Override
            public void onSuccess(@Nullable HttpResponseWithContext result) {
                tc.stop();
                internalAsyncHandler.completed(result);
            }

            @Override
            public void onFailure(Throwable t) {
                tc.stop();
                internalAsyncHandler.failed(t);
            }
        }, executor);
    }

    /**
     * The handler decides an attempt's outcome. A valid response completes finalRes, a confirmed
     * failure either retries or fails finalRes, and a cancel cancels it.
     */
    protected GenericAsyncHandler<HttpResponseWithContext> getInternalAsyncHandler(final int attempt, final String host, final InternalHttpRequest<FINALREQUESTTYPE> finalRequest, final FailureDetector chainedFailureDetector, final AsyncHandler finalHandler, final SettableFuture<HttpResponseWithContext> finalRes, final InternalTimerContext tc) {
        return new GenericAsyncHandler<HttpResponseWithContext>() {
            @Override
            public void onComplete(HttpResponseWithContext result) {
                internalComplete(result);
            }

            @Override
            public void onFail(Throwable ex) {
                internalFail(ex);
            }

            @Override
            public void onCancel() {
                // The caller's handler is told first, then finalRes is cancelled without
                // interrupting anything already running.
                finalHandler.cancelled();
                finalRes.cancel(false);
            }

            protected void internalComplete(HttpResponseWithContext result) {
                try {
                    // check if response is valid
                    checkFailure(result, chainedFailureDetector);

                    // this was valid response (no failure exception thrown), yay!
                    dnsResolver.markSuccess(host, finalRequest.getSocketAddress().getAddress(), tc);

                    LOG.debug("Completing final handler after " + ClientHelper.convertNanosWithUnit(tc, TimeUnit.MILLISECONDS));
                    // The caller's AsyncHandler receives the response before the response
                    // interceptors have run, because those run only after finalRes is set.
                    finalHandler.completed(result);
                    finalRes.set(result);
                } catch (FailureDetector.InvalidResponseException e) {
                    // invalid response -> retry
                    LOG.debug("Response received (request " + finalRequest.getOriginalRequest().getId() + "), but marked as invalid (host: " + host + "/" + finalRequest.getSocketAddress().getAddress().getHostAddress() + ")", e);
                    // An invalid response is routed back through failed(e), so the retry decision
                    // in internalFail applies to it. A null result comes from a transport failure
                    // the detector accepted; it fails at once, as routing it back would loop.
                    if (result != null)
                        failed(e);
                    else {
                        // A rejected null result goes straight to the terminal failure path:
                        // handler, response interceptor failure hook, then finalRes on the
                        // executor.
                        finalHandler.failed(e);
                        handleResponseInterceptorsFailed(finalRequest.getOriginalRequest(), e, finalRes);
                    }
                } catch (Exception e) {
                    // generic exception -> fail the finalHandler and DO NOT retry
                    LOG.info("Response received (request " + finalRequest.getOriginalRequest().getId() + "), but generic exception caught during evaluation (host: " + host + "/" + finalRequest.getSocketAddress().getAddress().getHostAddress() + ")", e);
                    // A throwing caller handler is only logged, so the interceptor hook and
                    // finalRes still receive the failure.
                    try {
                        LOG.debug("Failing final handler after " + ClientHelper.convertNanosWithUnit(tc, TimeUnit.MILLISECONDS));
                        finalHandler.failed(e);
                    } catch (Exception e1) {
                        LOG.warn("Error while executing onFail on given asynchandler for request " + finalRequest.getOriginalRequest().getId(), e1);
                    }
                    // The two-argument base hook runs on the current thread, and finalRes is
                    // failed directly here rather than through the executor.
                    handleResponseInterceptorsFailed(finalRequest.getOriginalRequest(), e);
                    finalRes.setException(e);
                }
            }

            // The throwable is first shown to the FailureDetector. If it passes, the attempt is
            // treated as a completion with a null response. If it is rejected, the failure is
            // recorded and either retried or made final.
            protected void internalFail(Throwable ex) {
                try {
                    // check if it is a failure
                    checkFailure(ex, chainedFailureDetector);
                    // onComplete with no response
                    LOG.debug("Response not received (request " + finalRequest.getOriginalRequest().getId() + ") but marked as valid by FailureDetector (host: " + host + "/" + finalRequest.getSocketAddress().getAddress().getHostAddress() + ")");
                    onComplete(null);
                } catch (FailureDetector.InvalidResponseException e) {
                    // failure confirmed -> record it and decide whether to retry
                    boolean timeoutEx = ex instanceof TimeoutException;
                    if (timeoutEx)
                        LOG.info("Error while executing the request has been detected", ex);
                    else
                        dnsResolver.markFailure(host, finalRequest.getSocketAddress().getAddress(), tc);
                    // Timeout -> do not retry; otherwise decide on the failure itself, as the
                    // sync loop does (a rejected response, an I/O error, nothing else)
                    if (!timeoutEx && (ex instanceof FailureDetector.InvalidResponseException ? retryHandler.shouldRetry(attempt, (FailureDetector.InvalidResponseException) ex)
                            : ex instanceof IOException && retryHandler.shouldRetry(attempt, (IOException) ex))) {
                        LOG.debug("Failure detected(request " + finalRequest.getOriginalRequest().getId() + "), retrying (current attempt: " + attempt + ")", e);
                        // retry
                        execute(attempt + 1, host, finalRequest, finalRes, finalHandler, chainedFailureDetector);
                    } else {
                        LOG.debug("Request has failed (ID " + finalRequest.getOriginalRequest().getId() + ", all " + attempt + " attempt" + (attempt > 1 ? "s" : "") + "), failing", ex);
                        try {
                            // These exception types count as connection failures and are wrapped
                            // in RequestConnectException. That exception carries the URI and the
                            // duration of the last attempt only, not the total across attempts.
                            if (timeoutEx || ex instanceof SocketTimeoutException || ex instanceof ConnectException || ex instanceof UnknownHostException || ex instanceof NoRouteToHostException || ex instanceof ConnectionClosedException || ex instanceof NoHttpResponseException) {
                                LOG.debug("Connection to " + finalRequest.getUri() + " has failed, request " + finalRequest.getOriginalRequest().getId(), ex);
                                ex = new RequestConnectException(ex, finalRequest.getUri(), tc.getDuration());
                                finalHandler.failed(ex);
                            } else
                                finalHandler.failed(ex);
                            LOG.debug("Failing final handler after " + ClientHelper.convertNanosWithUnit(tc, TimeUnit.MILLISECONDS));
                        } catch (Exception e1) {
                            LOG.warn("Error while executing onFail on given asynchandler for request " + finalRequest.getOriginalRequest().getId(), e1);
                        }
                        // The three-argument overload completes finalRes on the executor after the
                        // base interceptor failure hook.
                        handleResponseInterceptorsFailed(finalRequest.getOriginalRequest(), ex, finalRes);
                    }
                } catch (Exception e) {
                    LOG.info("Response not received (request " + finalRequest.getOriginalRequest().getId() + ") and generic exception caught during evaluation (host: " + host + "/" + finalRequest.getSocketAddress().getAddress().getHostAddress() + ")", e);
                    // other exception -> fail
                    LOG.debug("Failing final handler after " + ClientHelper.convertNanosWithUnit(tc, TimeUnit.MILLISECONDS));
                    finalHandler.failed(e);
                    handleResponseInterceptorsFailed(finalRequest.getOriginalRequest(), e, finalRes);
                }
            }
        };
    }

    /**
     * Both steps run in order on the executor, so the returned future fails only after the base
     * class's failure hook for response interceptors has run.
     */
    protected void handleResponseInterceptorsFailed(final HttpRequestWithContext originalRequest, final Throwable t, final SettableFuture<HttpResponseWithContext> result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ClientsAsyncBase.super.handleResponseInterceptorsFailed(originalRequest, t);
                result.setException(t);
            }
        });
    }

    /**
     * The chain starts from an already completed future, and each interceptor's async result feeds
     * the next one, in list order, on the executor. With no interceptors, the request comes back
     * unchanged. The list is copied before iteration, so the chain walks a snapshot taken at this
     * point.
     */
    protected ChainableFuture<HttpRequestWithContext> handleRequestInterceptors(HttpRequestWithContext request) {
        List<AsyncRequestInterceptor> interceptors = new ArrayList<>(this.interceptors);
        LOG.debug("Processing request interceptors for request " + request.getId());
        ChainableFuture<HttpRequestWithContext> result = ChainableFuture.completed(request);
        for (final AsyncRequestInterceptor interceptor : interceptors) {
            result = result.andThen(new AsyncFunction<HttpRequestWithContext, HttpRequestWithContext>() {
                @Override
                public ListenableFuture<HttpRequestWithContext> apply(HttpRequestWithContext requestWithContext) throws Exception {
                    // Interceptors get internalClient, so any request they send skips interceptors
                    // and retries.
                    return interceptor.processRequestAsync(internalClient, requestWithContext);
                }
            }, executor);
        }
        return result;
    }

    protected ChainableFuture<HttpResponseWithContext> handleResponseInterceptors(HttpResponseWithContext response) {
        List<AsyncRequestInterceptor> interceptors = new ArrayList<>(this.interceptors);
        // Reversing makes response handling nest around request handling. With interceptors [A, B,
        // C], requests pass A, B, C and responses pass C, B, A.
        Collections.reverse(interceptors);
        LOG.debug("Processing response interceptors for response " + response.getRequestId());
        ChainableFuture<HttpResponseWithContext> result = ChainableFuture.completed(response);
        for (final AsyncRequestInterceptor interceptor : interceptors) {
            result = result.andThen(new AsyncFunction<HttpResponseWithContext, HttpResponseWithContext>() {
                @Override
                public ListenableFuture<HttpResponseWithContext> apply(HttpResponseWithContext responseWithContext) throws Exception {
                    // Each interceptor's returned future replaces the response passed to the next
                    // one. A failed future skips the remaining interceptors.
                    return interceptor.processResponseAsync(internalClient, responseWithContext);
                }
            }, executor);
        }
        return result;
    }


}
