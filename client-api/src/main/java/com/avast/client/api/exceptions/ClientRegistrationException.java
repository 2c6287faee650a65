/*
 * Reports a failure to obtain a key from the registration server, keeping the status code and raw
 * payload alongside the message. Every other constructor funnels into the four-argument one. When
 * status or payload are unknown they default to 0 and null.
 */
package com.avast.client.api.exceptions;

import org.apache.commons.lang3.ArrayUtils;

public class ClientRegistrationException extends ClientException {

    private final int statusCode;

    private final byte[] payload;


    /**
     * The cause is attached through initCause only when non-null, because super(message) leaves it
     * unset and initCause may succeed just once.
     */
    public ClientRegistrationException(String message, Throwable cause, int statusCode, byte[] payload) {
        super(message);

        this.statusCode = statusCode;
        // ArrayUtils.clone returns null for a null payload, and getPayload clones again, so
        // callers cannot alter the stored bytes.
        this.payload = ArrayUtils.clone(payload);

        if (cause != null) {
            initCause(cause);
        }
    }


    public ClientRegistrationException(String message, Throwable cause) {
        this(message, cause, 0, null);
    }


    public ClientRegistrationException(Throwable cause, int statusCode, byte[] payload) {
        this("Cannot get key from registration server", cause, statusCode, payload);
    }


    public ClientRegistrationException(Throwable cause) {
        this(cause, 0, null);
    }


    public ClientRegistrationException(String message, int statusCode, byte[] payload) {
        this(message, null, statusCode, payload);
    }


    public int getStatusCode() {
        return statusCode;
    }


    public byte[] getPayload() {
        return ArrayUtils.clone(payload);
    }

}
