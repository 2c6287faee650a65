/*
 * Extends the basic response with the named contexts of its request, looked up by key. It also
 * lets the body and encryption flag be replaced after construction.
 */
package com.avast.client.api.defaultimpl;

import com.avast.client.api.HttpResponse;
import com.avast.client.api.context.ReadableRequestContext;

import java.net.InetAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.ArrayUtils;

public class HttpResponseWithContext extends DefaultHttpResponse {
    protected final Map<String, ReadableRequestContext> requestContexts;

    public HttpResponseWithContext(URI uri,
                                   InetAddress address,
                                   String requestId,
                                   int statusCode,
                                   byte[] payload,
                                   boolean wasEncrypted,
                                   Map<String, String> headers,
                                   long duration,
                                   Map<String, ReadableRequestContext> requestContexts) {
        super(uri, address, requestId, statusCode, payload, wasEncrypted, headers, duration);
        // Wraps the given map without copying it, so later changes to that map show through;
        // callers get a view they can't modify.
        this.requestContexts = Collections.unmodifiableMap(requestContexts);
    }

    public ReadableRequestContext getContext(String key) throws NoSuchElementException {
        // Absent keys throw NoSuchElementException, unlike Map.get; a key mapped to null returns
        // null.
        if (!requestContexts.containsKey(key))
            throw new NoSuchElementException("Context with key '" + key + "' wasn't found");
        return requestContexts.get(key);
    }

    public Map<String, ReadableRequestContext> getRequestContexts() {
        return requestContexts;
    }

    public HttpResponseWithContext setPayload(byte[] newPayload) {
        // Stores a copy, so the caller's array can change afterwards without affecting the
        // response.
        this.payload = ArrayUtils.clone(newPayload);
        return this;
    }

    public HttpResponseWithContext setEncrypted(boolean encrypted) {
        this.wasEncrypted = encrypted;
        return this;
    }

    /**
     * Returns this response as a plain {@link com.avast.client.api.HttpResponse}.
     */
    public HttpResponse toBasicResponse() {
        // Same object, not a copy: casting the result back still reaches the contexts and setters.
        return this;
    }
}
