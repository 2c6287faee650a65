/*
 * Encrypts outgoing HTTP request bodies and decrypts response bodies for two FFL schemes, and
 * writes or reads the headers that carry their key material. Version 1 derives a key from an auth
 * key and a sequence number, encrypts with it, and returns that derived key so the caller can
 * decrypt the reply with it. Version 2 encrypts each request under a freshly generated TEK and
 * sends the TEK wrapped with the client key and request time. On the response it unwraps the
 * server's ETEK header with the client key and request time held in the encryption context. Binary
 * header values are sent as Base64 text that is then URL-encoded.
 */
package com.avast.client.helper;

import com.avast.ByteBufferBackedOutputStream;
import com.avast.client.api.HttpRequest;
import com.avast.client.api.defaultimpl.HttpRequestWithContext;
import com.avast.client.api.defaultimpl.HttpResponseWithContext;
import com.avast.client.api.exceptions.ClientEncryptionException;
import com.avast.client.api.ffl.v1.AuthKey;
import com.avast.client.api.ffl.v2.ClientKey;
import com.avast.client.encryption.ffl.v2.FFLv2Interceptor;
import com.avast.crypto.FFLSpec;
import com.avast.crypto.KeyUtilityException;
import com.avast.crypto.PayloadException;
import com.avast.crypto.SymKeyUtility;
import com.avast.ffl.auth.proto.AuthProto;
import com.avast.ffl.v1.proto.FFLV1Proto;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class ClientEncryptionHelper {

    private ClientEncryptionHelper() {

    }

    public static final int INVALID_KEY_STATUS = 442;
    public static final int INVALID_REQUEST_TIME_STATUS = 443;

    public static FFLV1Proto.Identity FFLv1getTestingIdentity() {
        return FFLV1Proto.Identity.getDefaultInstance();
    }

    public static AuthProto.Identity FFLv2getTestingIdentity() {
        return AuthProto.Identity.getDefaultInstance();
    }

    /**
     * Only adds headers and leaves the payload alone; the key id is sent as lowercase hex of the
     * id bytes, so id bytes {0x0A, 0xFF} give "0aff".
     */
    public static void FFLv1insertHeaders(final HttpRequest request, long seqNo, AuthKey authKey) {
        // FFL encryption
        request.addHeader("Content-Encoding", "x-ffl");
        request.addHeader("X-AVAST-SeqNum", String.valueOf(seqNo));
        request.addHeader("X-AVAST-KeyId", Hex.encodeHexString(authKey.getId().toByteArray()));
    }

    /**
     * The key depends on seqNo, so the returned derived key, not the auth key, is what
     * FFLv1decryptRequest needs for the reply. A null payload becomes an empty array instead of
     * ciphertext, and the headers are added either way.
     */
    public static byte[] FFLv1encryptRequest(final HttpRequest request, long seqNo, AuthKey authKey) throws KeyUtilityException, PayloadException, InvalidKeyException, NoSuchAlgorithmException {
        final byte[] derivedKey = FFLSpec.V1.cryptoHelper().deriveKey(authKey.getKey().toByteArray(), seqNo);
        final byte[] encrypted = request.getPayload() != null ? FFLSpec.V1.cryptoHelper().encrypt(request.getPayload(), derivedKey) : new byte[0];
        request.setPayload(encrypted);
        FFLv1insertHeaders(request, seqNo, authKey);
        return derivedKey;
    }

    public static HttpResponseWithContext FFLv1decryptRequest(final HttpResponseWithContext response, final byte[] derivedKey) throws IOException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException {
        // An empty body is passed on as empty without going through the cipher.
        if (response.getPayload().length == 0) {
            // Both branches rebuild the response with the sixth constructor flag set to true,
            // whereas toHttpResponse sets it from the URI scheme.
            return new HttpResponseWithContext(response.getUri(), response.getAddress(), response.getRequestId(), response.getStatusCode(), new byte[0], true, response.getHeaders(), response.getDuration(), response.getRequestContexts());
        }
        final ByteBufferBackedOutputStream outputStream = new ByteBufferBackedOutputStream(1024);
        final OutputStream dos = FFLSpec.V1.cryptoHelper().decryptingOutputStream(outputStream, derivedKey);
        dos.write(response.getPayload());
        // The buffer is read only after close, so anything the decrypting stream writes when
        // closed is part of the plaintext.
        dos.close();
        final byte[] payload = ByteString.copyFrom(outputStream.asByteBuffer()).toByteArray();
        return new HttpResponseWithContext(response.getUri(), response.getAddress(), response.getRequestId(), response.getStatusCode(), payload, true, response.getHeaders(), response.getDuration(), response.getRequestContexts());
    }

    /**
     * Requests always declare SFSR mode, while getEtekFromHeaders accepts SFSR or SFMR in
     * responses. The client id is URL-encoded, and the key id and ETEK are Base64 then
     * URL-encoded.
     */
    public static void FFLv2insertHeaders(final HttpRequest request, final long requestTime, final String clientId, final ClientKey clientKey, final byte[] etek) throws UnsupportedEncodingException {
        // FFL encryption
        request.addHeader("X-AVAST-FFL-Version", "2");
        request.addHeader("X-AVAST-FFL-Mode", "SFSR");
        request.addHeader("Content-Encoding", "x-ffl");
        request.addHeader("X-AVAST-Request-Time", String.valueOf(requestTime));
        request.addHeader("X-AVAST-Client-Id-0", encodeString(clientId));
        request.addHeader("X-AVAST-Key-Id-0", encodeBinary(clientKey.getId().toByteArray()));
        request.addHeader("X-AVAST-ETEK-0", encodeBinary(etek));
    }

    public static void FFLv2encryptRequest(final HttpRequestWithContext request, final ClientKey clientKey, final String clientId, final long requestTime) throws KeyUtilityException, PayloadException, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
        final byte[] data = request.getPayload();
        // Each call makes a new TEK, so every request body has its own key, and only its wrapped
        // form, the ETEK, is sent.
        final byte[] tek = SymKeyUtility.generateTEK();
        // The wrap depends on the client key and requestTime, and the reply is unwrapped with the
        // pair stored in FFLv2EncryptionContext, so that context must hold this same requestTime.
        final byte[] etek = SymKeyUtility.encryptTEK(tek, clientKey.getKey().toByteArray(), requestTime, FFLSpec.V2.threadLocalHmac());
        // Null or zero-length bodies become an empty array, but the headers, including the new
        // ETEK, are still added.
        final byte[] encrypted = data != null && data.length > 0 ? FFLSpec.V2.cryptoHelper().encrypt(data, tek) : new byte[0];
        FFLv2insertHeaders(request, requestTime, clientId, clientKey, etek);
        request.setPayload(encrypted);
    }

    public static HttpResponseWithContext FFLv2decryptRequest(final HttpResponseWithContext response, final FFLv2Interceptor.FFLv2EncryptionContext context) throws IOException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, KeyUtilityException, PayloadException {
        final byte[] decrypted = FFLv2DecryptBytes(context, response.getHeaders(), response.getPayload());
        return new HttpResponseWithContext(response.getUri(), response.getAddress(), response.getRequestId(), response.getStatusCode(), decrypted, true, response.getHeaders(), response.getDuration(), response.getRequestContexts());
    }

    /**
     * The TEK used here comes from the server's ETEK header, not from the TEK generated for the
     * request. It is unwrapped with the context's client key and request time and then decrypts
     * the whole payload in one call.
     */
    public static byte[] FFLv2DecryptBytes(final FFLv2Interceptor.FFLv2EncryptionContext context, final Map<String, String> headers, final byte[] payload) throws UnsupportedEncodingException, KeyUtilityException, PayloadException, InvalidKeyException, NoSuchAlgorithmException {
        final byte[] responseEtek = getEtekFromHeaders(headers);
        final byte[] responseTek = SymKeyUtility.decryptTEK(responseEtek, context.getClientKey().getKey().toByteArray(), context.getRequestTime(), FFLSpec.V2.threadLocalHmac());
        return FFLSpec.V2.cryptoHelper().decrypt(payload, responseTek);
    }

    /**
     * Returns the decoded ETEK only if the version is exactly "2" and the mode is "SFSR" or
     * "SFMR". An absent header leaves its variable null and leads to a DECRYPT-type
     * ClientEncryptionException.
     */
    private static byte[] getEtekFromHeaders(Map<String, String> headers) throws ClientEncryptionException, UnsupportedEncodingException {
        String etek = null;
        String version = null;
        String mode = null;
        // Header names match case-insensitively, as HTTP defines them; with a map from
        // toHeadersMap, a repeated header keeps only its last value.
        for (Map.Entry<String, String> h : headers.entrySet()) {
            if ("X-AVAST-FFL-Version".equalsIgnoreCase(h.getKey())) {
                version = h.getValue();
                continue;
            }
            if ("X-AVAST-FFL-Mode".equalsIgnoreCase(h.getKey())) {
                mode = h.getValue();
                continue;
            }
            if ("X-AVAST-ETEK-0".equalsIgnoreCase(h.getKey())) {
                etek = h.getValue();
            }
        }

        if (!"2".equals(version)) {
            throw new ClientEncryptionException("Invalid FFL version in server response: " + version, ClientEncryptionException.Type.DECRYPT);
        }
        if (!"SFSR".equals(mode) && !"SFMR".equals(mode)) {
            throw new ClientEncryptionException("Invalid FFL mode in server response: " + mode, ClientEncryptionException.Type.DECRYPT);
        }
        if (etek == null) {
            throw new ClientEncryptionException("Missing ETEK in server response", ClientEncryptionException.Type.DECRYPT);
        }
        return decodeBinary(etek);
    }

    /**
     * Form-style UTF-8 encoding, so a space becomes '+' and '+' becomes "%2B": "a b+c" becomes
     * "a+b%2Bc".
     */
    public static String encodeString(String str) throws UnsupportedEncodingException {
        return URLEncoder.encode(str, "UTF-8");
    }

    public static String decodeString(String str) throws UnsupportedEncodingException {
        return URLDecoder.decode(str, "UTF-8");
    }

    /**
     * Reverses encodeBinary by URL-decoding first, which also turns any raw '+' into a space, and
     * then Base64-decoding.
     */
    public static byte[] decodeBinary(String str) throws UnsupportedEncodingException {
        return Base64.decodeBase64(decodeString(str));
    }

    /**
     * Base64 text may hold '+', '/' and '=', so it is URL-encoded too: the byte 0xFB gives "+w==",
     * sent as "%2Bw%3D%3D".
     */
    public static String encodeBinary(byte[] bytes) throws UnsupportedEncodingException {
        return encodeString(Base64.encodeBase64String(bytes));
    }
}
