/*
 * Signals that a response could not be parsed, tagged Type.PARSE. Each constructor passes through
 * to RequestWithPayloadException, so the exception keeps status code, host, a copied payload and
 * headers, and toString shows a hex preview of the payload.
 */
package com.avast.client.api.exceptions;

import java.util.Map;

public class RequestParseException extends RequestException.RequestWithPayloadException {

    public RequestParseException(String message, int statusCode, String host, byte[] payload, Map<String, String> headers) {
        super(Type.PARSE, message, statusCode, host, payload, headers);
    }


    public RequestParseException(String message, Throwable throwable, int statusCode, String host, byte[] payload, Map<String, String> headers) {
        super(Type.PARSE, message, throwable, statusCode, host, payload, headers);
    }


    public RequestParseException(Throwable throwable, int statusCode, String host, byte[] payload, Map<String, String> headers) {
        super(Type.PARSE, throwable, statusCode, host, payload, headers);
    }

}
