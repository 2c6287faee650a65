package com.avast.client.api.exceptions;

/**
 * Thrown when a request is sent through a client that has been closed.
 */
public class ClientClosedException extends ClientException {

    public ClientClosedException(String message) {
        super(message);
    }

}
