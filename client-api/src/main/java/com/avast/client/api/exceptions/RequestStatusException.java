/*
 * Signals a response with an unacceptable status code, tagged Type.STATUS and carrying the
 * response's status, host, payload and headers for diagnosis.
 */
package com.avast.client.api.exceptions;

import com.avast.client.api.HttpResponse;

import java.util.Map;

public class RequestStatusException extends RequestException.RequestWithPayloadException {

    public RequestStatusException(String message, int statusCode, String host, byte[] payload, Map<String, String> headers) {
        super(Type.STATUS, message, statusCode, host, payload, headers);
    }


    /**
     * Builds everything from the response, e.g. status 503 gives "Invalid response code: 503". The
     * response must be non-null, since its getters are called while the arguments are evaluated.
     */
    public RequestStatusException(HttpResponse response) {
        this("Invalid response code: " + response.getStatusCode(),
                response.getStatusCode(),
                response.getHost(),
                response.getPayload(),
                response.getHeaders());
    }


    public RequestStatusException(String message, Throwable throwable, int statusCode, String host, byte[] payload, Map<String, String> headers) {
        super(Type.STATUS, message, throwable, statusCode, host, payload, headers);
    }


    public RequestStatusException(Throwable throwable, int statusCode, String host, byte[] payload, Map<String, String> headers) {
        super(Type.STATUS, throwable, statusCode, host, payload, headers);
    }

}
