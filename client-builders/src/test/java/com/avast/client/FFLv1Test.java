/*
 * Runs each case twice, sync and async, against an FFLStandInServer. The client encrypts a POST of
 * "hello", and the server answers "echo:" plus the plaintext. Assertions read the headers, URI and
 * body the server last saw, and how often its /V1/REG path was hit. Keys live in a
 * MemoryKeyStorage the test can inspect, so the cases check key reuse, clearing after the server
 * forgets keys, a caller-supplied key and sequence number, and a failed registration.
 */
package com.avast.client;

import com.avast.client.api.HttpClient;
import com.avast.client.api.HttpRequest;
import com.avast.client.api.defaultimpl.DefaultHttpRequest;
import com.avast.client.api.defaultimpl.HttpRequestWithContext;
import com.avast.client.api.defaultimpl.MemoryKeyStorage;
import com.avast.client.api.exceptions.ClientRegistrationException;
import com.avast.client.api.exceptions.RequestStatusException;
import com.avast.client.encryption.ffl.FFLEncryptorBuilder;
import com.avast.client.encryption.ffl.v1.FFLv1EncryptorBuilder;
import com.avast.client.encryption.ffl.v1.FFLv1Interceptor;
import com.avast.client.helper.ClientEncryptionHelper;
import com.avast.ffl.server.FFLStandInServer;
import com.avast.utils.ChainableFuture;
import com.sun.net.httpserver.Headers;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J9 against the stand-in FFL server, each case through a sync client (withFFL(builder)) and an
 * async one (withFFLv1(interceptor)). The FFLv2Test reuses the helpers here.
 */
class FFLv1Test {

    static final byte[] HELLO = "hello".getBytes(StandardCharsets.UTF_8);

    /**
     * Builds a client with status-code checking through either entry point of the builders.
     */
    static HttpClient<?> client(boolean async, FFLEncryptorBuilder ffl) {
        // The tests rely on status-code checking to turn error replies into the
        // RequestStatusException that failsWith looks for.
        return async ? ClientBuilder.createAsync().withFFL(ffl).withStatusCodeChecking().build()
                : ClientBuilder.createSync().withFFL(ffl).withStatusCodeChecking().build();
    }

    /**
     * Sends and returns the decrypted reply as text, waiting at most 10 s for an async one.
     */
    static String send(HttpClient<?> client, HttpRequest request) throws Exception {
        // HttpClient<?> hides whether execute returns a response or a future, so the type is
        // checked at run time and a future is awaited.
        Object response = client.execute(request);
        if (response instanceof ChainableFuture) {
            response = ((ChainableFuture<?>) response).get(10, TimeUnit.SECONDS);
        }
        return new String(((com.avast.client.api.HttpResponse) response).getPayload(), StandardCharsets.UTF_8);
    }

    static String post(HttpClient<?> client, String url) throws Exception {
        return send(client, DefaultHttpRequest.post(url, HELLO));
    }

    /**
     * Asserts that the call fails with the given type somewhere in its chain of causes.
     */
    static <T extends Throwable> T failsWith(Class<T> type, Executable call) {
        // Walks from the thrown exception through getCause until one matches, so an async failure
        // wrapped in ExecutionException still yields its inner cause. assertThrows already fails
        // the test if the call does not throw.
        for (Throwable t = assertThrows(Throwable.class, call); t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return type.cast(t);
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " in the causes");
    }

    private static HttpClient<?> v1Client(boolean async, FFLv1EncryptorBuilder builder) {
        // The sync branch passes the unbuilt builder to withFFL, while the async branch builds an
        // interceptor for withFFLv1, so both builder entry points are covered.
        return async ? ClientBuilder.createAsync().withFFLv1(builder.build()).withStatusCodeChecking().build() : client(false, builder);
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void encryptsDecryptsReusesTheKeyAndDecoratesTheUri(boolean async) throws Exception {
        try (FFLStandInServer server = new FFLStandInServer(0);
             HttpClient<?> client = v1Client(async, FFLEncryptorBuilder.FFLv1(ClientEncryptionHelper.FFLv1getTestingIdentity(), new MemoryKeyStorage())
                     .setAuthServer(server.url())
                     .setUriDecorator((uri, seqNo, keyId) -> URI.create(uri + "?seq=" + seqNo + "&key=" + keyId)))) {
            // Posts twice before counting. A single /V1/REG hit afterwards shows that the second
            // request reused the key from the first registration.
            assertEquals("echo:hello", post(client, server.url() + "/data"));
            assertEquals("echo:hello", post(client, server.url() + "/data"));
            Headers seen = server.lastSeen().headers();
            assertEquals("x-ffl", seen.getFirst("Content-Encoding"));
            // The decorator received the same sequence number and key id that the request headers
            // carry, so the query equals those header values combined.
            assertEquals("seq=" + seen.getFirst("X-AVAST-SeqNum") + "&key=" + seen.getFirst("X-AVAST-KeyId"), server.lastSeen().uri().getQuery());
            // The body on the wire must not contain the plaintext.
            assertFalse(new String(server.lastSeen().body(), StandardCharsets.UTF_8).contains("hello"));
            assertEquals(1, server.hits("/V1/REG"));
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void invalidKeyIsClearedAndTheNextRequestRegistersAgain(boolean async) throws Exception {
        MemoryKeyStorage storage = new MemoryKeyStorage();
        try (FFLStandInServer server = new FFLStandInServer(0);
             HttpClient<?> client = v1Client(async, FFLEncryptorBuilder.FFLv1(ClientEncryptionHelper.FFLv1getTestingIdentity(), storage).setAuthServer(server.url()))) {
            post(client, server.url() + "/data");
            // The server forgets its keys, so the client's stored key is no longer known there.
            server.forgetKeys();
            // The next post is answered with status 442, and the check below shows that the client
            // empties its key storage in response.
            assertEquals(442, failsWith(RequestStatusException.class, () -> post(client, server.url() + "/data")).getStatusCode());
            assertTrue(storage.isEmpty());
            // With storage empty, the client registers again before sending, which gives the
            // second /V1/REG hit.
            assertEquals("echo:hello", post(client, server.url() + "/data"));
            assertEquals(2, server.hits("/V1/REG"));
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void ownKeyAndSequenceNumberAreUsed(boolean async) throws Exception {
        MemoryKeyStorage storage = new MemoryKeyStorage();
        try (FFLStandInServer server = new FFLStandInServer(0);
             HttpClient<?> client = v1Client(async, FFLEncryptorBuilder.FFLv1(ClientEncryptionHelper.FFLv1getTestingIdentity(), storage).setAuthServer(server.url()))) {
            post(client, server.url() + "/data");
            HttpRequestWithContext request = new HttpRequestWithContext(DefaultHttpRequest.post(server.url() + "/data", HELLO));
            // The stored key and sequence number 42 replace the client's own choices for this one
            // request.
            FFLv1Interceptor.useOwnKeyAndSequenceNo(request, storage.loadKey(), 42);
            assertEquals("echo:hello", send(client, request));
            assertEquals("42", server.lastSeen().headers().getFirst("X-AVAST-SeqNum"));
            // The key id header is the hex form of the stored key id's bytes.
            assertEquals(Hex.encodeHexString(storage.loadKey().getId().toByteArray()), server.lastSeen().headers().getFirst("X-AVAST-KeyId"));
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void registrationAnsweredWithAnErrorFails(boolean async) throws Exception {
        try (FFLStandInServer server = new FFLStandInServer(0);
             HttpClient<?> client = v1Client(async, FFLEncryptorBuilder.FFLv1(ClientEncryptionHelper.FFLv1getTestingIdentity(), new MemoryKeyStorage())
                     .setAuthServer(server.url() + "/elsewhere"))) {
            assertEquals(400, failsWith(ClientRegistrationException.class, () -> post(client, server.url() + "/data")).getStatusCode());
        }
    }
}
