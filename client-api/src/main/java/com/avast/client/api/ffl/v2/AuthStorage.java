package com.avast.client.api.ffl.v2;

import java.io.IOException;

/**
 * Interface for API key storage
 */
public interface AuthStorage {

    /**
     * Identity and key are stored together in one call, whereas storeNewKey takes only a key.
     */
    void storeRegistration(ClientIdentity identity, ClientKey key) throws IOException;

    void storeNewKey(ClientKey key) throws IOException;

    void storeTimeOffset(long timeOffset) throws IOException;


    ClientIdentity loadIdentity() throws IOException;

    ClientKey loadKey() throws IOException;

    long loadTimeOffset() throws IOException;


    /**
     * Measured against the supplied clock rather than the system clock.
     */
    long getTimeToExpiration(AuthClock clock) throws IOException;


    /**
     * To signal that a key has switched from "still good" to "is most likely expired", this method should be called.
     * E.g. once a key has been marked as expired, the getTimeToExpiration() should return 0.
     */
    void markExpired() throws IOException;

}
