package com.avast.ffl.server;

import com.avast.crypto.FFLSpec;
import com.avast.crypto.SymKeyUtility;
import com.avast.ffl.auth.proto.AuthProto;
import com.avast.ffl.v1.proto.FFLV1Proto;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for an FFL auth server and an FFL back end, which can't be had here: written from what
 * the client's FFLv1Interceptor and FFLv2Interceptor send and expect, with the stubs'
 * com.avast.crypto and the generated protobuf classes. On 127.0.0.1 it serves
 * <ul>
 * <li>POST /V1/REG: a fresh v1 key id and key with an expiration;</li>
 * <li>POST /V2/REG and POST /V2/KEY: a client id (registration) and a fresh versioned key; /V2/KEY
 * answers 409 when previous_key_version is not the client's current one;</li>
 * <li>any other path, a back end: decrypts a v1 or v2 request with the key it issued and answers
 * 200 with {@link #REPLY_PREFIX} and the request's body, encrypted back; an unknown key gets 442,
 * a v2 request time further than the tolerance from this server's clock gets 443 with the server
 * time encrypted in the body; a request with no FFL headers gets 400.</li>
 * </ul>
 * Run by hand with {@code main(port)}.
 */
public class FFLStandInServer implements AutoCloseable {

    public static final String REPLY_PREFIX = "echo:";
    public static final long KEY_LIFETIME = 24 * 3600_000L;

    private record V2Client(ByteString cigt, long keyVersion) {
    }

    private record V2Key(String clientId, byte[] key) {
    }

    /**
     * What the back end last received: the requested URI, the headers and the raw (encrypted) body.
     */
    public record Seen(URI uri, Headers headers, byte[] body) {
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> v1Keys = new ConcurrentHashMap<>();
    private final Map<String, V2Key> v2Keys = new ConcurrentHashMap<>();
    private final Map<String, V2Client> v2Clients = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private volatile long clockOffset = 0;
    private volatile long tolerance = 5 * 60_000L;
    private volatile Seen lastSeen;

    public FFLStandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
                byte[] body = exchange.getRequestBody().readAllBytes();
                try {
                    switch (path) {
                        case "/V1/REG" -> registerV1(exchange, body);
                        case "/V2/REG" -> registerV2(exchange, body);
                        case "/V2/KEY" -> newKeyV2(exchange, body);
                        default -> backEnd(exchange, body);
                    }
                } catch (Exception e) {
                    reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        FFLStandInServer server = new FFLStandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("FFL stand-in server at " + server.url() + " (setAuthServer, and back end on any other path)");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Milliseconds this server's clock runs ahead of this machine's. */
    public void setClockOffset(long clockOffset) {
        this.clockOffset = clockOffset;
    }

    /** Largest difference, in milliseconds, between a v2 request time and this server's clock. */
    public void setTolerance(long tolerance) {
        this.tolerance = tolerance;
    }

    /** Forgets every key issued so far, so the back end answers 442; v2 clients stay registered. */
    public void forgetKeys() {
        v1Keys.clear();
        v2Keys.clear();
    }

    /** How many requests came to the given path. */
    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    public Seen lastSeen() {
        return lastSeen;
    }

    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private void registerV1(HttpExchange exchange, byte[] body) throws IOException {
        FFLV1Proto.SbClientRegistrationRequest.parseFrom(body);
        byte[] id = randomBytes(16);
        byte[] key = randomBytes(32);
        v1Keys.put(HexFormat.of().formatHex(id), key);
        reply(exchange, 200, FFLV1Proto.SbClientRegistrationResponse.newBuilder()
                .setKeyId(ByteString.copyFrom(id)).setKey(ByteString.copyFrom(key)).setKeyExpiration(now() + KEY_LIFETIME)
                .build().toByteArray());
    }

    private void registerV2(HttpExchange exchange, byte[] body) throws IOException {
        AuthProto.FFLAuthRegistrationRequest request = AuthProto.FFLAuthRegistrationRequest.parseFrom(body);
        String clientId = "client-" + HexFormat.of().formatHex(randomBytes(8));
        v2Clients.put(clientId, new V2Client(request.getClientIdGenerationToken(), 1));
        AuthProto.FFLAuthGenerateKeyResponse key = issueV2Key(clientId, 1);
        reply(exchange, 200, AuthProto.FFLAuthRegistrationResponse.newBuilder().setClientId(clientId)
                .setKeyId(key.getKeyId()).setKey(key.getKey()).setKeyVersion(1).setKeyExpiration(key.getKeyExpiration())
                .build().toByteArray());
    }

    private void newKeyV2(HttpExchange exchange, byte[] body) throws IOException {
        AuthProto.FFLAuthGenerateKeyRequest request = AuthProto.FFLAuthGenerateKeyRequest.parseFrom(body);
        V2Client client = v2Clients.get(request.getClientId());
        if (client == null || !client.cigt().equals(request.getClientIdGenerationToken())) {
            reply(exchange, 403, new byte[0]);
        } else if (client.keyVersion() != request.getPreviousKeyVersion()) {
            reply(exchange, 409, new byte[0]);
        } else {
            v2Clients.put(request.getClientId(), new V2Client(client.cigt(), client.keyVersion() + 1));
            reply(exchange, 200, issueV2Key(request.getClientId(), client.keyVersion() + 1).toByteArray());
        }
    }

    private AuthProto.FFLAuthGenerateKeyResponse issueV2Key(String clientId, long version) {
        byte[] id = randomBytes(16);
        byte[] key = randomBytes(32);
        v2Keys.put(HexFormat.of().formatHex(id), new V2Key(clientId, key));
        return AuthProto.FFLAuthGenerateKeyResponse.newBuilder().setKeyId(ByteString.copyFrom(id)).setKey(ByteString.copyFrom(key))
                .setKeyVersion(version).setKeyExpiration(now() + KEY_LIFETIME).build();
    }

    private void backEnd(HttpExchange exchange, byte[] body) throws Exception {
        Headers headers = exchange.getRequestHeaders();
        lastSeen = new Seen(exchange.getRequestURI(), headers, body);
        if (headers.containsKey("X-AVAST-SeqNum")) {
            byte[] key = v1Keys.get(headers.getFirst("X-AVAST-KeyId"));
            if (key == null) {
                reply(exchange, 442, new byte[0]);
                return;
            }
            byte[] derivedKey = FFLSpec.V1.cryptoHelper().deriveKey(key, Long.parseLong(headers.getFirst("X-AVAST-SeqNum")));
            byte[] data = body.length == 0 ? body : FFLSpec.V1.cryptoHelper().decrypt(body, derivedKey);
            reply(exchange, 200, FFLSpec.V1.cryptoHelper().encrypt(echo(data), derivedKey));
        } else if ("2".equals(headers.getFirst("X-AVAST-FFL-Version"))) {
            long requestTime = Long.parseLong(headers.getFirst("X-AVAST-Request-Time"));
            V2Key key = v2Keys.get(HexFormat.of().formatHex(decodeBinary(headers.getFirst("X-AVAST-Key-Id-0"))));
            if (key == null || !key.clientId().equals(URLDecoder.decode(headers.getFirst("X-AVAST-Client-Id-0"), StandardCharsets.UTF_8))) {
                reply(exchange, 442, new byte[0]);
            } else if (Math.abs(requestTime - now()) > tolerance) {
                replyV2(exchange, 443, Long.toString(now()).getBytes(StandardCharsets.UTF_8), key.key(), requestTime);
            } else {
                byte[] tek = SymKeyUtility.decryptTEK(decodeBinary(headers.getFirst("X-AVAST-ETEK-0")), key.key(), requestTime, FFLSpec.V2.threadLocalHmac());
                byte[] data = body.length == 0 ? body : FFLSpec.V2.cryptoHelper().decrypt(body, tek);
                replyV2(exchange, 200, echo(data), key.key(), requestTime);
            }
        } else {
            reply(exchange, 400, "Not an FFL request".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Encrypts the reply under a new TEK, sent wrapped with the client's key and the request's time.
     */
    private void replyV2(HttpExchange exchange, int status, byte[] data, byte[] key, long requestTime) throws Exception {
        byte[] tek = SymKeyUtility.generateTEK();
        exchange.getResponseHeaders().add("X-AVAST-FFL-Version", "2");
        exchange.getResponseHeaders().add("X-AVAST-FFL-Mode", "SFSR");
        exchange.getResponseHeaders().add("X-AVAST-ETEK-0", URLEncoder.encode(Base64.getEncoder().encodeToString(
                SymKeyUtility.encryptTEK(tek, key, requestTime, FFLSpec.V2.threadLocalHmac())), StandardCharsets.UTF_8));
        reply(exchange, status, FFLSpec.V2.cryptoHelper().encrypt(data, tek));
    }

    private static byte[] echo(byte[] data) {
        byte[] prefix = REPLY_PREFIX.getBytes(StandardCharsets.UTF_8);
        byte[] reply = new byte[prefix.length + data.length];
        System.arraycopy(prefix, 0, reply, 0, prefix.length);
        System.arraycopy(data, 0, reply, prefix.length, data.length);
        return reply;
    }

    private static byte[] decodeBinary(String header) {
        return Base64.getDecoder().decode(URLDecoder.decode(header, StandardCharsets.UTF_8));
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
