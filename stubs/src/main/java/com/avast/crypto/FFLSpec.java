/*
 * Supplies the FFL v1 and v2 crypto helpers, which share one CryptoHelper: AES-GCM with a 128-bit
 * tag and a fresh random 12-byte IV written before the ciphertext, so decrypt reads the IV back
 * from the first 12 bytes and rejects shorter input. Message keys come from HMAC-SHA256 of a
 * big-endian long (sequence number or request time) under the client key; v2 keeps one Mac per
 * thread because init changes its state. decryptingOutputStream buffers all writes and decrypts
 * only on close.
 */
package com.avast.crypto;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's com.avast.crypto library, which can't be had here: the FFL v1 and v2
 * payload cryptography, as AES-GCM with a random IV carried before the data and keys derived
 * with HMAC-SHA256, so that only the holder of the same key (and sequence number or request
 * time) can decrypt.
 */
public final class FFLSpec {

    private static final CryptoHelper HELPER = new CryptoHelper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int IV_LENGTH = 12;

    private FFLSpec() {
    }

    public static final class V1 {

        public static CryptoHelper cryptoHelper() {
            return HELPER;
        }
    }

    public static final class V2 {

        private static final ThreadLocal<Mac> HMAC = ThreadLocal.withInitial(() -> {
            try {
                return Mac.getInstance("HmacSHA256");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        });

        public static Mac threadLocalHmac() {
            return HMAC.get();
        }

        public static CryptoHelper cryptoHelper() {
            return HELPER;
        }
    }

    static byte[] hmac(Mac mac, byte[] key, long value) throws GeneralSecurityException {
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
    }

    static byte[] encrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(data);
        return ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
    }

    static byte[] decrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted data too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOf(data, IV_LENGTH)));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    public static class CryptoHelper {

        /**
         * The key of one v1 message: HMAC-SHA256 of its sequence number under the client's key.
         */
        public byte[] deriveKey(byte[] key, long seqNo) throws KeyUtilityException {
            try {
                return hmac(Mac.getInstance("HmacSHA256"), key, seqNo);
            } catch (GeneralSecurityException e) {
                throw new KeyUtilityException("Cannot derive key", e);
            }
        }

        public byte[] encrypt(byte[] data, byte[] key) throws PayloadException {
            try {
                return FFLSpec.encrypt(data, key);
            } catch (GeneralSecurityException e) {
                throw new PayloadException("Cannot encrypt payload", e);
            }
        }

        public byte[] decrypt(byte[] data, byte[] key) throws PayloadException {
            try {
                return FFLSpec.decrypt(data, key);
            } catch (GeneralSecurityException e) {
                throw new PayloadException("Cannot decrypt payload", e);
            }
        }

        /**
         * Collects what is written and writes it, decrypted, to the given stream on close.
         */
        public OutputStream decryptingOutputStream(OutputStream target, byte[] key) {
            return new FilterOutputStream(new ByteArrayOutputStream()) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    super.out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    try {
                        target.write(decrypt(((ByteArrayOutputStream) super.out).toByteArray(), key));
                        target.close();
                    } catch (PayloadException e) {
                        throw new IOException(e);
                    }
                }
            };
        }
    }
}
