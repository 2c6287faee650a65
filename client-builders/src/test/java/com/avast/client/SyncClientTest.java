/*
 * Exercises the blocking client built by ClientBuilder.createSync() against local JDK HTTP servers
 * that report back what they received, so each assertion compares reply text with what the client
 * should have sent. The server helper folds method, body, the X-Test header and Transfer-Encoding
 * into one colon-separated string, so a single request checks headers, interceptors and chunking
 * together. Each test opens its servers and clients in try-with-resources, so they are closed even
 * when an assertion fails.
 */
package com.avast.client;

import com.avast.client.api.HttpRequest;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.SyncHttpClient;
import com.avast.client.api.context.DefaultRequestContext;
import com.avast.client.api.defaultimpl.DefaultHttpRequest;
import com.avast.client.api.defaultimpl.HttpRequestWithContext;
import com.avast.client.api.defaultimpl.HttpResponseWithContext;
import com.avast.client.api.exceptions.ClientClosedException;
import com.avast.client.api.exceptions.ClientIOException;
import com.avast.client.api.exceptions.RequestConnectException;
import com.avast.client.api.interceptors.SyncInternalClient;
import com.avast.client.api.interceptors.SyncRequestInterceptor;
import com.google.protobuf.StringValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.Duration;
import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SyncClientTest {

    static final byte[] DATA = "data".getBytes(UTF_8);

    /**
     * Answers "METHOD:body:X-Test:Transfer-Encoding", after 300 ms on /slow; records each client port (one a connection).
     */
    static TestServer server(Set<Integer> ports) throws IOException {
        return new TestServer(exchange -> {
            // A keep-alive connection keeps its client port across requests, so the number of
            // distinct ports equals the number of TCP connections opened; the set must be
            // thread-safe because the handler runs on server threads.
            ports.add(exchange.getRemoteAddress().getPort());
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try { Thread.sleep(300); } catch (InterruptedException ignored) { }
            }
            // getFirst gives null for an absent header, which prints as "null": a GET with no body
            // and no X-Test gives "GET::null:null".
            TestServer.reply(exchange, 200, exchange.getRequestMethod() + ":" + new String(exchange.getRequestBody().readAllBytes(), UTF_8)
                    + ":" + exchange.getRequestHeaders().getFirst("X-Test") + ":" + exchange.getRequestHeaders().getFirst("Transfer-Encoding"));
        });
    }

    /**
     * For tests that don't count connections; the port set is thrown away.
     */
    static TestServer server() throws IOException {
        return server(ConcurrentHashMap.newKeySet());
    }

    static String body(HttpResponse response) {
        return new String(response.getPayload(), UTF_8);
    }

    @Test
    void sendsEveryMethodAndBodyKindAndRefusesAfterClose() throws Exception {
        try (TestServer server = TestServer.echo(); SyncHttpClient client = ClientBuilder.createSync().build()) {
            String url = server.url("/echo");
            HttpResponse get = client.execute(DefaultHttpRequest.get(url));
            assertEquals(200, get.getStatusCode());
            assertEquals("GET:", body(get));
            assertEquals("GET, POST", get.getHeaders().get("Allow"));
            assertEquals("POST:data", body(client.execute(url, DATA)));
            assertEquals("POST:data", body(client.execute(url, new ByteArrayInputStream(DATA))));
            // A protobuf message is sent as its serialized bytes, so the expected text is built
            // from toByteArray rather than written out.
            assertEquals("POST:" + new String(StringValue.of("data").toByteArray(), UTF_8), body(client.execute(url, StringValue.of("data"))));
            assertEquals("PUT:data", body(client.execute(new DefaultHttpRequest(URI.create(url), DATA, false).setType(HttpRequest.Type.PUT))));
            assertEquals("DELETE:", body(client.execute(new DefaultHttpRequest(URI.create(url), HttpRequest.Type.DELETE))));

            // Closed before try-with-resources closes it again at the end, so a second close must
            // not throw or this test fails.
            client.close();
            assertThrows(ClientClosedException.class, () -> client.execute(DefaultHttpRequest.get(url)));
        }
    }

    @Test
    void globalHeaderIsSentUntilRemoved() throws Exception {
        try (TestServer server = server(); SyncHttpClient client = ClientBuilder.createSync().build()) {
            client.addGlobalHeader("X-Test", "global");
            // The empty middle field is the empty GET body; "global" shows the client-wide header
            // was added to a request that did not set it.
            assertEquals("GET::global:null", body(client.execute(DefaultHttpRequest.get(server.url("/")))));
            client.removeGlobalHeader("X-Test");
            assertEquals("GET::null:null", body(client.execute(DefaultHttpRequest.get(server.url("/")))));
        }
    }

    @Test
    void interceptorsChangeRequestAndResponseAndHearOfFailure() throws Exception {
        List<Throwable> failures = new ArrayList<>();
        SyncRequestInterceptor interceptor = new SyncRequestInterceptor() {
            public HttpRequestWithContext processRequest(SyncInternalClient client, HttpRequestWithContext request) {
                request.addHeader("X-Test", "intercepted");
                // A context property can be set only once; a second addProperty with the same key
                // must throw IllegalStateException.
                DefaultRequestContext context = new DefaultRequestContext().addProperty("kept", "first");
                assertThrows(IllegalStateException.class, () -> context.addProperty("kept", "second"));
                // The context stored under "test" here is read back in processResponse, showing
                // that it travels from the request to its response.
                request.addContext("test", context);
                return request;
            }

            public HttpResponseWithContext processResponse(SyncInternalClient client, HttpResponseWithContext response) {
                // For the first request this yields "reply first GET::intercepted:null": the
                // context value, then the server's text, whose X-Test field shows the header added
                // in processRequest.
                return response.setPayload(("reply " + response.getContext("test").getProperty("kept") + " " + body(response)).getBytes(UTF_8));
            }

            public void processResponseFailure(HttpRequestWithContext originalRequest, Throwable cause) {
                // Plain list: the test reads it only after execute has returned on the calling
                // thread.
                failures.add(cause);
            }
        };
        try (TestServer server = server();
             SyncHttpClient client = ClientBuilder.createSync().withInterceptors(interceptor).build()) {
            assertEquals("reply first GET::intercepted:null", body(client.execute(DefaultHttpRequest.get(server.url("/")))));
            // Nothing is expected to answer on port 1, so the connection fails; the failure must
            // still reach processResponseFailure before execute throws.
            assertThrows(ClientIOException.class, () -> client.execute(DefaultHttpRequest.get("http://127.0.0.2:1/")));
            // Exactly one: the successful request before it must not have reported a failure.
            assertEquals(1, failures.size());
        }
    }

    @Test
    void socketAndConnectTimeoutsEndInRequestConnectException() throws Exception {
        try (TestServer server = server();
             SyncHttpClient shortTimeout = ClientBuilder.createSync().withSocketTimeout(Duration.millis(100)).build();
             SyncHttpClient longTimeout = ClientBuilder.createSync().build();
             ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The server sleeps 300 ms on /slow, past the 100 ms client-wide socket timeout, so
            // the read times out and surfaces as ClientIOException caused by
            // RequestConnectException.
            assertInstanceOf(RequestConnectException.class, assertThrows(ClientIOException.class,
                    () -> shortTimeout.execute(DefaultHttpRequest.get(server.url("/slow")))).getCause());
            // Same timeout, set on the request instead of the builder, overriding the client's
            // default.
            assertInstanceOf(RequestConnectException.class, assertThrows(ClientIOException.class,
                    () -> longTimeout.execute(DefaultHttpRequest.get(server.url("/slow")).setSocketTimeout(Duration.millis(100)))).getCause());

            // Connections that the listener never accepts fill its backlog, so the next connect times out.
            List<Socket> queued = new ArrayList<>();
            assertThrows(SocketTimeoutException.class, () -> {
                // Ten is a bound so the loop ends even if the system queues more than expected;
                // reaching it without a timeout makes assertThrows fail.
                while (queued.size() < 10) {
                    queued.add(new Socket());
                    queued.get(queued.size() - 1).connect(full.getLocalSocketAddress(), 200);
                }
            });
            // The backlog is full, so the client's connect waits out its 200 ms per-request
            // connect timeout; this is mapped to RequestConnectException too.
            assertInstanceOf(RequestConnectException.class, assertThrows(ClientIOException.class, () -> longTimeout.execute(
                    DefaultHttpRequest.get("http://127.0.0.1:" + full.getLocalPort() + "/").setConnectTimeout(Duration.millis(200)))).getCause());
            // Closing the queued sockets releases their backlog entries before the listener itself
            // is closed.
            for (Socket socket : queued) {
                socket.close();
            }
        }
    }

    @Test
    void noKeepAliveOpensAConnectionPerRequestAndChunkedReachesServer() throws Exception {
        for (boolean keepAlive : new boolean[]{true, false}) {
            Set<Integer> ports = ConcurrentHashMap.newKeySet();
            SyncBasicClientBuilder builder = keepAlive ? ClientBuilder.createSync() : ClientBuilder.createSync().withNoKeepAlive();
            try (TestServer server = server(ports); SyncHttpClient client = builder.build()) {
                for (int i = 0; i < 3; i++) {
                    // The third argument true makes the client send the body chunked, seen by the
                    // server as Transfer-Encoding "chunked" while the body still arrives as
                    // "data".
                    assertEquals("POST:data:null:chunked", body(client.execute(server.url("/"), DATA, true)));
                }
            }
            // Checked after the server is closed: three requests share one connection with
            // keep-alive (one port) and open one each without it (three ports).
            assertEquals(keepAlive ? 1 : 3, ports.size());
        }
    }
}
