/*
 * Lets an asynchronous interceptor send requests back through the chain and get response futures.
 */
package com.avast.client.api.interceptors;

import com.avast.client.api.defaultimpl.HttpResponseWithContext;
import com.avast.utils.ChainableFuture;

public interface AsyncInternalClient extends InternalClient<ChainableFuture<HttpResponseWithContext>> {
}
