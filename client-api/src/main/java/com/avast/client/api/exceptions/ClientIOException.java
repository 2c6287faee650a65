/*
 * Signals a client-side I/O failure; each constructor hands its message and cause unchanged to
 * ClientException.
 */
package com.avast.client.api.exceptions;

public class ClientIOException extends ClientException {

    public ClientIOException(String message) {
        super(message);
    }


    public ClientIOException(String message, Throwable cause) {
        super(message, cause);
    }


    public ClientIOException(Throwable cause) {
        super(cause);
    }

}
