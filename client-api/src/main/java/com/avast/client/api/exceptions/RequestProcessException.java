/*
 * Signals a failure while processing a request, tagged Type.PROCESS. Its description is always
 * empty, so toString shows only the type and a trailing separator.
 */
package com.avast.client.api.exceptions;

public class RequestProcessException extends RequestException {

    public RequestProcessException(String message) {
        super(Type.PROCESS, message, "");
    }


    public RequestProcessException(String message, Throwable throwable) {
        super(Type.PROCESS, message, throwable, "");
    }


    public RequestProcessException(Throwable throwable) {
        super(Type.PROCESS, throwable, "");
    }

}
