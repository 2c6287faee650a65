/*
 * An IOException without a message that carries only the time reported by the server.
 */
package com.avast.client.api.ffl.v2;

import java.io.IOException;

public class InvalidRequestTimeException extends IOException {

    private final long serverTime;

    public InvalidRequestTimeException(long serverTime) {
        this.serverTime = serverTime;
    }

    public long getServerTime() {
        return serverTime;
    }
}
