package com.avast.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;

/**
 * Stand-in for the maker's com.avast.crypto library, which can't be had here: FFL v2 transport
 * keys (TEK), wrapped for the wire (ETEK) under a key derived from the client key and the
 * request time.
 */
public final class SymKeyUtility {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SymKeyUtility() {
    }

    public static byte[] generateTEK() {
        byte[] tek = new byte[32];
        RANDOM.nextBytes(tek);
        return tek;
    }

    public static byte[] encryptTEK(byte[] tek, byte[] key, long requestTime, Mac hmac) throws KeyUtilityException {
        try {
            return FFLSpec.encrypt(tek, FFLSpec.hmac(hmac, key, requestTime));
        } catch (GeneralSecurityException e) {
            throw new KeyUtilityException("Cannot encrypt TEK", e);
        }
    }

    public static byte[] decryptTEK(byte[] etek, byte[] key, long requestTime, Mac hmac) throws KeyUtilityException {
        try {
            return FFLSpec.decrypt(etek, FFLSpec.hmac(hmac, key, requestTime));
        } catch (GeneralSecurityException e) {
            throw new KeyUtilityException("Cannot decrypt TEK", e);
        }
    }
}
