package com.avast.crypto;

/**
 * Stand-in for the maker's com.avast.crypto library, which can't be had here: a failure of its
 * payload encryption or decryption.
 */
public class PayloadException extends Exception {

    public PayloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
