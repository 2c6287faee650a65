package com.avast.client.api.interceptors;

import com.avast.client.api.defaultimpl.HttpRequestWithContext;

/**
 * Provides calls back to invocation chain in case the interceptor need to make another request (or that request
 * should pass through whole interceptor chain)
 *
 * @param <RESPONSE>
 *            type of the response returned by the client
 */
public interface InternalClient<RESPONSE> {
    /**
     * Runs the request through the invocation chain; the sync and async clients fix RESPONSE.
     */
    RESPONSE execute(HttpRequestWithContext request);
}
