/*
 * Signals a request whose response came back empty, tagged Type.EMPTY. Each constructor forwards
 * status code, host, payload and headers to RequestWithPayloadException, which copies the payload
 * and formats these values for toString.
 */
package com.avast.client.api.exceptions;

import java.util.Map;

public class RequestEmptyException extends RequestException.RequestWithPayloadException {

    public RequestEmptyException(String message, int statusCode, String host, byte[] payload, Map<String, String> headers) {
        super(Type.EMPTY, message, statusCode, host, payload, headers);
    }


    public RequestEmptyException(String message, Throwable throwable, int statusCode, String host, byte[] payload, Map<String, String> headers) {
        super(Type.EMPTY, message, throwable, statusCode, host, payload, headers);
    }


    public RequestEmptyException(Throwable throwable, int statusCode, String host, byte[] payload, Map<String, String> headers) {
        super(Type.EMPTY, throwable, statusCode, host, payload, headers);
    }

}
