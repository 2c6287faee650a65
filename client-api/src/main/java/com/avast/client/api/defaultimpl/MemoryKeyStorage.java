/*
 * Holds at most one authentication key and locks on the reference for every read and write, so
 * expiry checks and updates happen together.
 */
package com.avast.client.api.defaultimpl;

import com.avast.client.api.ffl.v1.AuthKey;
import com.avast.client.api.ffl.v1.KeyStorage;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stores key in-memory.
 */
public class MemoryKeyStorage implements KeyStorage {
	private final AtomicReference<AuthKey> keyRef = new AtomicReference<AuthKey>();

	@Override
	public AuthKey loadKey() throws IOException {
		synchronized (keyRef) {
			final AuthKey key = keyRef.get();
			if (key == null || key.isExpired()) {
				return null;
			}

			return key;
		}
	}

	@Override
	public void storeKey(final AuthKey key) throws IOException {
		synchronized (keyRef) {
			// Null clears the slot, but an expired key is ignored and the previously stored key
			// stays.
			if (key == null || !key.isExpired()) {
				keyRef.set(key);
			}
		}
	}

	@Override
	public boolean isEmpty() throws IOException {
		synchronized (keyRef) {
			// Only null counts as empty, so an expired stored key still reports false here.
			return keyRef.get() == null;
		}
	}

	@Override
	public long getTimeToExpiration() throws IOException {
		// The monitor is re-entered by isEmpty and loadKey, so the key cannot change between the
		// two checks.
		synchronized (keyRef) {
			if (isEmpty()) {
				return -1;
			}
			// A stored key may have expired meanwhile
			final AuthKey key = loadKey();
			return key == null ? -1 : key.getExpiration() - System.currentTimeMillis();
		}
	}
}
