package com.avast.crypto;

/**
 * Stand-in for the maker's com.avast.crypto library, which can't be had here: a failure of its
 * key derivation or key wrapping.
 */
public class KeyUtilityException extends Exception {

    public KeyUtilityException(String message, Throwable cause) {
        super(message, cause);
    }
}
