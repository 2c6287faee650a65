/*
 * Holds a received HTTP response: status, body, encryption flag, headers, the URI and address it
 * came from, the id of the request it answers and a duration. The body is cloned in and out, but
 * the header map is kept and returned exactly as passed in, not copied. Body and flag are
 * protected and non-final, and HttpResponseWithContext replaces them after construction.
 */
package com.avast.client.api.defaultimpl;

import com.avast.client.api.HttpResponse;
import com.avast.utils.TimeConverter;

import java.net.InetAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;

public class DefaultHttpResponse implements HttpResponse {
    protected int statusCode;
    protected byte[] payload;
    protected boolean wasEncrypted;
    protected Map<String, String> headers = new HashMap<String, String>();
    protected URI uri;
    protected InetAddress address;
    /**
     * toString formats this value as nanoseconds.
     */
    protected final long duration;
    protected final String requestId;

    public DefaultHttpResponse(URI uri,
                               InetAddress address,
                               String requestId,
                               int statusCode,
                               byte[] payload,
                               boolean wasEncrypted,
                               Map<String, String> headers,
                               long duration) {
        this.uri = uri;
        this.address = address;
        this.statusCode = statusCode;
        this.payload = ArrayUtils.clone(payload);
        this.wasEncrypted = wasEncrypted;
        this.headers = headers;
        this.duration = duration;
        this.requestId = requestId;
    }

    public DefaultHttpResponse(URI uri,
                               InetAddress address,
                               String requestId,
                               int statusCode,
                               byte[] payload,
                               Map<String, String> headers,
                               long duration) {
        this(uri, address, requestId, statusCode, payload, false, headers, duration);
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public byte[] getPayload() {
        return ArrayUtils.clone(payload);
    }

    @Override
    public boolean wasEncrypted() {
        return wasEncrypted;
    }

    @Override
    public int getLength() {
        // Reports 0 when no body was given, instead of failing on null.
        return payload == null ? 0 : payload.length;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getHost() {
        // Takes the name from the InetAddress, which can mean a reverse DNS lookup when the
        // address was created from a bare IP.
        return getAddress().getHostName();
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public InetAddress getAddress() {
        return address;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        // The body prints as at most 50 hex characters (25 bytes), then "..." and its byte count.
        // For example, 10 bytes give all 20 hex characters and "(10 B)". Only header names appear.
        final String hexString = payload != null ? Hex.encodeHexString(payload) : "";
        return "DefaultHttpResponse{" +
                "uri='" + uri + "'" +
                ", host='" + address + "'" +
                ", statusCode=" + statusCode +
                ", duration=" + TimeConverter.convertNanosWithUnit(duration) +
                (payload != null ? ", payload=" + hexString.substring(0, Math.min(hexString.length(), 50)) + (hexString.length() > 50 ? "..." : "") + "(" + payload.length + " B)" : "") +
                ", wasEncrypted=" + wasEncrypted +
                ", headers=" + Arrays.toString(headers.keySet().toArray()) +
                '}';
    }
}
