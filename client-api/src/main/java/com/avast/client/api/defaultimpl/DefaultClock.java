package com.avast.client.api.defaultimpl;

import com.avast.client.api.ffl.v2.AuthClock;

/**
 * Clock shifted by a fixed offset so that now() tracks server time rather than local time.
 */
public class DefaultClock implements AuthClock {
    private final long offsetToServerTime;

    /**
     * @param offsetToServerTime the difference between server and client, in milliseconds
     */
    public DefaultClock(long offsetToServerTime) {
        this.offsetToServerTime = offsetToServerTime;
    }

    @Override
    public long now() {
        return System.currentTimeMillis() + offsetToServerTime;
    }

    /**
     * Calculates offset from server time given in milliseconds.
     *
     * @param serverTime time reported by the server, in milliseconds
     * @return clock offset, in milliseconds
     */
    public static long offsetFromServerTime(long serverTime) {
        // Example: the server reports 10000 while the local clock reads 9400, giving an offset of
        // 600. now() then adds 600 to every local reading.
        return serverTime - System.currentTimeMillis();
    }
}
