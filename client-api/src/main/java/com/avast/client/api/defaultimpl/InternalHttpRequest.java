/*
 * Pairs a request with its transport-level form (the type parameter) and the socket address it
 * goes to. create fills in the abstract accessors: the address is fixed at creation, while host
 * and URI are read from the original request on each call.
 */
package com.avast.client.api.defaultimpl;

import java.net.InetSocketAddress;
import java.net.URI;

public abstract class InternalHttpRequest<FINALREQUESTCLASS> {
    protected final HttpRequestWithContext originalRequest;
    protected final FINALREQUESTCLASS finalrequest;

    public InternalHttpRequest(HttpRequestWithContext originalRequest,
                               FINALREQUESTCLASS finalrequest
    ) {
        this.originalRequest = originalRequest;
        this.finalrequest = finalrequest;
    }

    /**
     * Because getUri and getHost delegate, a later setUri on the original changes what this object
     * reports, but not getSocketAddress.
     */
    public static <FINALREQUESTCLASS> InternalHttpRequest<FINALREQUESTCLASS> create(final HttpRequestWithContext originalRequest,
                                                                                    FINALREQUESTCLASS finalrequest,
                                                                                    final InetSocketAddress address) {
        return new InternalHttpRequest<FINALREQUESTCLASS>(originalRequest, finalrequest) {

            @Override
            public InetSocketAddress getSocketAddress() {
                return address;
            }

            @Override
            public String getHost() {
                return originalRequest.getHost();
            }

            @Override
            public URI getUri() {
                return originalRequest.getUri();
            }
        };
    }

    public abstract InetSocketAddress getSocketAddress();

    public abstract String getHost();

    public abstract URI getUri();

    public HttpRequestWithContext getOriginalRequest() {
        return originalRequest;
    }

    public FINALREQUESTCLASS getFinalrequest() {
        // Returns whatever object was passed in; nothing here builds or checks it.
        return finalrequest;
    }
}
