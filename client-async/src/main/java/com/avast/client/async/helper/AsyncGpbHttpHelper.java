/*
 * Sends protobuf messages to a fixed URI and parses each response body back into a protobuf
 * message of the same type as a sample instance. The constructors are layers of delegation: those
 * without a client build one, those without a name pass an empty one, and those without a failure
 * detector pass null. All of them end in one of the two base constructors. Requests are serialized
 * with the message's own encoding, and toResponse turns the payload into a message or throws. The
 * flag that controls empty payloads is read only in toResponse.
 */
package com.avast.client.async.helper;

import com.avast.client.api.AsyncHttpClient;
import com.avast.client.api.FailureDetector;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.defaultimpl.DnsHostsPool;
import com.avast.client.api.exceptions.RequestEmptyException;
import com.avast.client.api.exceptions.RequestException;
import com.avast.client.api.exceptions.RequestParseException;
import com.avast.client.async.ApacheAsyncHttpClient;
import com.google.protobuf.MessageLite;

import java.net.URI;
import java.net.UnknownHostException;

import org.apache.http.nio.reactor.IOReactorException;

/**
 * Class AsyncGpbHttpHelper is able to send given {@link com.google.protobuf.MessageLite} to given URI
 * and parse the response as GPB message.
 *
 */
public class AsyncGpbHttpHelper<REQUEST extends MessageLite, RESPONSE extends MessageLite> extends AsyncHttpHelper<REQUEST, RESPONSE> {

    /**
     * Used only as a prototype: newBuilderForType on it yields a builder for the same concrete
     * message type, so any instance of that type works, including its default instance.
     */
    protected RESPONSE responseClassInstance;
    /**
     * When true, an empty payload goes on to the parser; for protobuf a zero-length body is a
     * valid encoding of a message with every field unset. When false, a null or zero-length
     * payload is rejected with RequestEmptyException before parsing.
     */
    protected boolean parseEmptyResponse = true;

    public AsyncGpbHttpHelper(final URI uri, final RESPONSE responseClassInstance, final AsyncHttpClient client, final FailureDetector chainedFailureDetector,
                              final String name) throws UnknownHostException {
        super(uri, client, chainedFailureDetector, name);
        this.responseClassInstance = responseClassInstance;
    }

    public AsyncGpbHttpHelper(final URI uri, final RESPONSE responseClassInstance, final AsyncHttpClient client, final FailureDetector chainedFailureDetector)
            throws UnknownHostException {
        super(uri, client, chainedFailureDetector);
        this.responseClassInstance = responseClassInstance;
    }

    public AsyncGpbHttpHelper(final URI uri, final RESPONSE responseClassInstance, final AsyncHttpClient client, final FailureDetector chainedFailureDetector,
                              final boolean parseEmptyResponse, final String name) throws UnknownHostException {
        super(uri, client, chainedFailureDetector, name);
        this.responseClassInstance = responseClassInstance;
        this.parseEmptyResponse = parseEmptyResponse;
    }

    public AsyncGpbHttpHelper(final URI uri, final RESPONSE responseClassInstance, final AsyncHttpClient client, final FailureDetector chainedFailureDetector,
                              final boolean parseEmptyResponse) throws UnknownHostException {
        super(uri, client, chainedFailureDetector);
        this.responseClassInstance = responseClassInstance;
        this.parseEmptyResponse = parseEmptyResponse;
    }

    public AsyncGpbHttpHelper(final URI uri, final RESPONSE responseClassInstance, final AsyncHttpClient client, final boolean parseEmptyResponse, final String name)
            throws UnknownHostException {
        // The cast chooses the FailureDetector overload, because a bare null would also match the
        // String overload in that position. The flag is assigned after delegation, so it overrides
        // the field's initial value of true.
        this(uri, responseClassInstance, client, (FailureDetector) null, name);
        this.parseEmptyResponse = parseEmptyResponse;
    }

    public AsyncGpbHttpHelper(final URI uri, final RESPONSE responseClassInstance, final AsyncHttpClient client, final boolean parseEmptyResponse) throws UnknownHostException {
        this(uri, responseClassInstance, client, parseEmptyResponse, "");
    }

    public AsyncGpbHttpHelper(final URI uri, final RESPONSE responseClassInstance, final AsyncHttpClient client, final String name)
            throws UnknownHostException {
        this(uri, responseClassInstance, client, (FailureDetector) null, name);
    }

    public AsyncGpbHttpHelper(final URI uri, final RESPONSE responseClassInstance, final AsyncHttpClient client) throws UnknownHostException {
        // With four arguments, a bare null fits both the FailureDetector and the String overloads,
        // so the cast is needed to pick the detector variant, which receives null.
        this(uri, responseClassInstance, client, (FailureDetector) null);
    }

    public AsyncGpbHttpHelper(final URI uri, final RESPONSE responseClassInstance, final FailureDetector failureDetector) throws IOReactorException,
            UnknownHostException {
        // Builds a dedicated client whose hosts pool holds only the URI's host, with the given
        // detector installed on the client itself; the helper's own chained detector then stays
        // null through the delegation.
        this(uri, responseClassInstance, new ApacheAsyncHttpClient.Builder().setHostsPool(new DnsHostsPool(new String[]{uri.getHost()})).setFailureDetector(failureDetector).build());
    }

    public AsyncGpbHttpHelper(final URI uri, final RESPONSE responseClassInstance, final FailureDetector failureDetector, final boolean parseEmptyResponse, final String name)
            throws IOReactorException, UnknownHostException {
        this(uri, responseClassInstance, new ApacheAsyncHttpClient.Builder().setHostsPool(new DnsHostsPool(new String[]{uri.getHost()})).setFailureDetector(failureDetector).build(), name);
        this.parseEmptyResponse = parseEmptyResponse;
    }

    public AsyncGpbHttpHelper(final URI uri, final RESPONSE responseClassInstance, final FailureDetector failureDetector, final boolean parseEmptyResponse)
            throws IOReactorException, UnknownHostException {
        this(uri, responseClassInstance, failureDetector, parseEmptyResponse, "");
    }

    public AsyncGpbHttpHelper(final URI uri, final RESPONSE responseClassInstance, final String name) throws IOReactorException, UnknownHostException {
        this(uri, responseClassInstance, new ApacheAsyncHttpClient.Builder().setHostsPool(new DnsHostsPool(new String[]{uri.getHost()})).build(), name);
    }

    public AsyncGpbHttpHelper(final URI uri, final RESPONSE responseClassInstance) throws IOReactorException, UnknownHostException {
        this(uri, responseClassInstance, new ApacheAsyncHttpClient.Builder().setHostsPool(new DnsHostsPool(new String[]{uri.getHost()})).build());
    }

    public AsyncGpbHttpHelper(final URI uri, final RESPONSE responseClassInstance, final boolean parseEmptyResponse) throws IOReactorException, UnknownHostException {
        // Delegates to the constructor taking a client and the flag, which in turn passes an empty
        // name and a null detector.
        this(uri, responseClassInstance, new ApacheAsyncHttpClient.Builder().setHostsPool(new DnsHostsPool(new String[]{uri.getHost()})).build(), parseEmptyResponse);
    }

    public AsyncGpbHttpHelper(final URI uri, final RESPONSE responseClassInstance, final boolean parseEmptyResponse, final String name)
            throws IOReactorException, UnknownHostException {
        this(uri, responseClassInstance, new ApacheAsyncHttpClient.Builder().setHostsPool(new DnsHostsPool(new String[]{uri.getHost()})).build(), parseEmptyResponse, name);
    }

    @Override
    protected byte[] fromRequest(final REQUEST originalRequest) {
        // Serializes on the caller's thread before any future exists, so a failure here is thrown
        // directly from sendPost rather than reported through the returned future.
        return originalRequest.toByteArray();
    }


    @Override
    public RESPONSE toResponse(final HttpResponse response) {
        // With the flag off, both a null payload and a zero-length payload count as empty. With
        // the flag on, neither case is checked here and both reach the parser below.
        if (!parseEmptyResponse && (response.getPayload() == null || response.getPayload().length == 0)) {
            throw new RequestException.RequestRuntimeException(new RequestEmptyException("Response payload was empty and cannot be parsed as "
                    + responseClassInstance.getClass().getName(), response.getStatusCode(), response.getHost(),
                    response.getPayload(), response.getHeaders()));
        }

        try {
            // The unchecked cast is sound only because the builder comes from
            // responseClassInstance, whose class is RESPONSE.
            return (RESPONSE) responseClassInstance.newBuilderForType().mergeFrom(response.getPayload()).build();
        } catch (Exception e) {
            LOG.debug("Response cannot be parsed as " + responseClassInstance.getClass().getSimpleName(), e);
            // Any exception from the builder, of whatever type, is wrapped the same way, and
            // status, host, payload and headers travel with it for the caller to inspect.
            throw new RequestException.RequestRuntimeException(new RequestParseException("Response cannot be parsed as "
                    + responseClassInstance.getClass().getSimpleName(), e, response.getStatusCode(), response.getHost(), response.getPayload(), response.getHeaders()));
        }
    }
}
