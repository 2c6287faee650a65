/*
 * Exchanges text with a fixed URI: request strings are encoded to UTF-8 bytes and response bodies
 * are decoded as UTF-8. Constructors either take a client or build one whose hosts pool holds only
 * the URI's host. Missing names become empty strings and missing detectors become null.
 */
package com.avast.client.async.helper;

import com.avast.client.api.AsyncHttpClient;
import com.avast.client.api.FailureDetector;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.defaultimpl.DnsHostsPool;
import com.avast.client.async.ApacheAsyncHttpClient;

import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.apache.http.nio.reactor.IOReactorException;

/**
 * Class AsyncPlainHttpHelper is able to send string data to given URI and return the response as string.
 *
 */
public class AsyncPlainHttpHelper extends AsyncHttpHelper<String, String> {

    public AsyncPlainHttpHelper(final URI uri, final AsyncHttpClient client, final FailureDetector chainedFailureDetector, final String name)
            throws UnknownHostException {
        super(uri, client, chainedFailureDetector, name);
    }

    public AsyncPlainHttpHelper(final URI uri, final AsyncHttpClient client, final FailureDetector chainedFailureDetector)
            throws UnknownHostException {
        this(uri, client, chainedFailureDetector, "");
    }

    public AsyncPlainHttpHelper(final URI uri, final AsyncHttpClient client, final String name) throws UnknownHostException {
        super(uri, client, null, name);
    }

    public AsyncPlainHttpHelper(final URI uri, final AsyncHttpClient client) throws UnknownHostException {
        this(uri, client, null, "");
    }

    public AsyncPlainHttpHelper(final URI uri, final String name) throws IOReactorException, UnknownHostException {
        this(uri, new ApacheAsyncHttpClient.Builder().setHostsPool(new DnsHostsPool(new String[]{uri.getHost()})).build(), null, name);
    }

    public AsyncPlainHttpHelper(final URI uri) throws IOReactorException, UnknownHostException {
        this(uri, "");
    }

    @Override
    protected byte[] fromRequest(final String originalRequest) {
        // Encodes the string as UTF-8 on the caller's thread, ignoring any charset the server
        // might expect.
        return originalRequest.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected String toResponse(final HttpResponse response) {
        // Decodes as UTF-8 whatever the response headers declare. It needs a non-null payload, and
        // an empty payload gives an empty string.
        return new String(response.getPayload(), StandardCharsets.UTF_8);
    }
}
