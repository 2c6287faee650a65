/*
 * Declares a mutable HTTP request whose setters return the request, so calls can be chained. It
 * holds the URI, method type, chunking flag, byte payload, headers, and connect and socket
 * timeouts as Joda durations.
 */
package com.avast.client.api;

import java.net.URI;
import java.util.Map;

import org.joda.time.Duration;

public interface HttpRequest {

    /**
     * Only these four methods can be set; any other HTTP method has no value here.
     */
    enum Type {GET, POST, PUT, DELETE}

    URI getUri();

    HttpRequest setUri(URI uri);

    String getHost();

    Type getType();

    HttpRequest setType(Type type);

    boolean isChunked();

    HttpRequest setChunked(boolean chunked);

    byte[] getPayload();

    HttpRequest setPayload(byte[] payload);

    Map<String, String> getHeaders();

    HttpRequest addHeader(String header, String value);

    HttpRequest setConnectTimeout(Duration duration);

    HttpRequest setSocketTimeout(Duration duration);

    Duration getConnectionTimeout();

    Duration getSocketTimeout();

    String getId();

    HttpRequest clone();

}
