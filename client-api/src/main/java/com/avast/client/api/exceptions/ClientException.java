package com.avast.client.api.exceptions;

/**
 * Base of the client's own failures; unchecked, so interceptors may throw its subclasses from
 * methods that declare nothing.
 */
public class ClientException extends RuntimeException {

    public ClientException(String message) {
        super(message);
    }


    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }


    public ClientException(Throwable cause) {
        super(cause);
    }

}
