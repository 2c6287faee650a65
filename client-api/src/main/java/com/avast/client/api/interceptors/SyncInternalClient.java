/*
 * Blocking counterpart of the internal client, where execute returns the response directly.
 */
package com.avast.client.api.interceptors;

import com.avast.client.api.defaultimpl.HttpResponseWithContext;

public interface SyncInternalClient extends InternalClient<HttpResponseWithContext> {
}
