/*
 * An IOException for a key version conflict, with an optional cause and no extra fields.
 */
package com.avast.client.api.ffl.v2;

import java.io.IOException;

public class KeyVersionConflictException extends IOException {

    public KeyVersionConflictException(String msg) {
        super(msg);
    }

    public KeyVersionConflictException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
