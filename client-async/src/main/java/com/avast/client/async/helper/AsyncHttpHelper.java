/*
 * Base of the helpers that bind an asynchronous HTTP client to one URI and convert typed requests
 * and responses. Subclasses supply fromRequest and toResponse. The constructor validates the URI,
 * resolves its host, refuses a closed client and registers the helper for JMX and metrics. Every
 * call goes sendGet/sendPost, then send, then sendRequest, which hands the request to the client.
 * The result is then mapped through toResponse on the client's default callback executor. A static
 * counter shared by all helpers numbers the requests for logging.
 */
package com.avast.client.async.helper;

import com.avast.client.api.AsyncHandler;
import com.avast.client.api.AsyncHttpClient;
import com.avast.client.api.FailureDetector;
import com.avast.client.api.GenericAsyncHandler;
import com.avast.client.api.HttpRequest;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.exceptions.ClientClosedException;
import com.avast.client.api.exceptions.RequestException;
import com.avast.client.api.exceptions.RequestProcessException;
import com.avast.client.async.InnerFuture;
import com.avast.client.async.ResponseFuture;
import com.avast.client.helper.ClientHelper;
import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.avast.utils.ChainableFuture;
import com.avast.utils.TimeConverter;
import com.codahale.metrics.Meter;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class AsyncHttpHelper is generic solution for simple calling HTTP services from code - just provide URI
 * and AsyncHttpClient provider and you can do it.
 *
 */
public abstract class AsyncHttpHelper<REQUEST, RESPONSE> {

    protected static final Logger LOG = LoggerFactory.getLogger(AsyncHttpHelper.class);

    /**
     * Static, so one counter spans every helper instance in the JVM. Its incremented value becomes
     * the request number shown in the debug logs.
     */
    @JMXProperty
    protected static final AtomicLong allHelpersRequestsCount = new AtomicLong(0L);

    /**
     * Created per helper from the client's metrics under the same type string used for the JMX
     * name.
     */
    protected final Meter processedRequests;

    protected final AsyncHttpClient client;

    protected final FailureDetector chainedFailureDetector;

    protected final URI uri;
    protected final String name;

    protected AsyncHttpHelper(final URI uri, final AsyncHttpClient client, final FailureDetector chainedFailureDetector,
                              final String name) throws UnknownHostException {
        this.uri = uri;
        this.client = client;
        this.chainedFailureDetector = chainedFailureDetector;

        this.name = name;

        // A URI without a scheme, such as "host/path", parses with a null host, so both the host
        // and the scheme must be present.
        Preconditions.checkArgument(uri.getHost() != null && uri.getScheme() != null, "Invalid URI passed; maybe http missing?");
        // Resolving at construction makes an unknown host fail here with UnknownHostException
        // instead of on the first request.
        client.getDnsResolver().resolve(uri.getHost());

        if (client.isClosed()) {
            throw new ClientClosedException("Given client is already closed");
        }

        final String group = this.getClass().getPackage().getName();
        // A blank name drops the brackets: AsyncPlainHttpHelper with name "search" gives type
        // "AsyncPlainHttpHelper[search]", and with "" just "AsyncPlainHttpHelper".
        final String type = this.getClass().getSimpleName() + (StringUtils.isNotBlank(this.name) ? "[" + this.name + "]" : "");
        MyDynamicBean.exposeAndRegisterSilently(group + ":type=" + type, this);

        this.processedRequests = client.getClientMetrics().newMeter(getClass(), type, "processedRequests");
    }

    protected AsyncHttpHelper(final URI uri, final AsyncHttpClient client, final FailureDetector chainedFailureDetector)
            throws UnknownHostException {
        this(uri, client, chainedFailureDetector, "");
    }

    public static AtomicLong getAllHelpersRequestsCount() {
        return allHelpersRequestsCount;
    }

    protected abstract byte[] fromRequest(final REQUEST originalRequest);

    protected abstract RESPONSE toResponse(final HttpResponse response);

    protected final InnerFuture<HttpResponse> sendRequest(final HttpRequest request) {
        // The meter and the counter advance before execute, so requests that fail synchronously
        // are still counted.
        processedRequests.mark();
        final long id = allHelpersRequestsCount.incrementAndGet();

        LOG.debug("Preparing " + request.getType().toString().toUpperCase() + " request to " + request.getUri() + " (no. " + id + ")");

        try {
            // Started before execute and stopped in whichever callback fires, so the logged time
            // covers the whole round trip.
            final Stopwatch stopwatch = Stopwatch.createStarted();

            final ChainableFuture<HttpResponse> httpResponseFuture = client.execute(request, new AsyncHandler() {

                public void onFail(final Throwable e) {
                    stopwatch.stop();
                    LOG.debug("Request no. " + id + " has failed after " + TimeConverter.convertNanosWithUnit(stopwatch) + "(" + request.getUri() + ")", e);
                }

                @Override
                public void onComplete(final HttpResponse result) {
                    stopwatch.stop();
                    LOG.debug("Request no. " + id + " completed in " + TimeConverter.convertNanosWithUnit(stopwatch) + ", payload size " + result.getLength());
                }
            }, chainedFailureDetector);

            return new InnerFuture<HttpResponse>(httpResponseFuture);

        } catch (Exception e) {
            // Exceptions thrown synchronously by execute become failed futures, so callers only
            // ever observe errors through the returned future.
            LOG.debug("Error while processing request", e);

            // a wrapped RequestException is passed on unwrapped
            if (e.getCause() instanceof RequestException) {
                return new InnerFuture<HttpResponse>(Futures.<HttpResponse>immediateFailedFuture(e.getCause()));
            }

            // Reached only when the cause is not itself a RequestException; otherwise the branch
            // above has already unwrapped it.
            if (e instanceof RequestException.RequestRuntimeException) {
                return new InnerFuture<HttpResponse>(Futures.<HttpResponse>immediateFailedFuture(e));
            }

            // any other exception is enclosed into RequestProcessException
            return new InnerFuture<HttpResponse>(Futures.<HttpResponse>immediateFailedFuture(new RequestProcessException(e)));
        }
    }

    protected ResponseFuture<RESPONSE> send(final HttpRequest request) {
        // The conversion runs on the client's default callback executor rather than the I/O thread
        // that completes the response.
        return new ResponseFuture<RESPONSE>(sendRequest(request).transform(new Function<HttpResponse, RESPONSE>() {
            @Override
            public RESPONSE apply(final HttpResponse input) {
                return toResponse(input);
            }
        }, client.getDefaultCallbackExecutor()));
    }

    /**
     * Asynchronously sends GET request with the given query to URI.
     *
     * @param query Query to be GETted. If any query is already present, provided {@code query} will be APPENDED.
     * @return Response for the {@code query} (already parsed)
     */
    public ResponseFuture<RESPONSE> sendGet(final String query) {
        final String url;

        if (StringUtils.isNotBlank(query)) {
            if (StringUtils.isNotBlank(uri.getRawQuery())) {
                url = uri.toString() + "&" + query;
            } else {
                url = uri.toString() + "?" + query;
            }
        } else {
            url = uri.toString();
        }

        return send(ClientHelper.toRequest(HttpRequest.Type.GET, url, null));
    }

    public ResponseFuture<RESPONSE> sendGet(final String query, final GenericAsyncHandler<RESPONSE> asyncHandler) {
        final ResponseFuture<RESPONSE> responseFuture = sendGet(query);

        // The callback is added after the request has started. The handler receives the same
        // parsed value or failure as the returned future, and the future remains usable on its
        // own.
        responseFuture.toFuture().addCallback(new FutureCallback<RESPONSE>() {
            @Override
            public void onSuccess(@Nullable final RESPONSE o) {
                asyncHandler.completed(o);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                asyncHandler.failed(throwable);
            }
        });

        return responseFuture;
    }

    public ResponseFuture<RESPONSE> sendGet() {
        return sendGet("");
    }

    public ResponseFuture<RESPONSE> sendGet(final GenericAsyncHandler<RESPONSE> asyncHandler) {
        final ResponseFuture<RESPONSE> responseFuture = sendGet();

        responseFuture.toFuture().addCallback(new FutureCallback<RESPONSE>() {
            @Override
            public void onSuccess(@Nullable final RESPONSE o) {
                asyncHandler.completed(o);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                asyncHandler.failed(throwable);
            }
        });

        return responseFuture;
    }

    /**
     * Asynchronously sends POST request with the given payload to URI.
     *
     * @param payload Payload to be POSTed
     * @return Response for the {@code payload} (already parsed)
     */
    public ResponseFuture<RESPONSE> sendPost(final REQUEST payload) {
        // Every POST goes to the helper's fixed URI. fromRequest runs before send, so a
        // serialization error is thrown to the caller instead of failing the future.
        return send(ClientHelper.toRequest(HttpRequest.Type.POST, uri.toString(), fromRequest(payload)));
    }

    public ResponseFuture<RESPONSE> sendPost(final REQUEST payload, final GenericAsyncHandler<RESPONSE> asyncHandler) {
        final ResponseFuture<RESPONSE> responseFuture = sendPost(payload);

        responseFuture.toFuture().addCallback(new FutureCallback<RESPONSE>() {
            @Override
            public void onSuccess(@Nullable final RESPONSE o) {
                asyncHandler.completed(o);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                asyncHandler.failed(throwable);
            }
        });

        return responseFuture;
    }

    public boolean isClosed() {
        return client.isClosed();
    }

    public URI getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public Meter getProcessedRequests() {
        return processedRequests;
    }

}
