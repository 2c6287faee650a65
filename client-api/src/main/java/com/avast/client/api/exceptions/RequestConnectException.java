/*
 * Describes a failed connection to a request's target, recording the URI and how long the attempt
 * took. The duration is treated as nanoseconds, since getDuration(TimeUnit) and getInfoString pass
 * it to TimeConverter's nanosecond helpers. Negative durations are clamped to 0.
 */
package com.avast.client.api.exceptions;

import com.avast.utils.TimeConverter;

import java.net.URI;
import java.util.concurrent.TimeUnit;

public class RequestConnectException extends RequestException {

    protected final URI uri;

    protected final long duration;


    public RequestConnectException(String message, URI uri, long duration) {
        super(Type.CONNECT, message, "host=" + uri.getHost() + (uri.getPort() != -1 ? ",port=" + uri.getPort() : ""));
        this.uri = uri;
        this.duration = Math.max(duration, 0);
    }


    public RequestConnectException(String message, Throwable cause, URI uri, long duration) {
        super(Type.CONNECT, message, cause, "host=" + uri.getHost() + (uri.getPort() != -1 ? ",port=" + uri.getPort() : ""));

        this.uri = uri;
        this.duration = Math.max(duration, 0);
    }


    public RequestConnectException(Throwable cause, URI uri, long duration) {
        this("Connection to " + uri.getHost() + " has failed", cause, uri, duration);
    }


    public URI getUri() {
        return uri;
    }


    public long getDuration() {
        return duration;
    }


    public double getDuration(TimeUnit timeUnit) {
        return TimeConverter.convertNanos(duration, timeUnit);
    }


    @Override
    protected String getInfoString() {
        return "host=" + uri.getHost() + ", uri=" + uri + ", duration=" + TimeConverter.convertNanosWithUnit(duration);
    }

}
