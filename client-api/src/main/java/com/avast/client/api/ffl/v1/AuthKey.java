/*
 * Immutable pairing of a key id, key bytes and an expiration time in epoch milliseconds, which
 * isExpired compares with System.currentTimeMillis().
 */
package com.avast.client.api.ffl.v1;

import com.google.protobuf.ByteString;

public class AuthKey {

    private final ByteString id;

    private final ByteString key;

    private final long expiration;


    public AuthKey(ByteString id, ByteString key, long expiration) {
        this.id = id;
        this.key = key;
        this.expiration = expiration;
    }


    public ByteString getId() {
        return id;
    }


    public ByteString getKey() {
        return key;
    }


    public long getExpiration() {
        return expiration;
    }


    /**
     * A key expiring exactly now is not yet expired; it counts as expired from the next
     * millisecond.
     */
    public boolean isExpired() {
        return expiration < System.currentTimeMillis();
    }

}
