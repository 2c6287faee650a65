/*
 * Immutable record of a key: its id and bytes, both required non-null, plus a version number and
 * an expiration time. Version and expiration are stored unchecked. No equals is defined, so
 * instances compare by identity.
 */
package com.avast.client.api.ffl.v2;

import com.google.protobuf.ByteString;

public final class ClientKey {

    private final ByteString id;

    private final ByteString key;

    private final long version;

    private final long expiration;


    public ClientKey(ByteString id, ByteString key, long version, long expiration) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        if (key == null) {
            throw new NullPointerException("key");
        }

        this.id = id;
        this.key = key;
        this.version = version;
        this.expiration = expiration;
    }


    public ByteString getId() {
        return id;
    }


    public ByteString getKey() {
        return key;
    }


    public long getVersion() {
        return version;
    }


    public long getExpiration() {
        return expiration;
    }
}
