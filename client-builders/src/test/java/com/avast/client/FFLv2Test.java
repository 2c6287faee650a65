/*
 * Tests FFLv2 encryption with a MemoryAuthStorage in both client kinds. It covers registration
 * through /V2/REG and renewal through /V2/KEY when the stored key nears expiry. It also covers a
 * version conflict on renewal, recovery after the server forgets keys, and resyncing the clock
 * when the server's time is offset. The post and failsWith helpers, and the sync builder path,
 * come from FFLv1Test.
 */
package com.avast.client;

import com.avast.client.api.HttpClient;
import com.avast.client.api.defaultimpl.MemoryAuthStorage;
import com.avast.client.api.exceptions.ClientRegistrationException;
import com.avast.client.api.exceptions.RequestStatusException;
import com.avast.client.api.ffl.v2.ClientKey;
import com.avast.client.api.ffl.v2.KeyVersionConflictException;
import com.avast.client.encryption.ffl.FFLEncryptorBuilder;
import com.avast.client.encryption.ffl.v2.FFLv2EncryptorBuilder;
import com.avast.client.helper.ClientEncryptionHelper;
import com.avast.ffl.server.FFLStandInServer;
import com.sun.net.httpserver.Headers;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static com.avast.client.FFLv1Test.client;
import static com.avast.client.FFLv1Test.failsWith;
import static com.avast.client.FFLv1Test.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J10 against the stand-in FFL server, each case through a sync client (withFFL(builder)) and an
 * async one (withFFLv2(interceptor)).
 */
class FFLv2Test {

    private static HttpClient<?> v2Client(boolean async, FFLStandInServer server, MemoryAuthStorage storage) {
        FFLv2EncryptorBuilder builder = FFLEncryptorBuilder.FFLv2(ClientEncryptionHelper.FFLv2getTestingIdentity(), storage);
        builder.setAuthServer(server.url());
        return async ? ClientBuilder.createAsync().withFFLv2(builder.build()).withStatusCodeChecking().build() : client(false, builder);
    }

    /**
     * Stores the current key again with a minute left and the given version.
     */
    private static void shortenKey(MemoryAuthStorage storage, long version) throws Exception {
        // Keeps the key's id and bytes but sets expiry to one minute from now and the version to
        // the caller's value, which makes the next post renew the key.
        ClientKey key = storage.loadKey();
        storage.storeNewKey(new ClientKey(key.getId(), key.getKey(), version, System.currentTimeMillis() + 60_000));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void registersEncryptsAndRenewsAShortKeyUnlessItsVersionConflicts(boolean async) throws Exception {
        MemoryAuthStorage storage = new MemoryAuthStorage();
        try (FFLStandInServer server = new FFLStandInServer(0); HttpClient<?> client = v2Client(async, server, storage)) {
            assertEquals("echo:hello", post(client, server.url() + "/data"));
            Headers seen = server.lastSeen().headers();
            assertEquals(storage.loadIdentity().getClientId(), seen.getFirst("X-AVAST-Client-Id-0"));
            assertTrue(seen.containsKey("X-AVAST-ETEK-0"));
            assertFalse(new String(server.lastSeen().body(), StandardCharsets.UTF_8).contains("hello"));
            assertEquals(1, server.hits("/V2/REG"));

            // A version 1 key about to expire: the next post renews it, the stored version becomes
            // 2, and /V2/KEY is hit once.
            shortenKey(storage, 1);
            assertEquals("echo:hello", post(client, server.url() + "/data"));
            assertEquals(2, storage.loadKey().getVersion());
            assertEquals(1, server.hits("/V2/KEY"));

            // Storing version 1 again after version 2 was issued makes the renewal conflict. The
            // failure is a ClientRegistrationException whose cause is a
            // KeyVersionConflictException.
            shortenKey(storage, 1);
            assertInstanceOf(KeyVersionConflictException.class,
                    failsWith(ClientRegistrationException.class, () -> post(client, server.url() + "/data")).getCause());
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void invalidKeyIsMarkedExpiredAndRenewed(boolean async) throws Exception {
        MemoryAuthStorage storage = new MemoryAuthStorage();
        try (FFLStandInServer server = new FFLStandInServer(0); HttpClient<?> client = v2Client(async, server, storage)) {
            post(client, server.url() + "/data");
            server.forgetKeys();
            // After the 442 reply, the stored key's time to expiration is 0, so the next post
            // renews it with a single /V2/KEY hit.
            assertEquals(442, failsWith(RequestStatusException.class, () -> post(client, server.url() + "/data")).getStatusCode());
            assertEquals(0, storage.getTimeToExpiration(System::currentTimeMillis));
            assertEquals("echo:hello", post(client, server.url() + "/data"));
            assertEquals(1, server.hits("/V2/KEY"));
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void requestTimeOutOfToleranceResyncsTheClock(boolean async) throws Exception {
        MemoryAuthStorage storage = new MemoryAuthStorage();
        try (FFLStandInServer server = new FFLStandInServer(0); HttpClient<?> client = v2Client(async, server, storage)) {
            // Puts the server clock one hour ahead. The first post is rejected with 443, storage
            // then holds an offset within a minute of that hour, and the retry succeeds.
            server.setClockOffset(3_600_000);
            assertEquals(443, failsWith(RequestStatusException.class, () -> post(client, server.url() + "/data")).getStatusCode());
            assertEquals(3_600_000, storage.loadTimeOffset(), 60_000);
            assertEquals("echo:hello", post(client, server.url() + "/data"));
            // a new client on the same storage starts from the stored offset
            try (HttpClient<?> restarted = v2Client(async, server, storage)) {
                assertEquals("echo:hello", post(restarted, server.url() + "/data"));
            }
        }
    }
}
