package com.avast.client.api.interceptors;

import com.avast.client.api.defaultimpl.HttpRequestWithContext;
import com.avast.client.api.defaultimpl.HttpResponseWithContext;

/**
 * Blocking form of the interceptor. Each call returns the processed request or response directly,
 * and that value is what the next interceptor receives. An interceptor that needs an extra call
 * makes it through the given client, so that call also passes the whole chain.
 */
public interface SyncRequestInterceptor extends RequestInterceptor {

    /**
     * Process request and return next request (so it can be applied again to the request by another interceptor). This
     * method is also responsible for adding necessary transport information (headers, HTTP method, ...) to the request
     *
     * @param client
     *            internal client implementation in case interceptor wants to makes another request
     * @param request
     *            request to be processed
     * @return next request to be processed
     */
    HttpRequestWithContext processRequest(SyncInternalClient client, HttpRequestWithContext request);

    /**
     * Process response and return next response (so it can be applied again to the response by another interceptor).
     * This method is also responsible for adding necessary transport information (headers, HTTP method, ...) to the
     * response
     *
     * @param client
     *            internal client implementation in case interceptor wants to makes another request
     * @param response
     *            response to be processed
     * @return next response to be processed
     */
    HttpResponseWithContext processResponse(SyncInternalClient client, HttpResponseWithContext response);
}
