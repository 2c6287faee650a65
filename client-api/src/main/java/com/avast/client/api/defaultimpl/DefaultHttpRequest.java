/*
 * Describes one outgoing HTTP call: URI, method, optional body, chunking flag, headers, two
 * timeouts and an id. Every constructor rejects a URI that lacks a scheme or host, then derives
 * the id. The id therefore reflects the URI and headers at that moment, and no setter changes it.
 * Payload arrays are cloned on the way in and out, while the header map is handed out live.
 */
package com.avast.client.api.defaultimpl;

import com.avast.client.api.HttpRequest;
import com.avast.client.helper.ClientHelper;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.Duration;

public class DefaultHttpRequest implements HttpRequest, Cloneable {
    /**
     * Shared by all requests, so each id's hash input differs from the ones before it.
     */
    protected static final AtomicInteger idCounter = new AtomicInteger(0);

    protected String id;
    protected URI uri;
    /**
     * Constructors that take no type keep this POST default, which post() relies on.
     */
    protected Type type = Type.POST;
    protected byte[] payload = null;
    protected boolean chunked = false;
    protected Map<String, String> headers = new HashMap<String, String>();
    protected Duration connectTimeout = Duration.ZERO;
    protected Duration socketTimeout = Duration.ZERO;

    public DefaultHttpRequest(URI uri, Type type, Map<String, String> headers) {
        this.uri = uri;
        this.type = type;
        // Copies the caller's map, so its later changes don't reach this request; a null map
        // throws NullPointerException.
        this.headers = new HashMap(headers);
        checkUri();
        id = generateId();
    }

    public DefaultHttpRequest(URI uri, byte[] payload, boolean chunked, Map<String, String> headers) {
        this(uri, Type.POST, headers);
        this.payload = ArrayUtils.clone(payload);
        this.chunked = chunked;
    }

    public DefaultHttpRequest(URI uri, byte[] payload, boolean chunked) {
        this.uri = uri;
        this.payload = ArrayUtils.clone(payload);
        this.chunked = chunked;
        checkUri();
        id = generateId();
    }

    public DefaultHttpRequest(URI uri, Type type) {
        this.uri = uri;
        this.type = type;
        checkUri();
        id = generateId();
    }

    public DefaultHttpRequest(URI uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = new HashMap(headers);
        checkUri();
        id = generateId();
    }

    final protected void checkUri() {
        // A relative URI such as "/x" fails the scheme test; "file:/x" has a scheme but no host
        // and fails the second test.
        if (StringUtils.isBlank(uri.getScheme())) {
            throw new IllegalArgumentException("Given URI is missing 'scheme' part");
        }

        if (StringUtils.isBlank(uri.getHost())) {
            throw new IllegalArgumentException("Given URI is missing 'host' part");
        }
    }

    final protected String generateId() {
        // Joins "req", the next counter value, the URI, the headers' hash code and a random number
        // from 100000 to 999999 as text, hashes the result, then keeps characters 10 to 29 of the
        // hash. With counter 7, empty headers (hash code 0) and random 123456, a URI u gives the
        // input "req7" + u + "0123456".
        return ClientHelper.hash("req" + idCounter.incrementAndGet() + uri +
                headers.hashCode() + RandomUtils.nextInt(100000, 1000000)).substring(10, 30);
    }

    public static DefaultHttpRequest get(String url) {
        return new DefaultHttpRequest(URI.create(url), HttpRequest.Type.GET);
    }

    public static DefaultHttpRequest post(String url, byte[] payload) {
        return new DefaultHttpRequest(URI.create(url), payload, false);
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public HttpRequest setUri(URI uri) {
        // Skips checkUri, and the id still derives from the old URI.
        this.uri = uri;
        return this;
    }

    @Override
    public String getHost() {
        return getUri().getHost();
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public HttpRequest setType(Type type) {
        this.type = type;
        return this;
    }

    @Override
    public boolean isChunked() {
        return chunked;
    }

    @Override
    public HttpRequest setChunked(boolean chunked) {
        this.chunked = chunked;
        return this;
    }

    @Override
    public byte[] getPayload() {
        // Returns a copy, or null when no payload was set.
        return ArrayUtils.clone(payload);
    }

    @Override
    public HttpRequest setPayload(byte[] payload) {
        this.payload = ArrayUtils.clone(payload);
        return this;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns the live map: caller changes, like addHeader, alter this request.
        return headers;
    }

    @Override
    public HttpRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public HttpRequest withContentType(String contentType) {
        return addHeader("Content-Type", contentType);
    }

    @Override
    public HttpRequest setConnectTimeout(Duration duration) {
        this.connectTimeout = duration;
        return this;
    }

    @Override
    public HttpRequest setSocketTimeout(Duration duration) {
        this.socketTimeout = duration;
        return this;
    }

    @Override
    public Duration getConnectionTimeout() {
        return connectTimeout;
    }

    @Override
    public Duration getSocketTimeout() {
        return socketTimeout;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public HttpRequest clone() {
        // The (uri, type) constructor rechecks the URI and gives the copy a fresh id, not this
        // request's id. The other fields are copied, with a new header map and a new payload
        // array.
        DefaultHttpRequest rv = new DefaultHttpRequest(uri, type);
        rv.chunked = chunked;
        rv.headers = new HashMap<String, String>(this.headers);
        rv.payload = ArrayUtils.clone(this.payload);
        rv.connectTimeout = this.connectTimeout;
        rv.socketTimeout = this.socketTimeout;
        return rv;
    }

    @Override
    public String toString() {
        // Hex is cut to 50 characters, which is the first 25 bytes: a 30-byte payload prints 50 of
        // its 60 characters, then "...(30 B)". Only header names are printed, not their values.
        final String hexString = payload != null ? Hex.encodeHexString(payload) : "";
        return "DefaultHttpRequest{" +
                "uri=" + uri +
                ", type=" + type +
                (payload != null ? ", payload=" + hexString.substring(0, Math.min(hexString.length(), 50)) + (hexString.length() > 50 ? "..." : "") + "(" + payload.length + " B)" : "") +
                ", chunked=" + chunked +
                ", headers=" + Arrays.toString(headers.keySet().toArray()) +
                ", connectTimeout=" + connectTimeout +
                ", socketTimeout=" + socketTimeout +
                '}';
    }
}
