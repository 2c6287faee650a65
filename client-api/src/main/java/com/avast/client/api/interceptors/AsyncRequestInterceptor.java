package com.avast.client.api.interceptors;

import com.avast.client.api.defaultimpl.HttpRequestWithContext;
import com.avast.client.api.defaultimpl.HttpResponseWithContext;
import com.avast.utils.ChainableFuture;

/**
 * Asynchronous counterpart of SyncRequestInterceptor. Each step returns a future, so an
 * interceptor can make its own call through the given client before handing on the request or
 * response. The value the future completes with is what the next interceptor receives. The failure
 * callback comes from RequestInterceptor.
 */
public interface AsyncRequestInterceptor extends RequestInterceptor {

    /**
     * Process request and return next request (so it can be applied again to the request by another interceptor). This
     * method is also responsible for adding necessary transport information (headers, HTTP method, ...) to the request
     *
     * @param client
     *            internal client implementation in case interceptor wants to makes another request
     * @param request
     *            request to be processed
     * @return next request to be processed in a (possibly in asynchronous way, in which case it is executed by the
     *         execution chain)
     */
    ChainableFuture<HttpRequestWithContext> processRequestAsync(AsyncInternalClient client,
                                                                HttpRequestWithContext request);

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
    ChainableFuture<HttpResponseWithContext> processResponseAsync(AsyncInternalClient client,
                                                                  HttpResponseWithContext response);
}
