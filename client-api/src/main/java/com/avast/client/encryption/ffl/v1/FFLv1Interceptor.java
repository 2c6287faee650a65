/*
 * Wraps HTTP requests and responses in an encryption layer keyed by an auth key that is obtained
 * from a registration endpoint and cached in a KeyStorage. For each outgoing request, a stored key
 * with at least 30 minutes left is used; otherwise a registration request is sent and the returned
 * key is saved. The request is then encrypted with that key and a fresh sequence number, its URI
 * is decorated, and the derived key, sequence number and auth key are attached to it as a request
 * context. The response path reads that context back to decrypt the payload, and a failure with
 * the invalid-key status clears the stored key. The sync and async variants share the same key
 * loading, registration and encryption helpers.
 */
package com.avast.client.encryption.ffl.v1;

import com.avast.client.api.HttpRequest;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.context.DefaultRequestContext;
import com.avast.client.api.context.ReadableRequestContext;
import com.avast.client.api.defaultimpl.DefaultHttpRequest;
import com.avast.client.api.defaultimpl.HttpRequestWithContext;
import com.avast.client.api.defaultimpl.HttpResponseWithContext;
import com.avast.client.api.exceptions.ClientEncryptionException;
import com.avast.client.api.exceptions.ClientIOException;
import com.avast.client.api.exceptions.ClientRegistrationException;
import com.avast.client.api.exceptions.RequestException;
import com.avast.client.api.exceptions.RequestStatusException;
import com.avast.client.api.ffl.v1.AuthKey;
import com.avast.client.api.ffl.v1.KeyStorage;
import com.avast.client.api.interceptors.AsyncInternalClient;
import com.avast.client.api.interceptors.SyncInternalClient;
import com.avast.client.encryption.ffl.FFLInterceptor;
import com.avast.client.helper.ClientEncryptionHelper;
import com.avast.crypto.KeyUtilityException;
import com.avast.crypto.PayloadException;
import com.avast.ffl.v1.proto.FFLV1Proto.Identity;
import com.avast.ffl.v1.proto.FFLV1Proto.SbClientRegistrationRequest;
import com.avast.ffl.v1.proto.FFLV1Proto.SbClientRegistrationResponse;
import com.avast.ffl.v1.proto.FFLV1Proto.SbMetadata;
import com.avast.utils.ChainableFuture;
import com.google.common.base.Function;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.util.Random;

public class FFLv1Interceptor implements FFLInterceptor {

    protected static final Logger LOG = LoggerFactory.getLogger(FFLv1Interceptor.class);
    public static final String PROTOCOL_VERSION = "V1";
    public static final String TYPE_REGISTRATION = "REG";
    protected final String authHost;
    protected final Identity identity;
    protected final KeyStorage keyStorage;
    protected final SSLContext sslContext;
    protected final URIDecorator uriDecorator;
    protected final URI uri;
    /**
     * Starts at a random long and is incremented before each use, so the first message ID is that
     * value plus one; incrementAndGet wraps from Long.MAX_VALUE to Long.MIN_VALUE rather than
     * failing.
     */
    protected final AtomicLong messageIdCounter = new AtomicLong(new Random().nextLong());
    /**
     * Seeded with the current time in milliseconds; each newSequenceNumber call returns the next
     * value, e.g. a seed of 1000 yields 1001, then 1002, and concurrent callers never get the same
     * number from one instance.
     */
    protected final AtomicLong sequenceNumberCounter = new AtomicLong(System.currentTimeMillis());

    /**
     * Key under which a caller-supplied context overrides the auth key and sequence number; the
     * hashCode is that of the Class object, and the suffix keeps this key distinct from
     * CONTEXTKEY.
     */
    protected static final String INJECTEDCONTEXTKEY = FFLv1Interceptor.class.getName() + FFLv1Interceptor.class.hashCode() + "injected";
    /**
     * Key of the context that encryptRequest attaches and extractRequestContext reads back when
     * decrypting the response.
     */
    protected static final String CONTEXTKEY = FFLv1Interceptor.class.getName() + FFLv1Interceptor.class.hashCode();
    /**
     * Property names shared by both contexts; the derived key property exists only in the context
     * that encryptRequest writes.
     */
    protected static final String DERIVEDKEYKEY = "derivedKey";
    protected static final String SEQNOKEY = "seqNo";
    protected static final String AUTHKEYKEY = "key";

    public FFLv1Interceptor(String authHost, Identity identity, KeyStorage keyStorage, URIDecorator uriDecorator, SSLContext sslContext) {
        this.authHost = authHost;
        this.identity = identity;
        this.keyStorage = keyStorage;
        this.uriDecorator = uriDecorator;
        this.sslContext = sslContext;
        this.uri = URI.create(authHost + "/" + PROTOCOL_VERSION + "/" + TYPE_REGISTRATION);
    }

    protected FFLv1Interceptor(final String authHost, Identity identity, KeyStorage keyStorage,
                            URIDecorator uriDecorator) {
        // Leaves sslContext null; this class only hands it out through getSslContext.
        this(authHost, identity, keyStorage, uriDecorator, null);
    }

    @Override
    public HttpRequestWithContext processRequest(final SyncInternalClient client, final HttpRequestWithContext request) {
        try {
            // Key loading or registration runs before encryption; an IOException from either
            // becomes the unchecked ClientIOException.
            return encryptRequest(getAuthKeySync(client), request);
        } catch (IOException e) {
            throw new ClientIOException(e);
        }
    }

    @Override
    public HttpResponseWithContext processResponse(final SyncInternalClient client,
            final HttpResponseWithContext underlyingResponse) {
        try {
            // Relies on the context encryptRequest attached under CONTEXTKEY; a response to a
            // request that did not pass through encryptRequest has no derived key to decrypt with.
            final FFLv1EncryptionContext context = extractRequestContext(underlyingResponse);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Decrypting response with key ID " + Hex.encodeHexString(context.getAuthKey().getId().toByteArray())
                        + " and seqNo " + context.getSequenceNumber());
            }
            // Decryption uses the derived key that encryptRequest got back while encrypting, not
            // the auth key itself.
            return ClientEncryptionHelper.FFLv1decryptRequest(underlyingResponse, context.getDerivedKey());
        } catch (IOException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException e) {
            LOG.warn("Error while decrypting response", e);
            throw new ClientEncryptionException("Error while decrypting response", e, ClientEncryptionException.Type.DECRYPT);
        }
    }

    @Override
    public ChainableFuture<HttpRequestWithContext> processRequestAsync(final AsyncInternalClient client,
            final HttpRequestWithContext request) {
        try {
            // Encryption is chained onto the key future, so it waits for the registration response
            // when no stored key could be used.
            return getAuthKeyAsync(client).transform(new Function<AuthKey, HttpRequestWithContext>() {
                @Override
                public HttpRequestWithContext apply(final AuthKey authKey) {
                    return encryptRequest(authKey, request);
                }
            });
        } catch (RequestStatusException e) {
            throw new ClientRegistrationException(e, e.getStatusCode(), e.getPayload());
        } catch (IOException e) {
            throw new ClientIOException(e);
        }
    }

    @Override
    public ChainableFuture<HttpResponseWithContext> processResponseAsync(final AsyncInternalClient client,
            final HttpResponseWithContext underlyingResponse) {
        // Decryption is synchronous, so its result is wrapped in an already completed future;
        // passing null works because processResponse never reads its client argument.
        return ChainableFuture.completed(processResponse(null, underlyingResponse));
    }

    @Override
    public void processResponseFailure(final HttpRequestWithContext originalRequest, Throwable t) {
        // Unwraps a single level, so a RequestException wrapped once is still recognised; deeper
        // nesting is not examined.
        if (t.getCause() instanceof RequestException) {
            t = t.getCause();
        }

        if (t instanceof RequestStatusException) {
            // Only ClientEncryptionHelper.INVALID_KEY_STATUS clears the key; any other failure
            // leaves the stored key in place.
            if (((RequestStatusException) t).getStatusCode() == ClientEncryptionHelper.INVALID_KEY_STATUS) {
                LOG.warn("Invalid key detected, deleting from keystore");
                try {
                    // Storing null is how this class discards the key, as loadKey also does on
                    // expiry.
                    keyStorage.storeKey(null);
                } catch (IOException e) {
                    LOG.warn("Unexpected error while removing auth key from the storage", e);
                }
            }
        }
    }

    public AuthKey getAuthKeySync(final SyncInternalClient client) throws IOException {
        // A null from loadKey means no usable key, so a registration round trip is made, and
        // extractAuthKey saves the new key.
        final AuthKey key = loadKey();
        return key != null ?
                key : extractAuthKey(client.execute(prepareRegistrationRequest()));
    }

    public ChainableFuture<AuthKey> getAuthKeyAsync(final AsyncInternalClient client) throws IOException {
        // Same decision as getAuthKeySync; the registration request is built before execution, so
        // an IOException from storage is thrown directly rather than through the future.
        final AuthKey key = loadKey();
        return key != null ? ChainableFuture.completed(key) :
                client.execute(prepareRegistrationRequest()).transform(new Function<HttpResponseWithContext, AuthKey>() {
                    @Override
                    public AuthKey apply(final HttpResponseWithContext httpResponse) {
                        return extractAuthKey(httpResponse);
                    }
                });
    }

    protected FFLv1EncryptionContext extractRequestContext(final HttpResponseWithContext response) {
        // Returns a typed view over the stored context; each getter goes through the generic
        // getProperty, so getSequenceNumber unboxes the Long written by encryptRequest.
        return new FFLv1EncryptionContext() {
            private final ReadableRequestContext context = response.getContext(CONTEXTKEY);

            @Override public <V> V getProperty(final String key) throws NoSuchElementException {
                return context.getProperty(key);
            }

            @Override public boolean hasProperty(final String key) {
                return context.hasProperty(key);
            }

            @Override public AuthKey getAuthKey() {
                return context.getProperty(AUTHKEYKEY);
            }

            @Override public byte[] getDerivedKey() {
                return context.getProperty(DERIVEDKEYKEY);
            }

            @Override public long getSequenceNumber() {
                return context.getProperty(SEQNOKEY);
            }
        };
    }

    /* ************************ */
    /* Private methods */
    /* ************************ */
    private HttpRequestWithContext encryptRequest(AuthKey authKey, final HttpRequestWithContext request) throws ClientEncryptionException {
        try {
            // A context injected by useOwnKeyAndSequenceNo takes priority: its sequence number is
            // used instead of drawing a new one, and its auth key replaces the authKey argument.
            final ReadableRequestContext ownContext = request.getRequestContexts().containsKey(INJECTEDCONTEXTKEY) ?
                    request.getRequestContexts().get(INJECTEDCONTEXTKEY) : null;
            // The cast unboxes the stored Long, and no number is consumed from the counter when an
            // injected context exists.
            final long seqNo = ownContext == null ? newSequenceNumber() : (long)ownContext.getProperty(SEQNOKEY);
            if (ownContext != null) {
                authKey = ownContext.getProperty(AUTHKEYKEY);
            }

            final String keyId = Hex.encodeHexString(authKey.getId().toByteArray());
            // Encrypts the request and returns the derived key, which is kept so the response can
            // later be decrypted with it.
            final byte[] derivedKey = ClientEncryptionHelper.FFLv1encryptRequest(request, seqNo, authKey);
            LOG.debug("Encrypting request with key ID " + keyId + " and seqNo " + seqNo);

            // The decorator receives the lowercase hex key ID (ID bytes 0x0A 0xFF give 0aff)
            // together with the sequence number used for encryption.
            request.setUri(uriDecorator.decorate(request.getUri(), seqNo, keyId));

            final DefaultRequestContext context =
                    new DefaultRequestContext()
                            .addProperty(DERIVEDKEYKEY, derivedKey)
                            .addProperty(SEQNOKEY, seqNo)
                            .addProperty(AUTHKEYKEY, authKey);
            // The request is changed in place and returned; processResponse later depends on this
            // context being present.
            request.addContext(CONTEXTKEY, context);
            LOG.trace("RequestContext stored to the request");

            return request;
        } catch (PayloadException | KeyUtilityException | NoSuchAlgorithmException | InvalidKeyException e) {
            LOG.warn("Error while encrypting request", e);
            throw new ClientEncryptionException("Error while encrypting request", e, ClientEncryptionException.Type.ENCRYPT);
        }
    }

    private AuthKey loadKey() {
        try {
            // Remaining milliseconds are converted to whole minutes with truncation: 45 minutes
            // left (2,700,000 ms) passes, 29 min 59 s gives 29 and counts as expired, and a
            // negative time is clamped to 0, which is also expired.
            final boolean expired = TimeUnit.MINUTES.convert(
                    Math.max(keyStorage.getTimeToExpiration(), 0), TimeUnit.MILLISECONDS) < 30;
            if (expired) {
                // Discarding the key makes the caller register for a new one instead of using a
                // key with under 30 minutes left.
                keyStorage.storeKey(null);
                LOG.info("AuthKey wasn't not found or is invalid");
                return null;
            } else {
                return keyStorage.loadKey();
            }
        } catch (IOException e) {
            // A storage read failure is treated like a missing key, so the caller falls back to
            // registration.
            LOG.info("Error while getting auth key from storage", e);
            return null;
        }
    }

    private AuthKey extractAuthKey(final HttpResponse httpResponse) {
        // Only HTTP 200 is accepted; any other status throws with the status code and payload
        // attached.
        if (httpResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
            SbClientRegistrationResponse response;
            try {
                response = SbClientRegistrationResponse.parseFrom(httpResponse.getPayload());
            } catch (InvalidProtocolBufferException e) {
                throw new ClientRegistrationException(e);
            }

            // The expiration is read as epoch milliseconds and formatted in the default time zone
            // only for the log line.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(response.getKeyExpiration());

            LOG.info("Received new AUTH key ID {}, expiration {}", Hex.encodeHexString(response.getKeyId().toByteArray()),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime()));
            final AuthKey authKey = new AuthKey(response.getKeyId(), response.getKey(), response.getKeyExpiration());
            // A failed save is only logged; the new key is still returned and used for the current
            // request.
            try {
                keyStorage.storeKey(authKey);
                LOG.trace("New AuthKey saved to storage");
            } catch (IOException e) {
                LOG.warn("Cannot save new AuthKey to storage", e);
            }
            return authKey;
        } else {
            throw new ClientRegistrationException("Return code of AUTH service should be 200", httpResponse.getStatusCode(),
                    httpResponse.getPayload());
        }
    }

    private HttpRequestWithContext prepareRegistrationRequest() throws IOException {
        final SbClientRegistrationRequest.Builder builder = SbClientRegistrationRequest.newBuilder()
                .setIdentity(identity)
                .setMetadata(SbMetadata.newBuilder().setMessageId(generateNextMessageId()));

        LOG.debug("Preparing registration request");
        // When a key is still stored, its ID is sent as the old key ID in the registration
        // request.
        if (!keyStorage.isEmpty()) {
            builder.setOldKeyId(keyStorage.loadKey().getId());
        }

        // The body is the serialized protobuf registration request, sent to the fixed registration
        // URI built in the constructor.
        return new HttpRequestWithContext(new DefaultHttpRequest(uri, builder.build().toByteArray(), false));
    }

    /**
     * Typed view of the context that encryptRequest stores, produced by extractRequestContext.
     */
    public interface FFLv1EncryptionContext extends ReadableRequestContext {
        AuthKey getAuthKey();
        byte[] getDerivedKey();
        long getSequenceNumber();
    }

    /* ************************ */
    /* Public methods */
    /* ************************ */

    /**
     * Adds a context with a specific authKey and sequence number to the request, so the request is encrypted with them
     * and the response can be decrypted accordingly.
     */
    public static HttpRequest useOwnKeyAndSequenceNo(final HttpRequestWithContext request, final AuthKey authKey, final long seqNo) {
        // No derived key is stored here, because encryptRequest computes it from the supplied auth
        // key and sequence number.
        return request.addContext(INJECTEDCONTEXTKEY, new DefaultRequestContext()
                    .addProperty(AUTHKEYKEY, authKey)
                    .addProperty(SEQNOKEY, seqNo));
    }

    /**
     * Increments the sequence number counter and returns the new value.
     */
    public long newSequenceNumber() {
        return sequenceNumberCounter.incrementAndGet();
    }

    /**
     * Returns the last issued value without consuming a new one.
     */
    public long getSequenceNumber() {
        return sequenceNumberCounter.get();
    }

    public String getAuthHost() {
        return authHost;
    }

    public URI getUri() {
        return uri;
    }

    public Identity getIdentity() {
        return identity;
    }

    public KeyStorage getKeyStorage() {
        return keyStorage;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public ByteString generateNextMessageId() {
        // Serializes the incremented counter as 8 big-endian bytes; flip resets the position to 0,
        // so copyFrom reads all 8 bytes instead of none.
        final ByteBuffer newIdAsByteBuffer = ByteBuffer.allocate(Long.BYTES);
        newIdAsByteBuffer.putLong(messageIdCounter.incrementAndGet());
        newIdAsByteBuffer.flip();
        return ByteString.copyFrom(newIdAsByteBuffer);
    }

    /**
     * Rewrites each outgoing request URI once its sequence number and hex key ID are known;
     * encryptRequest calls it after encryption.
     */
    public interface URIDecorator {
        URI decorate(final URI uri, long seqNo, String keyIdHex);
    }
}
