/*
 * Encrypts outgoing HTTP requests and decrypts their responses with a per-client key obtained from
 * an AUTH service, registering the client and renewing the key when needed. Before each request,
 * the sync and async paths first make sure a client identity is stored, registering with a fresh
 * random token if not. They then reuse the stored key unless under 30 minutes of it remain, and
 * otherwise ask the service for a new one. The key and request time used for encryption are
 * attached to the request's context, so the response or an error response is decrypted with the
 * same values. Failure handling marks the key expired on an invalid-key status and replaces the
 * shared clock on an invalid-request-time status; identity, keys and time offset are all read from
 * and written to the injected AuthStorage.
 */
package com.avast.client.encryption.ffl.v2;

import com.avast.client.api.HttpResponse;
import com.avast.client.api.context.DefaultRequestContext;
import com.avast.client.api.context.ReadableRequestContext;
import com.avast.client.api.defaultimpl.DefaultClock;
import com.avast.client.api.defaultimpl.DefaultHttpRequest;
import com.avast.client.api.defaultimpl.HttpRequestWithContext;
import com.avast.client.api.defaultimpl.HttpResponseWithContext;
import com.avast.client.api.exceptions.ClientEncryptionException;
import com.avast.client.api.exceptions.ClientIOException;
import com.avast.client.api.exceptions.ClientRegistrationException;
import com.avast.client.api.exceptions.RequestException;
import com.avast.client.api.exceptions.RequestStatusException;
import com.avast.client.api.ffl.v2.AuthClock;
import com.avast.client.api.ffl.v2.AuthStorage;
import com.avast.client.api.ffl.v2.ClientIdentity;
import com.avast.client.api.ffl.v2.ClientKey;
import com.avast.client.api.ffl.v2.KeyVersionConflictException;
import com.avast.client.api.interceptors.AsyncInternalClient;
import com.avast.client.api.interceptors.SyncInternalClient;
import com.avast.client.encryption.ffl.FFLInterceptor;
import com.avast.client.helper.ClientEncryptionHelper;
import com.avast.crypto.KeyUtilityException;
import com.avast.crypto.PayloadException;
import com.avast.ffl.auth.proto.AuthProto;
import com.avast.utils.ChainableFuture;
import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.util.Random;

public class FFLv2Interceptor implements FFLInterceptor {
    protected final static Logger LOG = LoggerFactory.getLogger(FFLv2Interceptor.class);
    // AUTH service endpoints are <authHost>/V2/REG and <authHost>/V2/KEY
    public static final String PROTOCOL_VERSION = "V2";
    public static final String TYPE_REGISTRATION = "REG";
    public static final String TYPE_NEW_KEY = "KEY";

    protected final String authHost;
    protected final AuthProto.Identity appIdentity;
    protected final AuthStorage authStorage;
    /**
     * Starts empty, so the first now() builds it from the offset kept in storage. After a 443
     * response it is replaced by a clock that uses the server-derived offset.
     */
    protected final AtomicReference<AuthClock> clockRef = new AtomicReference<AuthClock>();
    protected final SSLContext sslContext;
    protected final URI registrationUri;
    protected final URI renewalUri;
    protected final AtomicLong messageIdCounter = new AtomicLong(new Random().nextLong());
    protected final AtomicLong sequenceNumberCounter = new AtomicLong(System.currentTimeMillis());
    protected final static String INJECTEDCONTEXTKEY = FFLv2Interceptor.class.getName() + FFLv2Interceptor.class.hashCode() + "injected";
    /**
     * Key under which encryptRequest attaches its context to the request and under which
     * processResponse and processResponseFailure read it back; it joins the class name with the
     * Class object's hashCode.
     */
    protected final static String CONTEXTKEY = FFLv2Interceptor.class.getName() + FFLv2Interceptor.class.hashCode();
    /**
     * Property names inside that context; extractRequestContext reads them back as the request
     * time and the ClientKey.
     */
    protected final static String REQUESTTIMEKEY = "requestTime";
    protected final static String CLIENTKEYKEY = "clientKey";

    /**
     * Same as the four-argument constructor with no SSL context.
     */
    protected FFLv2Interceptor(String authHost, AuthProto.Identity appIdentity, AuthStorage authStorage) {
        this(authHost, appIdentity, authStorage, null);
    }

    protected FFLv2Interceptor(String authHost, AuthProto.Identity appIdentity, AuthStorage authStorage, SSLContext sslContext) {
        this.authHost = authHost;
        this.appIdentity = appIdentity;
        this.authStorage = authStorage;
        this.sslContext = sslContext;
        // For authHost X the two URIs are X/V2/REG and X/V2/KEY; URI.create throws
        // IllegalArgumentException if the joined string is not a valid URI.
        this.registrationUri = URI.create(authHost + "/" + PROTOCOL_VERSION + "/" + TYPE_REGISTRATION);
        this.renewalUri = URI.create(authHost + "/" + PROTOCOL_VERSION + "/" + TYPE_NEW_KEY);
    }

    @Override
    public HttpRequestWithContext processRequest(SyncInternalClient client, HttpRequestWithContext request) {
        // Blocks on registration and key renewal when they are needed, then encrypts the request
        // in place; IO failures from storage or the AUTH calls are rethrown unchecked as
        // ClientIOException.
        try {
            ClientKey clientKey = getClientKeySync(client);
            return encryptRequest(clientKey, request);
        } catch (IOException e) {
            throw new ClientIOException(e);
        }
    }

    @Override
    public HttpResponseWithContext processResponse(SyncInternalClient client, HttpResponseWithContext response) {
        try {
            // The context was attached by encryptRequest, so the response is decrypted with the
            // key and request time that encrypted the request, not with whatever key storage holds
            // now.
            FFLv2EncryptionContext context = extractRequestContext((response.getContext(CONTEXTKEY)));
            if (LOG.isDebugEnabled()) {
                LOG.debug("Decrypting response with key ID " + Hex.encodeHexString(context.getClientKey().getId().toByteArray()) + " and requestTime " + context.getRequestTime());
            }
            return ClientEncryptionHelper.FFLv2decryptRequest(response, context);
        } catch (IOException | PayloadException | KeyUtilityException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException e) {
            LOG.warn("Error while decrypting response", e);
            throw new ClientEncryptionException("Error while decrypting response", e, ClientEncryptionException.Type.DECRYPT);
        }
    }

    @Override
    public ChainableFuture<HttpRequestWithContext> processRequestAsync(AsyncInternalClient client, final HttpRequestWithContext request) {
        // Only exceptions thrown synchronously while the chain is being built are caught here;
        // failures in later stages travel through the returned future instead.
        try {
            return getClientKeyAsync(client).transform(new Function<ClientKey, HttpRequestWithContext>() {
                @Override
                public HttpRequestWithContext apply(ClientKey clientKey) {
                    return encryptRequest(clientKey, request);
                }
            });
        } catch (RequestStatusException e) {
            // A status error at this point is reported as a registration failure carrying the
            // status code and payload.
            throw new ClientRegistrationException(e, e.getStatusCode(), e.getPayload());
        } catch (IOException e) {
            throw new ClientIOException(e);
        }
    }

    @Override
    public ChainableFuture<HttpResponseWithContext> processResponseAsync(AsyncInternalClient client, HttpResponseWithContext response) {
        // Decryption needs no network call, so the synchronous path runs directly and its result
        // is wrapped in an already completed future; processResponse never uses its client
        // argument, so null is passed.
        return ChainableFuture.completed(processResponse(null, response));
    }

    private HttpRequestWithContext encryptRequest(ClientKey clientKey, HttpRequestWithContext request) throws ClientEncryptionException {
        try {
            // The client ID is re-read from storage here rather than passed in with the key.
            String clientId = authStorage.loadIdentity().getClientId();
            // The request time comes from the shared, offset-corrected clock; it is passed to the
            // helper and also kept so the response can be decrypted with it.
            long requestTime = now();
            ClientEncryptionHelper.FFLv2encryptRequest(request, clientKey, clientId, requestTime);
            // Recording key and time on the request is what lets processResponse and
            // processResponseFailure decrypt later, even if storage holds a different key by then.
            DefaultRequestContext context = new DefaultRequestContext()//
                    .addProperty(REQUESTTIMEKEY, requestTime)//
                    .addProperty(CLIENTKEYKEY, clientKey);
            request.addContext(CONTEXTKEY, context);
            return request;
        } catch (PayloadException | KeyUtilityException | NoSuchAlgorithmException | InvalidKeyException | IOException e) {
            LOG.warn("Error while encrypting request", e);
            throw new ClientEncryptionException("Error while encrypting request", e, ClientEncryptionException.Type.ENCRYPT);
        }
    }

    @Override
    public void processResponseFailure(HttpRequestWithContext originalRequest, Throwable t) {
        // Failures may arrive wrapped; one level is removed when the cause is a RequestException,
        // so the status code can be read below.
        if (t.getCause() instanceof RequestException) {
            t = t.getCause();
        }
        if (t instanceof RequestStatusException) {
            RequestStatusException statusException = (RequestStatusException) t;
            int statusCode = statusException.getStatusCode();
            if (LOG.isDebugEnabled()) {
                // Arrays.copyOf always yields exactly 50 bytes: a shorter payload is padded with
                // zero bytes and a longer one cut off, and the bytes are decoded with the platform
                // charset.
                LOG.debug("Caught " + t.getClass().getSimpleName() + ": HTTP " + statusCode + ", " + new String(Arrays.copyOf(statusException.getPayload(), 50)));
            }
            // Status codes other than these two are ignored; errors inside either branch are
            // logged and not rethrown, and the failed request itself is never retried here.
            switch (statusCode) {
                case ClientEncryptionHelper.INVALID_KEY_STATUS:
                    LOG.warn("Invalid key detected, marking key as expired");
                    try {
                        authStorage.markExpired();
                    } catch (IOException e) {
                        LOG.warn("Unexpected error while marking key as expired", e);
                    }
                    break;
                case ClientEncryptionHelper.INVALID_REQUEST_TIME_STATUS:
                    LOG.warn("Invalid request time detected, updating the time offset");
                    try {
                        // The error body is encrypted with the original request's key and time, so
                        // the context attached in encryptRequest is needed to read the server time
                        // from it.
                        FFLv2EncryptionContext context = extractRequestContext(originalRequest.getRequestContexts().get(CONTEXTKEY));
                        updateClock(context, statusException.getHeaders(), statusException.getPayload());
                    } catch (IOException e) {
                        LOG.warn("Unexpected error while updating the clock", e);
                    } catch (PayloadException | NoSuchAlgorithmException | InvalidKeyException | KeyUtilityException e) {
                        LOG.warn("Decryption error while updating the clock", e);
                    }
                    break;
            }
        }
    }

    protected ClientKey getClientKeySync(SyncInternalClient client) throws IOException {
        // The identity is resolved first because a renewal request must carry the client ID and
        // CIGT; a fresh registration also stores an initial key.
        ClientIdentity identity = getClientIdentitySync(client);
        ClientKey key = loadKeyIfNotExpired();
        // previousKey is read after loadKeyIfNotExpired, so any expiry marking has already
        // happened; its version goes into the renewal request.
        ClientKey previousKey = authStorage.loadKey();
        // A renewal call is made only when no usable key was found; the new key is stored and
        // returned.
        return (key != null) ? key : extractAndStoreClientKey(client.execute(prepareRenewalRequest(identity, previousKey)), previousKey);
    }

    protected ClientIdentity getClientIdentitySync(SyncInternalClient client) throws IOException {
        ClientIdentity identity = authStorage.loadIdentity();
        if (identity == null) {
            // A new random CIGT is generated for each registration attempt and stored together
            // with the client ID the service returns.
            ByteString cigt = generateCigt();
            HttpRequestWithContext registrationRequest = prepareRegistrationRequest(cigt);
            identity = extractAndStoreClientIdentity(client.execute(registrationRequest), cigt);
        }
        return identity;
    }

    public ChainableFuture<ClientKey> getClientKeyAsync(final AsyncInternalClient client) throws IOException {
        // Same order as the sync path: identity first (registering if needed), then the stored
        // key, then a renewal only when that key is null.
        return getClientIdentityAsync(client).andThen(new AsyncFunction<ClientIdentity, ClientKey>() {
            @Override
            public ListenableFuture<ClientKey> apply(final ClientIdentity identity) throws Exception {
                final ClientKey key = loadKeyIfNotExpired();
                final ClientKey previousKey = authStorage.loadKey();
                if (key != null) {
                    return ChainableFuture.completed(key);
                } else {
                    return client.execute(
                            prepareRenewalRequest(identity, previousKey)).transform(new Function<HttpResponseWithContext, ClientKey>() {
                                @Nullable
                                @Override
                                public ClientKey apply(@Nullable HttpResponseWithContext response) {
                                    return extractAndStoreClientKey(response, previousKey);
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * When an identity is already stored, no network call is made and an already completed future
     * is returned.
     */
    protected ChainableFuture<ClientIdentity> getClientIdentityAsync(final AsyncInternalClient client) throws IOException {
        final ClientIdentity identity = authStorage.loadIdentity();
        if (identity == null) {
            final ByteString cigt = generateCigt();
            final HttpRequestWithContext registrationRequest = prepareRegistrationRequest(cigt);
            return client.execute(registrationRequest).transform(new Function<HttpResponseWithContext, ClientIdentity>() {
                @Nullable
                @Override
                public ClientIdentity apply(HttpResponseWithContext response) {
                    return extractAndStoreClientIdentity(response, cigt);
                }
            });
        } else {
            return ChainableFuture.completed(identity);
        }
    }

    private HttpRequestWithContext prepareRegistrationRequest(ByteString cigt) {
        LOG.debug("Preparing registration request");
        // The registration payload pairs the new CIGT with this application's identity.
        byte[] registrationPayload = AuthProto.FFLAuthRegistrationRequest.newBuilder()
                .setClientIdGenerationToken(cigt)
                .setIdentity(appIdentity).build()
                .toByteArray();
        return new HttpRequestWithContext(new DefaultHttpRequest(registrationUri, registrationPayload, false));
    }

    private HttpRequestWithContext prepareRenewalRequest(ClientIdentity identity, ClientKey previousKey) throws IOException {
        LOG.debug("Preparing renewal request");
        // The renewal payload names the stored identity, the app identity and the previous key's
        // version; a 409 reply to it is handled in extractAndStoreClientKey.
        byte[] payload = AuthProto.FFLAuthGenerateKeyRequest.newBuilder()
                .setClientIdGenerationToken(identity.getClientIdGenerationToken())
                .setClientId(identity.getClientId())
                .setPreviousKeyVersion(previousKey.getVersion())
                .setIdentity(appIdentity).build()
                .toByteArray();
        return new HttpRequestWithContext(new DefaultHttpRequest(renewalUri, payload, false));
    }

    private ClientKey extractAndStoreClientKey(HttpResponse httpResponse, ClientKey oldKey) {
        // The status is checked before parsing: 409 becomes a KeyVersionConflictException naming
        // the old version, and any other non-200 status becomes a ClientRegistrationException
        // carrying the code and payload.
        if (httpResponse.getStatusCode() == HttpURLConnection.HTTP_CONFLICT) {
            throw new ClientRegistrationException(new KeyVersionConflictException("Conflict when requesting new key with previous version: " + oldKey.getVersion()));
        } else if (httpResponse.getStatusCode() != HttpURLConnection.HTTP_OK) {
            throw new ClientRegistrationException("Return code of AUTH service should be 200, is " + httpResponse.getStatusCode(), httpResponse.getStatusCode(), httpResponse.getPayload());
        }

        AuthProto.FFLAuthGenerateKeyResponse response;
        try {
            response = AuthProto.FFLAuthGenerateKeyResponse.parseFrom(httpResponse.getPayload());
        } catch (InvalidProtocolBufferException e) {
            throw new ClientRegistrationException("Could not parse generate key GPB response", e);
        }
        // The Calendar only turns the millisecond expiration into a readable log line in US
        // format.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(response.getKeyExpiration());
        LOG.info(String.format("Received new client key ID %s, version %s, expiration %s",
                Hex.encodeHexString(response.getKeyId().toByteArray()),
                response.getKeyVersion(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime())));
        ClientKey newKey = new ClientKey(response.getKeyId(), response.getKey(), response.getKeyVersion(), response.getKeyExpiration());
        // A storage failure is logged, but the new key is still returned and used for the current
        // request.
        try {
            authStorage.storeNewKey(newKey);
            LOG.trace("New ClientKey saved to storage");
        } catch (IOException e) {
            LOG.warn("Cannot save new ClientKey to storage", e);
        }

        return newKey;
    }

    private ClientIdentity extractAndStoreClientIdentity(HttpResponse httpResponse, ByteString cigt) {
        // Unlike key renewal, registration has no special 409 case: any non-200 status fails.
        if (httpResponse.getStatusCode() != HttpURLConnection.HTTP_OK) {
            throw new ClientRegistrationException("Return code of AUTH service should be 200, is " + httpResponse.getStatusCode(), httpResponse.getStatusCode(), httpResponse.getPayload());
        }

        AuthProto.FFLAuthRegistrationResponse response;
        try {
            response = AuthProto.FFLAuthRegistrationResponse.parseFrom(httpResponse.getPayload());
        } catch (InvalidProtocolBufferException e) {
            throw new ClientRegistrationException("Could not parse registration GPB response", e);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(response.getKeyExpiration());
        LOG.info(String.format("Registered as Client ID %s with CIGT %s", response.getClientId(), Hex.encodeHexString(cigt.toByteArray())));
        LOG.info(String.format("Received new AUTH key ID %s, version %s, expiration %s",
                Hex.encodeHexString(response.getKeyId().toByteArray()),
                response.getKeyVersion(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime())));

        ClientIdentity clientIdentity = new ClientIdentity(cigt, response.getClientId());
        try {
            // Identity and first key are stored in one call; if it throws, the identity is still
            // returned, but the key from this response is kept nowhere because only the identity
            // is returned.
            authStorage.storeRegistration(clientIdentity, new ClientKey(response.getKeyId(), response.getKey(), response.getKeyVersion(), response.getKeyExpiration()));
            LOG.trace("New ClientIdentity saved to storage");
        } catch (IOException e) {
            LOG.warn("Cannot save new ClientIdentity to storage", e);
        }

        return clientIdentity;
    }

    /**
     * Wraps a request context as FFLv2EncryptionContext; the typed getters read the two properties
     * that encryptRequest put there, and getProperty declares NoSuchElementException for a missing
     * key.
     */
    protected FFLv2EncryptionContext extractRequestContext(final ReadableRequestContext context) {
        return new FFLv2EncryptionContext() {
            @Override
            public <V> V getProperty(String key) throws NoSuchElementException {
                return context.getProperty(key);
            }

            @Override
            public boolean hasProperty(String key) {
                return context.hasProperty(key);
            }

            @Override
            public ClientKey getClientKey() {
                return context.getProperty(CLIENTKEYKEY);
            }

            @Override
            public long getRequestTime() {
                return context.getProperty(REQUESTTIMEKEY);
            }
        };
    }

    private ClientKey loadKeyIfNotExpired() {
        try {
            // A key counts as expired when under 30 whole minutes remain, and negative times count
            // as 0. For example, 1,799,000 ms truncates to 29 minutes, so the key is expired;
            // 1,800,000 ms gives 30, so it is still valid. now() sets the clock up first.
            now();
            boolean expired = TimeUnit.MINUTES.convert(Math.max(authStorage.getTimeToExpiration(clockRef.get()), 0), TimeUnit.MILLISECONDS) < 30;
            if (expired) {
                authStorage.markExpired();
                LOG.info("AuthKey wasn't not found or is invalid");
                return null;
            }

            return authStorage.loadKey();
        } catch (IOException e) {
            LOG.info("Error while getting auth key from storage", e);
            return null;
        }
    }

    /**
     * Eight bytes from a new SecureRandom form the 64-bit CIGT.
     */
    private ByteString generateCigt() {
        SecureRandom rnd = new SecureRandom();
        byte[] bytes = new byte[8];
        rnd.nextBytes(bytes);
        return ByteString.copyFrom(bytes);
    }

    /**
     * The first call builds the clock from the stored offset and caches it in clockRef, and later
     * calls reuse it until updateClock replaces it; two threads racing here may each build one
     * from the same stored offset, and the last set wins.
     */
    private long now() throws IOException {
        AuthClock clock = clockRef.get();
        if (clock == null) {
            clock = new DefaultClock(authStorage.loadTimeOffset());
            clockRef.set(clock);
        }
        return clock.now();
    }

    private void updateClock(FFLv2EncryptionContext context, Map<String, String> headers, byte[] responsePayload) throws IOException, NoSuchAlgorithmException, InvalidKeyException, KeyUtilityException, PayloadException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Decrypting error response with key ID " + Hex.encodeHexString(context.getClientKey().getId().toByteArray()) + " and requestTime " + context.getRequestTime());
        }

        // The error payload is decrypted with the original request's key and time; the plaintext
        // is the server time as text.
        byte[] decrypted = ClientEncryptionHelper.FFLv2DecryptBytes(context, headers, responsePayload);
        LOG.debug("Decrypted server time in response: " + new String(decrypted));
        updateClock(getServerTimeFromBody(decrypted));
    }

    private void updateClock(long serverTime) throws IOException {
        // The offset is stored first and only then installed in clockRef, so if storing throws,
        // the shared clock stays unchanged; once stored, a clock later rebuilt from storage in
        // now() starts from this offset.
        long serverOffset = DefaultClock.offsetFromServerTime(serverTime);
        authStorage.storeTimeOffset(serverOffset);
        clockRef.set(new DefaultClock(serverOffset));
    }

    private long getServerTimeFromBody(byte[] body) throws IOException {
        // The body must be a plain decimal long, e.g. "12345" gives 12345; anything else,
        // including surrounding whitespace, becomes a DECRYPT-type ClientEncryptionException.
        String str = new String(body, "UTF-8");
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            throw new ClientEncryptionException("Cannot parse server time from response", e, ClientEncryptionException.Type.DECRYPT);
        }
    }

    private boolean isKeyExpired(ClientKey key) throws IOException {
        return (key.getExpiration() - now()) < 1000 * 60 * 30;
    }

    public String getAuthHost() {
        return authHost;
    }

    public URI getRegistrationUri() {
        return registrationUri;
    }

    public AuthProto.Identity getAppIdentity() {
        return appIdentity;
    }

    public AuthStorage getAuthStorage() {
        return authStorage;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    /**
     * View of a request's context that exposes the key and request time recorded when the request
     * was encrypted, in the form the decryption helpers take.
     */
    public interface FFLv2EncryptionContext extends ReadableRequestContext {
        public ClientKey getClientKey();

        public long getRequestTime();
    }
}
