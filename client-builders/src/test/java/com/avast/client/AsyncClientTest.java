/*
 * Exercises the client from ClientBuilder.createAsync against local test servers. It covers
 * execute with a URL and data, each request method, an AsyncHandler, interceptor hooks, socket
 * timeouts set on the client or per request, and connection reuse with and without keep-alive.
 * Replies arrive as ChainableFuture: get waits at most 5 s, and failure unwraps the
 * ExecutionException into the cause the client reported. The server, DATA and body helpers come
 * from SyncClientTest.
 */
package com.avast.client;

import com.avast.client.api.AsyncHandler;
import com.avast.client.api.AsyncHttpClient;
import com.avast.client.api.HttpRequest;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.defaultimpl.DefaultHttpRequest;
import com.avast.client.api.defaultimpl.HttpRequestWithContext;
import com.avast.client.api.defaultimpl.HttpResponseWithContext;
import com.avast.client.api.exceptions.RequestConnectException;
import com.avast.client.api.interceptors.AsyncInternalClient;
import com.avast.client.api.interceptors.AsyncRequestInterceptor;
import com.avast.utils.ChainableFuture;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.Duration;
import org.junit.jupiter.api.Test;

import static com.avast.client.SyncClientTest.DATA;
import static com.avast.client.SyncClientTest.body;
import static com.avast.client.SyncClientTest.server;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AsyncClientTest {

    static HttpResponse get(ChainableFuture<HttpResponse> future) throws Exception {
        return future.get(5, SECONDS);
    }

    /**
     * assertThrows fails the test if the future completes normally. The returned cause is what the
     * assertions then check, such as RequestConnectException for an unreachable port.
     */
    static Throwable failure(ChainableFuture<HttpResponse> future) {
        return assertThrows(ExecutionException.class, () -> get(future)).getCause();
    }

    @Test
    void futuresAndHandlerOnOwnExecutorSeeReplyOrFailure() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        AsyncHandler handler = new AsyncHandler() {
            protected void onComplete(HttpResponse response) {
                seen.add(body(response) + "@" + Thread.currentThread().getName());
            }

            protected void onFail(Throwable e) {
                seen.add(e.getClass().getSimpleName() + "@" + Thread.currentThread().getName());
            }
        };
        // Every thread of this pool is named "own", so the thread name the handler records shows
        // that its callbacks ran on the supplied executor.
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> new Thread(runnable, "own"));
        try (TestServer server = TestServer.echo(); AsyncHttpClient client = ClientBuilder.createAsync().withExecutor(executor).build()) {
            String url = server.url("/echo");
            // The echo server answers with the method and the body, so "POST:data" confirms that
            // execute(url, data) sends a POST.
            assertEquals("POST:data", body(get(client.execute(url, DATA))));
            assertEquals("PUT:data", body(get(client.execute(new DefaultHttpRequest(URI.create(url), DATA, false).setType(HttpRequest.Type.PUT)))));
            assertEquals("DELETE:", body(get(client.execute(new DefaultHttpRequest(URI.create(url), HttpRequest.Type.DELETE)))));

            assertEquals("GET:", body(get(client.execute(DefaultHttpRequest.get(url), handler))));
            assertInstanceOf(RequestConnectException.class, failure(client.execute(DefaultHttpRequest.get("http://127.0.0.2:1/"), handler)));
            // Checks both the order, success before failure, and the thread of each callback.
            // CopyOnWriteArrayList keeps entries added from the executor's threads visible to this
            // test thread.
            assertEquals(List.of("GET:@own", "RequestConnectException@own"), seen);
        } finally {
            // Runs after try-with-resources has closed both the client and the server, so the
            // executor outlives the client.
            executor.shutdown();
        }
    }

    @Test
    void interceptorsChangeRequestAndResponseAndHearOfFailure() throws Exception {
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        AsyncRequestInterceptor interceptor = new AsyncRequestInterceptor() {
            public ChainableFuture<HttpRequestWithContext> processRequestAsync(AsyncInternalClient client, HttpRequestWithContext request) {
                request.addHeader("X-Test", "intercepted");
                return ChainableFuture.completed(request);
            }

            public ChainableFuture<HttpResponseWithContext> processResponseAsync(AsyncInternalClient client, HttpResponseWithContext response) {
                return ChainableFuture.completed(response.setPayload(("reply " + body(response)).getBytes(UTF_8)));
            }

            public void processResponseFailure(HttpRequestWithContext originalRequest, Throwable cause) {
                failures.add(cause);
            }
        };
        try (TestServer server = server();
             AsyncHttpClient client = ClientBuilder.createAsync().withInterceptors(interceptor).build()) {
            // The expected text shows both hooks at work. The server echoes the X-Test value that
            // processRequestAsync added, and processResponseAsync prefixed "reply ".
            assertEquals("reply GET::intercepted:null", body(get(client.execute(DefaultHttpRequest.get(server.url("/"))))));
            failure(client.execute(DefaultHttpRequest.get("http://127.0.0.2:1/")));
            // Only processResponseFailure adds to this list, so exactly one entry shows it ran
            // once, for the failed request.
            assertEquals(1, failures.size());
        }
    }

    @Test
    void socketTimeoutsEndInRequestConnectException() throws Exception {
        try (TestServer server = server();
             AsyncHttpClient shortTimeout = ClientBuilder.createAsync().withSocketTimeout(Duration.millis(100)).build();
             // the I/O reactor checks timeouts every tenth of the client's timeouts: 100 ms here
             AsyncHttpClient longTimeout = ClientBuilder.createAsync().withSocketTimeout(Duration.standardSeconds(1)).build()) {
            // This client's 100 ms socket timeout fires before /slow replies, and the timeout
            // surfaces as RequestConnectException.
            assertInstanceOf(RequestConnectException.class, failure(shortTimeout.execute(DefaultHttpRequest.get(server.url("/slow")))));
            // The client default here is 1 s, but the request's own 100 ms setting still produces
            // the timeout, so the per-request value overrides the builder's.
            assertInstanceOf(RequestConnectException.class,
                    failure(longTimeout.execute(DefaultHttpRequest.get(server.url("/slow")).setSocketTimeout(Duration.millis(100)))));
        }
    }

    @Test
    void noKeepAliveOpensAConnectionPerRequestAndChunkedReachesServer() throws Exception {
        // Runs the same three posts once with keep-alive and once with withNoKeepAlive. A fresh
        // set of ports is passed to server for each run.
        for (boolean keepAlive : new boolean[]{true, false}) {
            Set<Integer> ports = ConcurrentHashMap.newKeySet();
            AsyncBasicClientBuilder builder = keepAlive ? ClientBuilder.createAsync() : ClientBuilder.createAsync().withNoKeepAlive();
            try (TestServer server = server(ports); AsyncHttpClient client = builder.build()) {
                for (int i = 0; i < 3; i++) {
                    // The third argument true asks for a chunked body, and the echoed "chunked"
                    // shows the server received it that way.
                    assertEquals("POST:data:null:chunked", body(get(client.execute(server.url("/"), DATA, true))));
                }
            }
            // One distinct port means the three requests shared one connection; three ports mean
            // each request opened its own.
            assertEquals(keepAlive ? 1 : 3, ports.size());
        }
    }
}
