/*
 * Joins the sync and async interceptor contracts so one object serves both execution paths.
 */
package com.avast.client.encryption.ffl;

import com.avast.client.api.interceptors.AsyncRequestInterceptor;
import com.avast.client.api.interceptors.SyncRequestInterceptor;

public interface FFLInterceptor extends SyncRequestInterceptor, AsyncRequestInterceptor {
}
