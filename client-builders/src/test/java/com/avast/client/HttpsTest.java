/*
 * Runs sync and async clients from ClientBuilder against two loopback HTTPS servers. The servers
 * share one SSL context built from freshly generated keytool stores, and the second server demands
 * a client certificate. The start method builds the key material in a fixed order. It creates the
 * server and client stores, writes a trust store holding only the server certificate, and adds
 * that certificate to the client store before any other code reads it. Every server handler
 * records the request path in paths and answers 200 "ok". The tests cover trust store options,
 * added trust and key managers, the default scheme registries, FFLv2 registration and bad key
 * store input.
 */
package com.avast.client;

import com.avast.client.api.HttpClient;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.defaultimpl.DefaultHttpRequest;
import com.avast.client.api.defaultimpl.MemoryAuthStorage;
import com.avast.client.async.ApacheAsyncHttpClient;
import com.avast.client.encryption.SSLBuilder;
import com.avast.client.encryption.ffl.FFLEncryptorBuilder;
import com.avast.client.encryption.ffl.v2.FFLv2EncryptorBuilder;
import com.avast.client.helper.ClientEncryptionHelper;
import com.avast.client.sync.ApacheSyncHttpClient;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J11: both clients against HTTPS servers on 127.0.0.1 whose keys keytool makes at start.
 */
class HttpsTest {

    /**
     * One password serves every store and key; with PKCS12 stores made by keytool, the key
     * password is the store password.
     */
    static final String PASS = "secret1";
    /**
     * Static, so a single temporary directory holds the stores for the whole class.
     */
    @TempDir
    static Path dir;
    static Path serverStore, clientStore, trustStore;
    static HttpsServer server, clientAuthServer;
    /**
     * Server handler threads append here while the test thread clears and reads it, hence a
     * copy-on-write list.
     */
    static final List<String> paths = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        serverStore = keytool("server");
        clientStore = keytool("client");
        X509Certificate serverCert = (X509Certificate) load(serverStore).getCertificate("server");
        // A fresh PKCS12 store, loaded with nulls so it starts empty; it ends up trusting only the
        // server certificate.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", serverCert);
        trustStore = store(trust, "trust.p12");
        KeyStore client = load(clientStore);
        client.setCertificateEntry("server", serverCert); // the client's store also trusts the server
        // Overwrites client.p12, the file clientStore points to, so every later load of
        // clientStore sees the server entry too.
        store(client, "client.p12");

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        // The server presents its own generated key.
        kmf.init(load(serverStore), PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        // The servers trust whatever the updated client store holds. That includes the self-signed
        // client certificate, which the client-auth server then accepts.
        tmf.init(load(clientStore));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = https(new HttpsConfigurator(context));
        // Same context, but configure requires a client certificate, so a handshake without one
        // fails.
        clientAuthServer = https(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        clientAuthServer.stop(0);
    }

    static Path keytool(String alias) throws Exception {
        Path file = dir.resolve(alias + ".p12");
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.toString(), "-storepass", PASS, "-alias", alias, "-keyalg", "EC", "-validity", "2",
                "-dname", "CN=" + alias, "-ext", "SAN=dns:localhost,ip:127.0.0.1").redirectErrorStream(true).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "keytool timed out");
        // With stderr merged into stdout, keytool's output becomes the failure message.
        assertEquals(0, process.exitValue(), new String(process.getInputStream().readAllBytes()));
        return file;
    }

    static KeyStore load(Path file) throws Exception {
        // KeyStore.getInstance with a File detects the store type from the file contents.
        return KeyStore.getInstance(file.toFile(), PASS.toCharArray());
    }

    static Path store(KeyStore keyStore, String name) throws Exception {
        Path file = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, PASS.toCharArray());
        }
        return file;
    }

    static HttpsServer https(HttpsConfigurator configurator) throws Exception {
        // Port 0 takes a free ephemeral port, which callers read back with getAddress().getPort().
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(configurator);
        https.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            TestServer.reply(exchange, 200, "ok");
        });
        https.start();
        return https;
    }

    static List<ClientBuilder<?, ?, ?, ?>> builders() {
        // The casts let both builders sit in one list under the same wildcard type.
        return List.of((ClientBuilder<?, ?, ?, ?>) ClientBuilder.createSync(), (ClientBuilder<?, ?, ?, ?>) ClientBuilder.createAsync());
    }

    /**
     * GET on the server through the client, which is closed afterwards; the async future is waited on.
     */
    static int status(HttpClient<?> client, HttpsServer target) throws Exception {
        try (client) {
            Object response = client.execute(DefaultHttpRequest.get("https://127.0.0.1:" + target.getAddress().getPort() + "/"));
            // The async client's execute returns a Future, which is waited on here; the sync
            // client returns the response itself.
            return ((HttpResponse) (response instanceof Future ? ((Future<?>) response).get(10, TimeUnit.SECONDS) : response)).getStatusCode();
        }
    }

    @Test
    void bothClientsReachServerTheyTrust() throws Exception {
        // A context holding only trust material, reused by the last two checks.
        SSLContext context = SSLBuilder.create().setKeyStore(trustStore, PASS).build();
        // Throws for every host, so the request fails even though the certificate is trusted. This
        // shows that the verifier passed with withOwnSSLContext is applied.
        AbstractVerifier rejectAll = new AbstractVerifier() {
            @Override
            public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
                throw new SSLException("rejected " + host);
            }
        };
        for (ClientBuilder<?, ?, ?, ?> builder : builders()) {
            // The same trust store supplied three ways: as a stream through SSLBuilder, as a path
            // and password, and as a ready context.
            assertEquals(200, status(builder.withSSL(SSLBuilder.create().setKeyStore(Files.newInputStream(trustStore), PASS)).build(), server));
            assertEquals(200, status(builder.withSSL(trustStore, PASS).build(), server));
            assertEquals(200, status(builder.withOwnSSLContext(context).build(), server));
            assertThrows(Exception.class, () -> status(builder.withOwnSSLContext(context, rejectAll).build(), server));
        }
    }

    @Test
    void untrustedServerFailsUnlessAnAddedTrustManagerAcceptsIt() throws Exception {
        // An empty PKCS12 store saved to bytes trusts nothing, so only the added acceptAll manager
        // can let the server through.
        ByteArrayOutputStream empty = new ByteArrayOutputStream();
        KeyStore emptyStore = KeyStore.getInstance("PKCS12");
        emptyStore.load(null, null);
        emptyStore.store(empty, PASS.toCharArray());
        AtomicInteger checks = new AtomicInteger();
        X509TrustManager acceptAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) { checks.incrementAndGet(); }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        for (ClientBuilder<?, ?, ?, ?> builder : builders()) {
            // The no-argument withSSL does not trust the freshly generated server certificate, so
            // the request fails.
            assertThrows(Exception.class, () -> status(builder.withSSL().build(), server));
            // Compared with the count from before this client's request, the growth proves the
            // added trust manager was consulted for this handshake.
            int before = checks.get();
            assertEquals(200, status(builder.withSSL(SSLBuilder.create().setKeyStore(new ByteArrayInputStream(empty.toByteArray()), PASS)
                    .addTrustManagers(acceptAll)).build(), server));
            assertTrue(checks.get() > before);
        }
    }

    @Test
    void clientCertificateFromDefaultRegistryOrAddedKeyManager() throws Exception {
        // The client store holds both the client key and the server certificate, so the default
        // registry can present a certificate and trust the server from that single store.
        assertEquals(200, status(ApacheSyncHttpClient.Builder.create()
                .setSchemeRegistry(ApacheSyncHttpClient.defaultRegistry(clientStore, PASS)).build(), clientAuthServer));
        assertEquals(200, status(ApacheAsyncHttpClient.Builder.create()
                .setSchemeRegistry(ApacheAsyncHttpClient.defaultRegistry(clientStore, PASS)).build(), clientAuthServer));

        // Key manager over the client's key, added below to a context whose trust store alone has
        // no client key.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(clientStore), PASS.toCharArray());
        for (ClientBuilder<?, ?, ?, ?> builder : builders()) {
            // Without a client key the client-auth server refuses the handshake.
            assertThrows(Exception.class, () -> status(builder.withSSL(trustStore, PASS).build(), clientAuthServer));
            assertEquals(200, status(builder.withSSL(SSLBuilder.create().setKeyStore(trustStore, PASS)
                    .addKeyManagers((X509KeyManager) kmf.getKeyManagers()[0])).build(), clientAuthServer));
        }
    }

    @Test
    void fflV2RegistersAtAnHttpsAuthServerItsTrustStoreTrusts() throws Exception {
        // A testing identity with in-memory auth storage; the plain HTTPS server plays the auth
        // server and is trusted through trustStore.
        FFLv2EncryptorBuilder ffl = FFLEncryptorBuilder.FFLv2(ClientEncryptionHelper.FFLv2getTestingIdentity(), new MemoryAuthStorage());
        String url = "https://127.0.0.1:" + server.getAddress().getPort();
        ffl.setAuthServer(url).setTrustStore(trustStore, PASS);
        for (ClientBuilder<?, ?, ?, ?> builder : builders()) {
            // Cleared per builder so the check sees only this client's requests.
            paths.clear();
            // The "ok" reply is no registration, so the request fails after reaching the server.
            try (HttpClient<?> client = builder.withFFLv2(ffl.build()).build()) {
                assertThrows(Exception.class, () -> FFLv1Test.post(client, url + "/data"));
            }
            // Exactly one request reached the server, the registration, so the /data request was
            // never sent.
            assertEquals(List.of("/V2/REG"), paths);
        }
    }

    @Test
    void badKeyStoreFailsWhenConfigured() {
        // A missing key store file fails as soon as withSSL is called, before build.
        assertThrows(IllegalArgumentException.class, () -> ClientBuilder.createSync().withSSL(dir.resolve("missing.p12"), PASS));
        // A wrong password fails while the SSL context is created.
        assertThrows(SSLBuilder.SSLContextCreateException.class, () -> ClientBuilder.createSync().withSSL(trustStore, "wrong"));
    }
}
