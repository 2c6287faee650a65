/*
 * Base of the request failures: an IOException carrying a Type category and a short description
 * string. Subclasses choose the Type and build the description. The final toString always renders
 * "SimpleName {info} ", where info comes from the overridable getInfoString.
 * RequestWithPayloadException adds a response's status, host, payload and headers.
 * RequestRuntimeException carries any RequestException as an unchecked exception.
 */
package com.avast.client.api.exceptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.util.Arrays;

public abstract class RequestException extends IOException {

    public enum Type {
        CONNECT,
        STATUS,
        EMPTY,
        PARSE,
        PROCESS
    }


    // ****************** STATIC CLASSES *******************


    public static class RequestRuntimeException extends RuntimeException {

        private final RequestException exception;


        /**
         * The wrapped exception is not set as the cause, so getCause() returns null; it is
         * reachable only through getException().
         */
        public RequestRuntimeException(RequestException exception) {
            this.exception = exception;
        }


        public RequestException getException() {
            return exception;
        }

    }


    public static class RequestWithPayloadException extends RequestException {

        private final int statusCode;

        private final byte[] payload;

        private final Map<String, String> headers;

        private final String host;


        public RequestWithPayloadException(Type type, String message, int statusCode, String host, byte[] payload, Map<String, String> headers) {
            // The base description is "status=<code>", but getInfoString is overridden below, so
            // toString shows the fuller host and payload form instead.
            super(type, message, "status=" + statusCode);

            this.statusCode = statusCode;
            this.host = host;
            // Headers are kept as passed, not copied; getHeaders builds a fresh HashMap on every
            // call.
            this.headers = headers;

            // Bouncy Castle's Arrays.clone returns null for null, and getPayload clones again, so
            // the stored bytes stay unshared.
            this.payload = Arrays.clone(payload);
        }


        public RequestWithPayloadException(Type type, String message, Throwable cause, int statusCode, String host, byte[] payload, Map<String, String> headers) {
            this(type, message, statusCode, host, payload, headers);

            // initCause succeeds here because the delegated constructor called super(message)
            // without a cause; it would throw if a cause were already set.
            initCause(cause);
        }


        public RequestWithPayloadException(Type type, Throwable cause, int statusCode, String host, byte[] payload, Map<String, String> headers) {
            // The message becomes the empty string rather than the cause's text, which
            // IOException(Throwable) would have supplied.
            this(type, "", statusCode, host, payload, headers);

            initCause(cause);
        }


        public int getStatusCode() {
            return statusCode;
        }


        public byte[] getPayload() {
            return ArrayUtils.clone(payload);
        }


        public Map<String, String> getHeaders() {
            return new HashMap<>(headers);
        }


        public String getHost() {
            return host;
        }


        @Override
        public String getInfoString() {
            // Hex doubles the length: a 40-byte payload gives 80 hex characters, so only the first
            // 50 are shown, then "..." and "(40 B)". A null payload drops the payload part
            // entirely.
            String hexString = payload != null ? Hex.encodeHexString(payload) : "";
            return "status=" + statusCode +
                    ", host=" + host +
                    (payload != null ? ", payload=" + hexString.substring(0, Math.min(hexString.length(), 50)) + (hexString.length() > 50 ? "..." : "") + "(" + payload.length + " B)" : "");
        }

    }


    // ************************* BODY ***********************************

    private final Type type;

    /**
     * Free-form detail that the default getInfoString appends after the type.
     */
    private final String description;


    public RequestException(Type type, String message, String description) {
        super(message);

        this.type = type;
        this.description = description;
    }


    public RequestException(Type type, String message, Throwable cause, String description) {
        super(message, cause);

        this.type = type;
        this.description = description;
    }


    public RequestException(Type type, Throwable cause, String description) {
        super(cause);

        this.type = type;
        this.description = description;
    }


    public Type getType() {
        return type;
    }


    public String getDescription() {
        return description;
    }


    protected String getInfoString() {
        return "type=" + type + ", " + description;
    }


    @Override
    public final String toString() {
        // Final, so every subclass keeps this frame and varies only getInfoString; e.g.
        // "RequestProcessException {type=PROCESS, } ".
        return getClass().getSimpleName() + " {" + getInfoString() + "} ";
    }

}
