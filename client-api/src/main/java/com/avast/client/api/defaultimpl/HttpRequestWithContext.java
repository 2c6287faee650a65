/*
 * Copies an existing request into one that also carries named read-only contexts, keeping the
 * original's id.
 */
package com.avast.client.api.defaultimpl;

import com.avast.client.api.HttpRequest;
import com.avast.client.api.context.ReadableRequestContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HttpRequestWithContext extends DefaultHttpRequest {
    protected final Map<String, ReadableRequestContext> requestContexts;

    public HttpRequestWithContext(HttpRequest originalRequest) {
        // The superclass constructor copies the headers and makes a throwaway id. The id is
        // replaced by the original's at the end, so both requests report the same id.
        super(originalRequest.getUri(), originalRequest.getHeaders());
        this.type = originalRequest.getType();
        this.payload = originalRequest.getPayload();
        this.chunked = originalRequest.isChunked();
        this.connectTimeout = originalRequest.getConnectionTimeout();
        this.socketTimeout = originalRequest.getSocketTimeout();
        // When wrapping another request with contexts, its contexts are copied into this
        // request's own map, so addContext works on the wrapper too.
        requestContexts = (originalRequest instanceof HttpRequestWithContext) ? new HashMap<String, ReadableRequestContext>(((HttpRequestWithContext) originalRequest).getRequestContexts()) : new HashMap<String, ReadableRequestContext>(5);
        this.id = originalRequest.getId();
    }

    public HttpRequest addContext(String key, ReadableRequestContext context) throws IllegalStateException {
        // A key already present throws, even if it maps to null, so a context is never replaced.
        if (requestContexts.containsKey(key))
            throw new IllegalStateException("RequestContext with key '" + key + "' already exists in this request");
        requestContexts.put(key, context);
        return this;
    }

    public Map<String, ReadableRequestContext> getRequestContexts() {
        // A read-only view, not a copy: later addContext calls show through it.
        return Collections.unmodifiableMap(requestContexts);
    }
}
