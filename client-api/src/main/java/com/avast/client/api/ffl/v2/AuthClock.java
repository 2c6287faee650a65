package com.avast.client.api.ffl.v2;

/**
 * This interface allows custom clock to be used for client authentication mechanisms.
 */
public interface AuthClock {

    /**
     * Current time as used by authentication; AuthStorage.getTimeToExpiration takes this clock.
     */
    long now();

}
