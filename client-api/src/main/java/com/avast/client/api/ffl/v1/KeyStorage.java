/*
 * Contract for persisting a single AuthKey: load it, store it, test for emptiness and report its
 * remaining lifetime.
 */
package com.avast.client.api.ffl.v1;

import java.io.IOException;

/**
 * Interface for API key storage
 */
public interface KeyStorage {

    AuthKey loadKey() throws IOException;


    void storeKey(AuthKey key) throws IOException;


    boolean isEmpty() throws IOException;


    long getTimeToExpiration() throws IOException;

}
