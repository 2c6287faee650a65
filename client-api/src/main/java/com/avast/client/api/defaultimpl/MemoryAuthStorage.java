/*
 * Keeps the client's identity, key, time offset and expiry flag in memory only, so they are lost
 * when the process ends. Key writes and expiry checks share the keyRef lock, so a reader never
 * sees a new key together with the old expired flag.
 */
package com.avast.client.api.defaultimpl;

import com.avast.client.api.ffl.v2.AuthClock;
import com.avast.client.api.ffl.v2.AuthStorage;
import com.avast.client.api.ffl.v2.ClientIdentity;
import com.avast.client.api.ffl.v2.ClientKey;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class MemoryAuthStorage implements AuthStorage {
    private final AtomicReference<ClientIdentity> idRef = new AtomicReference<ClientIdentity>();
    private final AtomicReference<ClientKey> keyRef = new AtomicReference<ClientKey>();
    private final AtomicLong offset = new AtomicLong(0);
    private final AtomicBoolean expired = new AtomicBoolean(false);

    @Override
    public void storeRegistration(ClientIdentity identity, ClientKey key) throws IOException {
        synchronized (keyRef) {
            idRef.set(identity);
            keyRef.set(key);
            // A fresh registration clears any earlier markExpired.
            expired.set(false);
        }
    }

    @Override
    public void storeNewKey(ClientKey key) throws IOException {
        synchronized (keyRef) {
            // Replaces the key but keeps the stored identity.
            keyRef.set(key);
            expired.set(false);
        }
    }

    @Override
    public void storeTimeOffset(long newOffset) throws IOException {
        offset.set(newOffset);
    }

    @Override
    public ClientIdentity loadIdentity() throws IOException {
        return idRef.get();
    }

    @Override
    public ClientKey loadKey() throws IOException {
        synchronized (keyRef) {
            return keyRef.get();
        }
    }

    @Override
    public long loadTimeOffset() throws IOException {
        return offset.get();
    }

    @Override
    public long getTimeToExpiration(AuthClock clock) throws IOException {
        synchronized (keyRef) {
            ClientKey key = keyRef.get();
            // No key, or a marked expiry, reports 0. Otherwise the result goes negative once the
            // expiration has passed: expiration 10000 and now 10400 give -400.
            if (key == null || expired.get()) {
                return 0;
            }
            return key.getExpiration() - clock.now();
        }
    }

    @Override
    public void markExpired() {
        // Set without the lock; it holds until the next storeRegistration or storeNewKey clears
        // it.
        expired.set(true);
    }

}
