/*
 * Declares the asynchronous client, whose execute calls return a ChainableFuture of the response.
 */
package com.avast.client.api;

import com.avast.client.api.exceptions.ClientException;
import com.avast.utils.ChainableFuture;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface AsyncHttpClient extends HttpClient<ChainableFuture<HttpResponse>> {

    /**
     * Besides the future, the result is also delivered to the given AsyncHandler, and the response
     * is checked by the given FailureDetector.
     */
    ChainableFuture<HttpResponse> execute(HttpRequest httpRequest,
                                          AsyncHandler asyncHandler,
                                          FailureDetector failureDetector) throws ClientException;

    ChainableFuture<HttpResponse> execute(HttpRequest httpRequest, AsyncHandler asyncHandler) throws ClientException;

    Executor getDefaultCallbackExecutor();

}
