/*
 * Posts and receives raw bytes at a fixed URI with no conversion in either direction. Two extra
 * sendPost overloads first turn a ByteString or a protobuf message into a byte array. Constructors
 * either take a client or build one whose hosts pool holds only the URI's host.
 */
package com.avast.client.async.helper;

import com.avast.client.api.AsyncHttpClient;
import com.avast.client.api.FailureDetector;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.defaultimpl.DnsHostsPool;
import com.avast.client.async.ApacheAsyncHttpClient;
import com.avast.client.async.ResponseFuture;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.net.URI;
import java.net.UnknownHostException;

import org.apache.http.nio.reactor.IOReactorException;

/**
 * Class AsyncRawHttpHelper is able to send raw binary data (or intermediate representation {@link com.google.protobuf.ByteString}) to given URI.
 *
 */
public class AsyncRawHttpHelper extends AsyncHttpHelper<byte[], byte[]> {

    public AsyncRawHttpHelper(final URI uri, final AsyncHttpClient client, final FailureDetector chainedFailureDetector, final String name)
            throws UnknownHostException {
        super(uri, client, chainedFailureDetector, name);
    }

    public AsyncRawHttpHelper(final URI uri, final AsyncHttpClient client, final FailureDetector chainedFailureDetector) throws UnknownHostException {
        this(uri, client, chainedFailureDetector, "");
    }

    public AsyncRawHttpHelper(final URI uri, final AsyncHttpClient client, final String name) throws UnknownHostException {
        super(uri, client, null, name);
    }

    public AsyncRawHttpHelper(final URI uri, final AsyncHttpClient client) throws UnknownHostException {
        this(uri, client, null, "");
    }

    public AsyncRawHttpHelper(final URI uri, final String name) throws IOReactorException, UnknownHostException {
        this(uri, new ApacheAsyncHttpClient.Builder().setHostsPool(new DnsHostsPool(new String[]{uri.getHost()})).build(), null, name);
    }

    public AsyncRawHttpHelper(final URI uri) throws IOReactorException, UnknownHostException {
        this(uri, "");
    }

    /**
     * Convenience method allowing to POST ByteString
     */
    public ResponseFuture<byte[]> sendPost(final ByteString payload) {
        // Converts to a byte array and calls the inherited sendPost(byte[]), so the request
        // follows the same path as a plain array.
        return super.sendPost(payload.toByteArray());
    }

    /**
     * Convenience method allowing to POST any GPB MessageLite
     */
    public ResponseFuture<byte[]> sendPost(final MessageLite payload) {
        return super.sendPost(payload.toByteArray());
    }

    @Override
    protected byte[] fromRequest(final byte[] originalRequest) {
        // Returns the caller's array itself; no copy is made here.
        return originalRequest;
    }

    @Override
    protected byte[] toResponse(final HttpResponse response) {
        // The payload is returned as the client delivered it, so a null or empty body reaches the
        // caller unchanged.
        return response.getPayload();
    }
}
