/*
 * Implements the synchronous request path on top of the shared client base. A request's host is
 * resolved once and its URI host is rewritten to the resolved name. The request then passes
 * through the interceptors in order and is converted to the implementation's final request.
 * handleSingleRequest sends it repeatedly until a response passes the failure checks or the retry
 * handler gives up, and each attempt is timed and reported to the DNS resolver. Responses return
 * through the interceptors in reverse order, and failures that end the loop notify them in reverse
 * as well.
 */
package com.avast.client.api.base;

import com.avast.client.api.AsyncHandler;
import com.avast.client.api.FailureDetector;
import com.avast.client.api.HttpRequest;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.MonitorableDnsResolver;
import com.avast.client.api.SyncHttpClient;
import com.avast.client.api.defaultimpl.DefaultHttpResponse;
import com.avast.client.api.defaultimpl.HttpRequestWithContext;
import com.avast.client.api.defaultimpl.HttpResponseWithContext;
import com.avast.client.api.defaultimpl.InternalHttpRequest;
import com.avast.client.api.exceptions.ClientIOException;
import com.avast.client.api.exceptions.RequestConnectException;
import com.avast.client.api.interceptors.SyncInternalClient;
import com.avast.client.api.interceptors.SyncRequestInterceptor;
import com.avast.client.failover.InternalTimerContext;
import com.avast.client.helper.ClientHelper;
import com.avast.client.jmx.ClientMetrics;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.ConnectionClosedException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;

/**
 * Base class of <u>synchronous</u> HTTP client
 *
 * @param <FINALREQUESTTYPE> type of the request passed to the underlying implementation
 */
public abstract class ClientsSyncBase<FINALREQUESTTYPE> extends ClientsBase<HttpResponse, SyncRequestInterceptor, FINALREQUESTTYPE> implements SyncHttpClient {

    /**
     * Client handed to interceptors for their own requests. It resolves the host and makes exactly
     * one attempt through handleSingleRequest, with no retries, no failure detectors, no DNS
     * success or failure marks, no URI repair and no interceptors. Any IOException is rethrown as
     * ClientIOException.
     */
    protected final SyncInternalClient internalClient = new SyncInternalClient() {
        @Override
        public HttpResponseWithContext execute(HttpRequestWithContext request) {
            try {
                URI requestUri = request.getUri();
                int port = ClientHelper.getPort(requestUri);

                // Calls the resolver directly rather than getInetAddress, so an
                // ArrayIndexOutOfBoundsException or NullPointerException from the resolver is not
                // turned into UnknownHostException here.
                InetAddress address = dnsResolver.resolve(requestUri.getHost());

                InternalHttpRequest<FINALREQUESTTYPE> finalRequest = toFinalRequest(
                        request,
                        new InetSocketAddress(address, port)
                );


                return handleSingleRequest(
                        finalRequest
                );
            } catch (IOException e) {
                throw new ClientIOException(e);
            }
        }
    };

    protected ClientsSyncBase(MonitorableDnsResolver dnsResolver, String clientName, List<SyncRequestInterceptor> interceptors,
                              ExecutorService executor, ClientMetrics clientMetrics) {
        super(dnsResolver, clientName, interceptors, executor, clientMetrics);
    }

    /**
     * Executes a single attempt of the request using the underlying implementation.
     *
     * @param request valid InternalHttpRequest
     * @return response
     */
    protected abstract HttpResponseWithContext handleSingleRequest(InternalHttpRequest<FINALREQUESTTYPE> request) throws IOException;

    @Override
    protected HttpResponse handleRetriedRequest(final HttpRequest request, final AsyncHandler handler, FailureDetector chainedFailureDetector) {
        // The meter counts every request taken in, and the gauge counts those in flight; the
        // finally block decrements the gauge on every exit path, including thrown exceptions.
        processedRequests.mark();
        processingRequests.incrementAndGet();

        try {
            URI requestUri = request.getUri();
            String host = requestUri.getHost();

            // The host is resolved only once per call, so every retry below goes to this same
            // address with the same finalRequest.
            InetAddress address = getInetAddress(host);

            // The repaired URI is written back into the caller's request, so the interceptors and
            // toFinalRequest see the resolved host name; requestUri is also what the connect
            // exceptions report.
            requestUri = repairUri(requestUri, address);
            request.setUri(requestUri);


            LOG.debug("Final request: " + request);

            // Request interceptors run once before the loop, not once per attempt.
            HttpRequestWithContext requestWithContext = handleRequestInterceptors(new HttpRequestWithContext(request));
            LOG.debug("Request after interceptors: " + requestWithContext);

            InternalHttpRequest<FINALREQUESTTYPE> finalRequest = toFinalRequest(
                    requestWithContext,
                    new InetSocketAddress(address, ClientHelper.getPort(request.getUri()))
            );

            // The counter is 1 on the first pass, so the first failure calls shouldRetry(1, e),
            // the second shouldRetry(2, e), and so on until it returns false.
            int attempt = 0;

            while (true) {
                attempt++;

                // A new timer context is started for each attempt and passed to markSuccess or
                // markFailure, so the resolver gets per-attempt timings for this host and address.
                InternalTimerContext tc = dnsResolver.markStart(host, address);

                try {
                    LOG.debug("Executing request " + request.getId());
                    HttpResponseWithContext responseWithContext;

                    try {
                        responseWithContext = handleSingleRequest(finalRequest);

                        // The timer is stopped before the failure checks, so the measured time
                        // covers only the exchange itself.
                        tc.stop();

                        // May throw InvalidResponseException. For example, with status checking on
                        // and only 200 allowed, a 503 response is rejected and handled by the
                        // retry branch below.
                        checkFailure(responseWithContext, chainedFailureDetector);
                        dnsResolver.markSuccess(host, address, tc);

                        LOG.debug("Returning result after " + ClientHelper.convertNanosWithUnit(tc, TimeUnit.MILLISECONDS));

                        // Response interceptors run after markSuccess; an InvalidResponseException
                        // thrown by one of them still reaches the retry branch and also marks a
                        // failure.
                        return handleResponseInterceptors(responseWithContext);
                    /*
                    Connection-level failures are wrapped into RequestConnectException
                    and go through the retry handling below
                     */
                    } catch (ConnectionPoolTimeoutException e) {
                        // Rethrown unwrapped so that the pool-timeout catch below fails the
                        // request at once, with no retry and no DNS failure mark.
                        throw e; // a ConnectTimeoutException too, left to its own branch below
                    } catch (SocketTimeoutException | ConnectException | ConnectTimeoutException e) {
                        throw new RequestConnectException(e, requestUri, tc.getDuration());
                    } catch (UnknownHostException e) {
                        throw new RequestConnectException(e, requestUri, tc.getDuration());
                    } catch (NoRouteToHostException e) {
                        throw new RequestConnectException(e, requestUri, tc.getDuration());
                    } catch (ConnectionClosedException e) {
                        throw new RequestConnectException(e, requestUri, tc.getDuration());
                    } catch (NoHttpResponseException e) {
                        throw new RequestConnectException(e, requestUri, tc.getDuration());
                    }
                } catch (FailureDetector.InvalidResponseException e) {
                    /*
                    InvalidResponseException may be thrown at two places:
                    a) in internal interceptors
                    b) in failure detectors
                     */
                    dnsResolver.markFailure(host, address, tc);
                    // On a retry the loop simply continues, and the next attempt reuses
                    // finalRequest unchanged.
                    if (retryHandler.shouldRetry(attempt, e)) {
                            LOG.debug("Response received (request " + request.getId() + "), but marked as invalid " +
                                "(host: " + host + "/" + finalRequest.getSocketAddress().getAddress().getHostAddress() + "), " +
                                "retrying (current attempt: " + attempt + ")", e);
                        } else {
                            LOG.debug("Response received (request " + request.getId() + "), but marked as invalid " +
                                    "(host: " + host + "/" + finalRequest.getSocketAddress().getAddress().getHostAddress() +
                                    ", all " + attempt + " attempt" + (attempt > 1 ? "s" : "") + "), failing", e);
                            LOG.debug("Failing after " + ClientHelper.convertNanosWithUnit(tc, TimeUnit.MILLISECONDS));

                            // Interceptors are told of the final failure in reverse order before
                            // the exception propagates.
                            handleResponseInterceptorsFailed(finalRequest.getOriginalRequest(), e);

                            throw e;
                        }
                } catch (ConnectionPoolTimeoutException e) {
                    LOG.info("Error while executing the request has been detected", e);
                    LOG.debug("Failing after " + ClientHelper.convertNanosWithUnit(tc, TimeUnit.MILLISECONDS));

                    RequestConnectException exception =
                            new RequestConnectException(e, requestUri, tc.getDuration());

                    handleResponseInterceptorsFailed(finalRequest.getOriginalRequest(), exception);

                    throw exception;
                    } catch (IOException e) {
                        // Connection failures wrapped above as RequestConnectException end up in
                        // this branch.
                        dnsResolver.markFailure(host, address, tc);

                        if (retryHandler.shouldRetry(attempt, e)) {
                            LOG.debug("Failure detected (request " + request.getId() + "), " +
                                    "retrying (current attempt: " + attempt + ")", e);
                        } else {
                            // Reports the configured maximum rather than the attempt counter,
                            // unlike the invalid-response message above.
                            LOG.debug("Request " + request.getId() + " has failed (all " + retryHandler.getMaxRetries()
                                    + " attempt" + (retryHandler.getMaxRetries() > 1 ? "s" : "") + ")", e);
                            LOG.debug("Failing after " + ClientHelper.convertNanosWithUnit(tc, TimeUnit.MILLISECONDS));

                            handleResponseInterceptorsFailed(finalRequest.getOriginalRequest(), e);

                            throw e;
                        }
                    } catch (Exception e) {
                        // Any other exception, including runtime exceptions from interceptors or
                        // detectors, fails immediately without consulting the retry handler.
                        dnsResolver.markFailure(host, address, tc);

                        LOG.warn("Generic exception caught while executing the request " + request.getId() + ", failing", e);
                        LOG.debug("Failing after " + ClientHelper.convertNanosWithUnit(tc, TimeUnit.MILLISECONDS));

                        handleResponseInterceptorsFailed(finalRequest.getOriginalRequest(), e);

                        throw e;
                    }
                }
        } catch (UnknownHostException e) {
            // Reached when resolution in getInetAddress fails before any attempt is made, so no
            // timing exists and the duration is 0.
            throw new ClientIOException(new RequestConnectException(e, request.getUri(), 0L));
        } catch(IOException e) {
            // handleRetriedRequest declares no checked exceptions, so IOExceptions rethrown from
            // the loop leave wrapped in ClientIOException.
            throw new ClientIOException(e);
        } finally {
            processingRequests.decrementAndGet();
        }
    }

    /**
     * Passes the request through all interceptors in order.
     *
     * @param request request to be processed by interceptors
     * @return result of request processing
     */
    protected HttpRequestWithContext handleRequestInterceptors(HttpRequestWithContext request) {
        // Each interceptor receives the previous one's output. With interceptors [A, B], a request
        // goes through A then B, and handleResponseInterceptors sends the response through B then
        // A.
        List<SyncRequestInterceptor> interceptors = new ArrayList<>(this.interceptors);

        LOG.debug("Processing request interceptors for request " + request.getId());
        for (SyncRequestInterceptor interceptor : interceptors) {
            request = interceptor.processRequest(internalClient, request);
        }

        return request;
    }

    /**
     * Passes the response through all interceptors in reversed order.
     *
     * @param response response to be processed by interceptors
     * @return result of response processing
     */
    protected DefaultHttpResponse handleResponseInterceptors(HttpResponseWithContext response) {
        // The list is copied before reversing so the shared interceptor list keeps its order.
        List<SyncRequestInterceptor> interceptors = new ArrayList<>(this.interceptors);
        Collections.reverse(interceptors);

        LOG.debug("Processing response interceptors for response " + response.getRequestId());
        for (SyncRequestInterceptor interceptor : interceptors) {
                response = interceptor.processResponse(internalClient, response);
            }

        return response;
    }
}
