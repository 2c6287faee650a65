package com.avast.client.api.interceptors;

import com.avast.client.api.defaultimpl.HttpRequestWithContext;

/**
 * Shared base of the sync and async interceptors; it holds only the failure callback both paths
 * use.
 */
public interface RequestInterceptor {

    /**
     * Informs that response failed to process (usually this is just ignored, but can be used to "blacklist" provided
     * keys, etc.)
     *
     * @param originalRequest
     *            original request
     * @param cause
     *            any exception that occurred
     */
    void processResponseFailure(HttpRequestWithContext originalRequest, Throwable cause);
}
