/*
 * Tests the sync and async typed request helpers for protobuf, plain text and raw bytes against a
 * local server whose reply depends on the request path and method. Each test builds a client that
 * resolves only loopback and checks status codes. It first round-trips typed GET and POST
 * requests, then checks that empty, unparsable, 404 and unresolvable-host cases raise the matching
 * request exceptions. Last, it closes the client and checks that later calls fail with
 * ClientClosedException. The async test also feeds callback handlers into CompletableFutures so
 * that callback results can be awaited like futures.
 */
package com.avast.client;

import com.avast.client.api.AsyncHttpClient;
import com.avast.client.api.GenericAsyncHandler;
import com.avast.client.api.SyncHttpClient;
import com.avast.client.api.defaultimpl.MemoryHostsPool;
import com.avast.client.api.exceptions.*;
import com.avast.client.async.ResponseFuture;
import com.avast.client.async.helper.*;
import com.avast.client.failover.FailoverDnsResolver;
import com.avast.client.sync.helper.*;
import com.google.protobuf.StringValue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class HelpersTest {

    /**
     * Default StringValue handed to every Gpb helper, whose response type in these tests is
     * StringValue.
     */
    static final StringValue MESSAGE = StringValue.getDefaultInstance();

    /** POST echoes the body, GET the query (a StringValue under /gpb); /empty, /bad (no message), /missing (404). */
    static TestServer server() throws IOException {
        return new TestServer(exchange -> {
            String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The checks run in order, so /bad and /empty win over the method. A POST echoes its
            // body, a GET on /gpb wraps the raw query in a StringValue, and any other GET returns
            // the query text. For example, GET /gpb?a=1&b=2 yields StringValue "a=1&b=2". A GET
            // without a query returns the text "null", from String.valueOf.
            byte[] reply = path.equals("/bad") ? new byte[]{-1} : path.equals("/empty") ? new byte[0]
                    : exchange.getRequestMethod().equals("POST") ? body
                    : path.equals("/gpb") ? StringValue.of(query).toByteArray() : String.valueOf(query).getBytes(UTF_8);
            // For the JDK HttpServer, a length of -1 means no response body, while 0 would mean
            // chunked; the empty reply therefore uses -1.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
    }

    /** Knows only 127.0.0.1, so an unknown host fails without asking DNS. */
    static FailoverDnsResolver.Builder loopbackOnly() throws IOException {
        return FailoverDnsResolver.Builder.create().setHostsPool(new MemoryHostsPool("127.0.0.1", InetAddress.getByAddress(new byte[]{127, 0, 0, 1})));
    }

    /**
     * Bridges the callback style to a future: onComplete completes it normally and onFail
     * completes it exceptionally, so the test can wait with get and a timeout.
     */
    static <T> GenericAsyncHandler<T> handler(CompletableFuture<T> outcome) {
        return new GenericAsyncHandler<T>() {
            @Override
            protected void onFail(Throwable e) {
                outcome.completeExceptionally(e);
            }

            @Override
            protected void onComplete(T response) {
                outcome.complete(response);
            }
        };
    }

    static URI uri(TestServer server, String path) {
        return URI.create(server.url(path));
    }

    /**
     * Waits up to 5 seconds and requires get to throw a RequestException, returning it so the
     * caller can check its subtype or cause.
     */
    static RequestException failure(ResponseFuture<?> future) {
        return assertThrows(RequestException.class, () -> future.get(5, SECONDS));
    }

    @Test
    void syncHelpersSendTypedRequestsAndReportFailures() throws Exception {
        try (TestServer server = server(); SyncHttpClient client = ClientBuilder.createSync().withDnsResolver(loopbackOnly()).withStatusCodeChecking().build()) {
            var gpb = new SyncGpbHttpHelper<StringValue, StringValue>(uri(server, "/gpb?a=1"), MESSAGE, client);
            // The helper's URI already carries a=1, and the query passed to sendGet is appended
            // after it, giving "a=1&b=2".
            assertEquals("a=1&b=2", gpb.sendGet("b=2").getValue());
            assertEquals("hi", gpb.sendPost(StringValue.of("hi")).getValue());
            var plain = new SyncPlainHttpHelper(uri(server, "/plain"), client);
            assertEquals("q=1", plain.sendGet("q=1"));
            // The non-ASCII text must survive encoding on send and decoding on reply.
            assertEquals("žluť", plain.sendPost("žluť"));
            assertArrayEquals(new byte[]{1, 2}, new SyncRawHttpHelper(uri(server, "/raw"), client).sendPost(new byte[]{1, 2}));

            // With the extra false argument, the bodiless reply from /empty raises
            // RequestEmptyException.
            assertThrows(RequestEmptyException.class, () -> new SyncGpbHttpHelper<>(uri(server, "/empty"), MESSAGE, client, false).sendGet());
            // The single byte sent by /bad cannot be parsed as a StringValue.
            assertThrows(RequestParseException.class, () -> new SyncGpbHttpHelper<>(uri(server, "/bad"), MESSAGE, client).sendGet());
            var missing = new SyncRawHttpHelper(uri(server, "/missing"), client);
            // Status checking turns the 404 into a RequestStatusException that still carries the
            // code.
            assertEquals(404, assertThrows(RequestStatusException.class, missing::sendGet).getStatusCode());
            // The constructor itself throws, because the loopback-only resolver does not know
            // unknown.test.
            assertThrows(UnknownHostException.class, () -> new SyncRawHttpHelper(URI.create("http://unknown.test/"), client));
            client.close();
            // A helper built before the close fails on its next send; the try block then closes
            // the client a second time.
            assertThrows(ClientClosedException.class, missing::sendGet);
        }
    }

    @Test
    void asyncHelpersReturnResponseFuturesAndFailWithRequestExceptions() throws Exception {
        try (TestServer server = server(); AsyncHttpClient client = ClientBuilder.createAsync().withDnsResolver(loopbackOnly()).withStatusCodeChecking().build()) {
            var gpb = new AsyncGpbHttpHelper<StringValue, StringValue>(uri(server, "/gpb?a=1"), MESSAGE, client);
            assertEquals("a=1&b=2", gpb.sendGet("b=2").get(5, SECONDS).getValue());
            // transform maps the parsed message to its string before get is called.
            assertEquals("hi", gpb.sendPost(StringValue.of("hi")).transform(StringValue::getValue).get(5, SECONDS));
            var handled = new CompletableFuture<StringValue>();
            // Overload that reports through the handler instead of returning a future.
            gpb.sendPost(StringValue.of("yo"), handler(handled));
            assertEquals("yo", handled.get(5, SECONDS).getValue());
            var plain = new AsyncPlainHttpHelper(uri(server, "/plain"), client);
            assertEquals("q=1", plain.sendGet("q=1").toFuture().get(5, SECONDS));
            assertEquals("žluť", plain.sendPost("žluť").get(5, SECONDS));
            assertArrayEquals(new byte[]{1, 2}, new AsyncRawHttpHelper(uri(server, "/raw"), client).sendPost(new byte[]{1, 2}).get(5, SECONDS));

            assertInstanceOf(RequestEmptyException.class, failure(new AsyncGpbHttpHelper<>(uri(server, "/empty"), MESSAGE, client, false).sendGet()));
            var bad = new AsyncGpbHttpHelper<StringValue, StringValue>(uri(server, "/bad"), MESSAGE, client);
            assertInstanceOf(RequestParseException.class, failure(bad.sendGet()));
            var failed = new CompletableFuture<StringValue>();
            bad.sendGet(handler(failed));
            // CompletableFuture.get wraps the failure in an ExecutionException, so the parse error
            // is its cause.
            assertInstanceOf(RequestParseException.class, assertThrows(ExecutionException.class, () -> failed.get(5, SECONDS)).getCause());
            var missing = new AsyncRawHttpHelper(uri(server, "/missing"), client);
            // The cast is needed because failure returns the general RequestException type.
            assertEquals(404, ((RequestStatusException) failure(missing.sendGet())).getStatusCode());
            assertThrows(UnknownHostException.class, () -> new AsyncRawHttpHelper(URI.create("http://unknown.test/"), client));
            client.close();
            // Unlike the sync helper, the async send does not throw on a closed client: its future
            // fails with a RequestException whose cause is ClientClosedException.
            assertInstanceOf(ClientClosedException.class, failure(missing.sendGet()).getCause());
            // Constructing a new async helper on the closed client throws directly.
            assertThrows(ClientClosedException.class, () -> new AsyncPlainHttpHelper(uri(server, "/"), client));
        }
    }
}
