package com.avast.client.api.base;

import com.avast.client.api.AsyncHandler;
import com.avast.client.api.FailureDetector;
import com.avast.client.api.HttpClient;
import com.avast.client.api.HttpRequest;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.MonitorableDnsResolver;
import com.avast.client.api.RetryHandler;
import com.avast.client.api.defaultimpl.DefaultHttpRequest;
import com.avast.client.api.defaultimpl.DefaultRetryHandler;
import com.avast.client.api.defaultimpl.HttpRequestWithContext;
import com.avast.client.api.defaultimpl.InternalHttpRequest;
import com.avast.client.api.defaultimpl.StandardFailureDetector;
import com.avast.client.api.exceptions.ClientClosedException;
import com.avast.client.api.exceptions.ClientException;
import com.avast.client.api.exceptions.ClientIOException;
import com.avast.client.api.exceptions.RequestStatusException;
import com.avast.client.api.interceptors.RequestInterceptor;
import com.avast.client.helper.ClientHelper;
import com.avast.client.jmx.ClientMetrics;
import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.avast.utils.FutureUtils;
import com.codahale.metrics.Meter;
import com.google.common.io.ByteStreams;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of HTTP client
 *
 * @param <T> type of returned object
 * @param <INTERCEPTORSTYPE> type of interceptors
 * @param <FINALREQUESTTYPE> type of the request passed to the underlying implementation
 */
public abstract class ClientsBase<T, INTERCEPTORSTYPE extends RequestInterceptor, FINALREQUESTTYPE> implements HttpClient<T> {

    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    protected final ClientMetrics clientMetrics;

    /**
     * Static, so the counter is shared by every instance of every subclass; it only gives each
     * client a distinct id for its metric and JMX names.
     */
    protected static final AtomicInteger clients = new AtomicInteger(0);

    /**
     * Assigned once per construction; the first client created in the JVM gets 1.
     */
    protected final int id = clients.incrementAndGet();

    @JMXProperty
    protected final AtomicBoolean closed = new AtomicBoolean(false);

    protected final MonitorableDnsResolver dnsResolver;

    protected final Meter processedRequests;

    @JMXProperty
    protected final AtomicInteger processingRequests = new AtomicInteger(0);

    /**
     * The default set holds only 200. It is consulted only while allowStatusChecking is true.
     */
    protected final Set<Integer> allowedStatusCodes = new HashSet<>(Collections.singletonList(HttpURLConnection.HTTP_OK));

    protected final List<INTERCEPTORSTYPE> interceptors;

    /**
     * Changed and copied under this client's monitor; execute copies these headers into every
     * outgoing request.
     */
    protected final Map<String, String> globalHeaders = new HashMap<>();

    protected final Executor executor;

    /**
     * Replaced as a whole by setRetries or setRetryHandler; until then a DefaultRetryHandler built
     * with 3 is used.
     */
    protected RetryHandler retryHandler = new DefaultRetryHandler(3);

    protected FailureDetector failureDetector = new StandardFailureDetector();

    /**
     * Off by default, so allowedStatusCodes has no effect until allowStatusCodeChecking(true) is
     * called.
     */
    protected boolean allowStatusChecking = false;

    /**
     * Creates the client, registers its metrics and exposes it as a JMX bean.
     *
     * @param dnsResolver effective DNS resolver
     * @param clientName name of the current client (for monitoring)
     */
    protected ClientsBase(MonitorableDnsResolver dnsResolver, String clientName, List<INTERCEPTORSTYPE> interceptors,
                          Executor executor, ClientMetrics clientMetrics) {
        this.dnsResolver = dnsResolver;
        this.interceptors = interceptors;
        this.clientMetrics = clientMetrics;

        // For class FooClient, id 2 and name "x" this gives "FooClient-2-[x]"; a blank or null
        // name gives "FooClient-2".
        final String type = this.getClass().getSimpleName() + "-" + id + (StringUtils.isNotBlank(clientName) ? "-[" + clientName + "]" : "");
        String group = this.getClass().getPackage().getName();

        // The meter is keyed by the per-instance type string, so every client has its own
        // processed-requests counter.
        processedRequests = this.clientMetrics.newMeter(getClass(), type, "processedRequests");

        // Registered as "<package>:type=<type>,name=client", so the bean name is unique per client
        // through the id.
        MyDynamicBean.exposeAndRegisterSilently(group + ":type=" + type + ",name=client", this);
        // A null executor falls back to FutureUtils.futuresExecutor().
        this.executor = executor != null ? executor : FutureUtils.futuresExecutor();
    }


    @Override
    public T execute(String url, byte[] data, boolean chunked) throws ClientException {
        // URI.create throws IllegalArgumentException for a malformed url, so such input fails
        // before any ClientException handling.
        return execute(new DefaultHttpRequest(URI.create(url), data, chunked));
    }

    @Override
    public T execute(String url, byte[] data) throws ClientException {
        return execute(url, data, false);
    }

    @Override
    public T execute(String url, InputStream data, boolean chunked) throws ClientException {
        // The whole stream is read into memory before sending, so chunked mode still sends a
        // buffered body. The stream is read to its end but not closed here; read errors become
        // ClientIOException.
        try {
            return execute(url, ByteStreams.toByteArray(data), chunked);
        } catch (IOException e) {
            throw new ClientIOException(e);
        }
    }

    @Override
    public T execute(String url, InputStream data) throws ClientException {
        try {
            return execute(url, ByteStreams.toByteArray(data));
        } catch (IOException e) {
            throw new ClientIOException(e);
        }
    }

    @Override
    public T execute(String url, InputStream data, boolean chunked, FailureDetector failureDetector) throws ClientException {
        try {
            return execute(url, ByteStreams.toByteArray(data), chunked, failureDetector);
        } catch (IOException e) {
            throw new ClientIOException(e);
        }
    }

    @Override
    public T execute(String url, MessageLite data) throws ClientException {
        return execute(url, data.toByteArray());
    }

    @Override
    public T execute(String url, MessageLite data, boolean chunked, FailureDetector failureDetector) throws ClientException {
        return execute(url, data.toByteArray(), chunked, failureDetector);
    }

    @Override
    public T execute(String url, MessageLite data, boolean chunked) throws ClientException {
        return execute(url, data.toByteArray(), chunked);
    }

    @Override
    public T execute(String url, byte[] data, boolean chunked, FailureDetector failureDetector) throws ClientException {
        return execute(new DefaultHttpRequest(URI.create(url), data, chunked), failureDetector);
    }

    @Override
    public T execute(HttpRequest request) throws ClientException {
        // The per-request detector accepts everything, so only the client-wide detector and the
        // status check can reject the response.
        return execute(request, FailureDetector.acceptAll());
    }

    @Override
    public T execute(HttpRequest request, FailureDetector chainedFailureDetector) throws ClientException {
        return execute(request, AsyncHandler.noop(), chainedFailureDetector);
    }

    /**
     * Handles the request including retries; the actual work is done by the subclass.
     *
     * @param request valid HttpRequest
     * @param handler an asynchronous handler that can be used to keep the remaining work
     * @param chainedFailureDetector an additional failure detector that can be used for that particular request
     * @return T representation of the response
     */
    protected abstract T handleRetriedRequest(final HttpRequest request, final AsyncHandler handler, FailureDetector chainedFailureDetector);


    protected abstract InternalHttpRequest<FINALREQUESTTYPE> toFinalRequest(HttpRequestWithContext request,
                                                                     InetSocketAddress remoteAddress);



    /**
     * Method for checking response failure status (for failover mechanisms).
     *
     * @param t a response to be checked
     * @throws com.avast.client.api.FailureDetector.InvalidResponseException if the response should lead to a failure
     */
    protected synchronized void checkFailure(Throwable t, FailureDetector chainedFailureDetector) throws FailureDetector.InvalidResponseException {
        // The client-wide detector runs first; if it throws, the per-request detector is not
        // consulted. Synchronized so the detector cannot be swapped in the middle of a check.
        failureDetector.checkFailure(t);
        chainedFailureDetector.checkFailure(t);
    }


    /**
     * Method for checking response failure status (for failover mechanisms).
     *
     * @param response a response to be checked
     * @throws com.avast.client.api.FailureDetector.InvalidResponseException if the response should lead to a failure
     */
    protected synchronized void checkFailure(HttpResponse response, FailureDetector chainedFailureDetector) throws FailureDetector.InvalidResponseException {
        failureDetector.checkFailure(response);
        chainedFailureDetector.checkFailure(response);

        // The status check runs only after both detectors accepted. For example, with the default
        // set {200}, a 404 is rejected and a 442 is rejected even if allowed.
        if (allowStatusChecking) {
            LOG.debug("Checking valid HTTP status");
            int statusCode = response.getStatusCode();

            // status 442 is always treated as invalid
            if (!allowedStatusCodes.contains(statusCode) || statusCode == 442) {

                        LOG.debug("Invalid status " + statusCode + " detected");
                        throw new FailureDetector.InvalidResponseException(new RequestStatusException(response));
            }
        } else {
            LOG.debug("HTTP status validity checking is disabled");
        }
    }

    /**
     * Execute a given HttpRequest against the client. Global headers are inserted and missing handler or failure
     * detector are replaced by defaults before the request is handed over to the subclass.
     *
     * @param request valid HttpRequest
     * @param handler an asynchronous handler that can be used to keep the remaining work
     * @param chainedFailureDetector an additional failure detector that can be used for that particular request
     * @return T representation of the response
     * @throws ClientClosedException thrown when the client was already closed
     */
    protected T execute(final HttpRequest request, AsyncHandler handler, FailureDetector chainedFailureDetector) throws ClientException {

        // A closed client rejects the request before any defaults are applied or headers are
        // inserted.
        if (closed.get()) {
            throw new ClientClosedException("Client is already closed");
        }

        if (chainedFailureDetector == null) {
            chainedFailureDetector = FailureDetector.acceptAll();
        }

        if (handler == null) {
            handler = AsyncHandler.noop();
        }

        LOG.debug("Preparing request " + request.getId() + " to " + request.getUri());
        if (LOG.isTraceEnabled()) {
            LOG.trace("Request " + request.getId() + ": " + request);
        }

        // Headers are copied under the monitor and written into the caller's request object once,
        // before retries, so every attempt carries them.
        ClientHelper.insertHeaders(request, getGlobalHeaders());

        return handleRetriedRequest(request, handler, chainedFailureDetector);
    }

    /**
     * Repairs URI (effectively domain name in the URI) according to address given. The address does not have to match
     * the domain name but it should be in all cases where you want to fail over using these HTTP client implementations.
     * This method will return an "original" URI if any problem occurs during repairing.
     *
     * @param requestUri the requestUri to repair
     * @param address an address that the requestUri is linked to
     * @return an instance of URI whose host is the host name of the address
     */
    protected URI repairUri(URI requestUri, InetAddress address) {
        if (!requestUri.getHost().equals(address.getHostName())) {
            LOG.debug("Repairing host in request URI (from " + requestUri.getHost() + " to " + address.getHostName() + ")");
            try {
                requestUri = new URIBuilder(requestUri).setHost(address.getHostName()).build();
            } catch (URISyntaxException e) {
                LOG.warn("Problem with URI repairing, fallback to original one", e);
                // On a build failure the caller's URI is returned unchanged, so the request still
                // goes out with its original host.
                return requestUri;
            }
        }
        return requestUri;
    }

    protected InetAddress getInetAddress(String host) throws UnknownHostException {
        InetAddress address;
        try {
            // Resolver failures that surface as these runtime exceptions become
            // UnknownHostException, so callers handle a single kind of lookup failure.
            address = dnsResolver.resolve(host);
        } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
            LOG.warn("No address was returned by dns resolver, it always should return something", e);
            throw new UnknownHostException(host);
        }
        return address;
    }
    
    /**
     * Notifies the interceptors, in reversed order, about a failed request.
     *
     * @param originalRequest request that led to the processing steps done
     * @param t exception that was the reason of the failure
     */
    protected void handleResponseInterceptorsFailed(HttpRequestWithContext originalRequest, Throwable t) {
        // Reversing a copy leaves the shared list in order. Failures are reported last-to-first,
        // the same order used for responses.
        List<INTERCEPTORSTYPE> interceptors = new ArrayList<>(this.interceptors);
        Collections.reverse(interceptors);

        LOG.debug("Processing response interceptors for failure " + t.getClass().getSimpleName());
        for (INTERCEPTORSTYPE interceptor : interceptors) {
            // Each interceptor is isolated, so one throwing does not stop the rest or replace the
            // failure the caller receives.
            try {
                interceptor.processResponseFailure(originalRequest, t);
            } catch (Exception e) {
                LOG.info("Error while doing interceptor.processResponseFailure", e);
            }
        }
    }


    @Override
    public synchronized List<Integer> getAllowedStatusCodes() {
        // Returns a copy, in no defined order because it comes from a HashSet.
        return new ArrayList<>(allowedStatusCodes);
    }

    @Override
    public synchronized HttpClient<T> allowStatusCode(final int statusCode) {
        allowedStatusCodes.add(statusCode);

        return this;
    }


    @Override
    public synchronized HttpClient<T> disallowStatusCode(final int statusCode) {
        // Set has only remove(Object), so the int is boxed and removed by value.
        allowedStatusCodes.remove(statusCode);

        return this;
    }

    @Override
    public synchronized HttpClient<T> allowStatusCodeChecking(boolean allow) {
        allowStatusChecking = allow;

        return this;
    }

    @Override
    public synchronized HttpClient<T> addGlobalHeader(String name, String value) {
        globalHeaders.put(name, value);

        return this;
    }

    @Override
    public synchronized HttpClient<T> removeGlobalHeader(String name) {
        globalHeaders.remove(name);

        return this;
    }

    @Override
    public synchronized Map<String, String> getGlobalHeaders() {
        return new HashMap<>(globalHeaders);
    }

    @Override
    public synchronized boolean isClosed() {
        return closed.get();
    }

    /**
     * Internal close operation. Should be implemented by subclasses
     * @throws IOException
     */
    protected abstract void closeClient() throws IOException;

    @Override
    public void close() throws IOException {
        // Makes repeated or concurrent close calls no-ops. The flag is set before resources are
        // released, so execute rejects new requests while closing is in progress.
        if (closed.getAndSet(true)) return; // no repetition is needed

        LOG.info("Closing the client with ID " + id);

        try {
            // A resolver close failure is only logged, so closeClient still runs.
            dnsResolver.close();
        } catch (IOException e) {
            LOG.info("Error while closing DnsResolver", e);
        }

        closeClient();
    }

    @Override
    public synchronized int getRetries() {
        return retryHandler.getMaxRetries();
    }

    @Override
    public synchronized HttpClient<T> setRetries(int retries) {
        // Discards any handler set through setRetryHandler.
        retryHandler = new DefaultRetryHandler(retries);

        return this;
    }

    @Override
    public synchronized HttpClient<T> setFailureDetector(FailureDetector failureDetector) {
        this.failureDetector = failureDetector;

        return this;
    }

    @Override
    public synchronized FailureDetector getFailureDetector() {
        return failureDetector;
    }

    @Override
    public synchronized RetryHandler getRetryHandler() {
        return retryHandler;
    }

    @Override
    public synchronized HttpClient<T> setRetryHandler(RetryHandler retryHandler) {
        this.retryHandler = retryHandler;

        return this;
    }

    @Override
    public MonitorableDnsResolver getDnsResolver() {
        return dnsResolver;
    }

    @Override
    public ClientMetrics getClientMetrics() {
        return clientMetrics;
    }

}
