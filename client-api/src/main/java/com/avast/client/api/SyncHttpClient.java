/*
 * Declares the blocking client, whose execute calls return the HttpResponse itself.
 */
package com.avast.client.api;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface SyncHttpClient extends HttpClient<HttpResponse> {}
