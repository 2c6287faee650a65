/*
 * Declares the read side of a finished exchange: status, payload, headers, the URI, host and
 * address contacted, and duration.
 */
package com.avast.client.api;

import java.net.InetAddress;
import java.net.URI;
import java.util.Map;

public interface HttpResponse {

    int getStatusCode();

    byte[] getPayload();

    boolean wasEncrypted();

    int getLength();

    Map<String, String> getHeaders();

    URI getUri();

    String getHost();

    InetAddress getAddress();

    String getRequestId();

    long getDuration();

}
