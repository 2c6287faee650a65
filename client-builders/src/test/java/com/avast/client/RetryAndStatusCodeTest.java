/*
 * Starts a fresh local server for each test; the URL path chooses the reply, and every request is
 * counted in hits. The both method runs a check once on a sync client and once on an async client
 * built from the same options. Because sync calls throw and async futures fail, checks search the
 * exception's cause chain for the expected type. The tests cover retry counts from max retries,
 * setRetries and retry handlers, which retry overload is asked for connection errors, and the
 * absence of retries after a pool lease timeout. They also cover status code allow lists and
 * failure detectors that reject without retry.
 */
package com.avast.client;

import com.avast.client.api.FailureDetector;
import com.avast.client.api.HttpClient;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.RetryHandler;
import com.avast.client.api.defaultimpl.DefaultHttpRequest;
import com.avast.client.api.defaultimpl.DefaultRetryHandler;
import com.avast.client.api.defaultimpl.StandardFailureDetector;
import com.avast.client.api.exceptions.RequestConnectException;
import com.avast.client.api.exceptions.RequestStatusException;
import com.avast.utils.ChainableFuture;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.joda.time.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.function.ThrowingConsumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J4 and J5 on both clients, each built by ClientBuilder from the same options.
 */
class RetryAndStatusCodeTest {

    /**
     * Counts every request the server gets; checks reset it before the call they measure.
     */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because server threads read the latches while one test replaces them with fresh
     * ones.
     */
    volatile CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
    TestServer server;

    /**
     * /CODE answers CODE with body "bCODE" and an Allow header; /flaky/N answers 503 to the first N
     * requests, then 200 "ok"; /slow holds its answer until released.
     */
    @BeforeEach
    void start() throws IOException {
        server = new TestServer(exchange -> {
            int hit = hits.incrementAndGet();
            // A path such as "/flaky/2" splits into "", "flaky" and "2", so path[1] is the first
            // segment.
            String[] path = exchange.getRequestURI().getPath().split("/");
            exchange.getResponseHeaders().add("Allow", "GET");
            if (path[1].equals("slow")) {
                entered.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                TestServer.reply(exchange, 200, "slow");
            } else if (path[1].equals("flaky")) {
                // For /flaky/2, hits 1 and 2 get 503 and hit 3 gets 200. Since hits counts all
                // requests, tests reset it before using this.
                boolean up = hit > Integer.parseInt(path[2]);
                TestServer.reply(exchange, up ? 200 : 503, up ? "ok" : "busy");
            } else {
                // Any other first segment is the status to send; /404 yields 404 with body "b404".
                TestServer.reply(exchange, Integer.parseInt(path[1]), "b" + path[1]);
            }
        });
    }

    @AfterEach
    void stop() {
        // Lets a handler still held on /slow answer at once instead of waiting out its 5 seconds.
        release.countDown();
        server.close();
    }

    /**
     * Runs the check on a sync and on an async client, built with the same options (withRetryHandler
     * is declared on ClientBuilder only, hence the casts).
     */
    static void both(Function<ClientBuilder<?, ?, ?, ?>, ClientBuilder<?, ?, ?, ?>> options, ThrowingConsumer<HttpClient<?>> check) throws Throwable {
        // New builders on each call, so options applied for one check do not carry over to
        // another.
        for (ClientBuilder<?, ?, ?, ?> builder : List.of((ClientBuilder<?, ?, ?, ?>) ClientBuilder.createSync(), (ClientBuilder<?, ?, ?, ?>) ClientBuilder.createAsync())) {
            try (HttpClient<?> client = options.apply(builder).build()) {
                check.accept(client);
            }
        }
    }

    HttpResponse send(HttpClient<?> client, String url, FailureDetector detector) throws Exception {
        Object result = client.execute(DefaultHttpRequest.get(url), detector);
        // The async client's execute returns a ChainableFuture, which is waited on for up to 5
        // seconds.
        return result instanceof ChainableFuture ? (HttpResponse) ((ChainableFuture<?>) result).get(5, TimeUnit.SECONDS) : (HttpResponse) result;
    }

    String body(HttpClient<?> client, String path) throws Exception {
        // The per-call acceptAll detector does not stop client-wide status checking, as rejected
        // relies on.
        return new String(send(client, server.url(path), FailureDetector.acceptAll()).getPayload(), StandardCharsets.UTF_8);
    }

    /** The failure of the call, found in the chain of what the sync call throws or the future fails with. */
    static <T extends Throwable> T failure(Class<T> type, Executable call) {
        // Walks the cause chain from the thrown exception until a throwable of the wanted type is
        // found; reaching null fails the test.
        Throwable t = assertThrows(Exception.class, call);
        while (t != null && !type.isInstance(t)) {
            t = t.getCause();
        }
        assertNotNull(t, type.getSimpleName() + " expected");
        return type.cast(t);
    }

    CompletableFuture<String> call(HttpClient<?> client, String path) {
        // Runs on the common pool, so a blocking sync call does not hold the test thread; checked
        // exceptions are wrapped to fit the supplier.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return body(client, path);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    RequestStatusException rejected(HttpClient<?> client, String path) {
        return failure(RequestStatusException.class, () -> body(client, path));
    }

    int attempts(HttpClient<?> client, String path) {
        hits.set(0);
        // Counts only the requests of one call that must end with an IOException somewhere in its
        // cause chain.
        failure(IOException.class, () -> body(client, path));
        return hits.get();
    }

    /** Follows DefaultRetryHandler's rule, recording which overload was asked and on which attempt. */
    static class RecordingRetryHandler implements RetryHandler {
        /**
         * Entries such as "io 1" show which overload was called and with which attempt number.
         */
        final List<String> asked = new CopyOnWriteArrayList<>();
        final RetryHandler rule;

        RecordingRetryHandler(int maxRetries) {
            rule = new DefaultRetryHandler(maxRetries);
        }

        @Override
        public boolean shouldRetry(int attempt, FailureDetector.InvalidResponseException exception) {
            asked.add("invalid " + attempt);
            return rule.shouldRetry(attempt, exception);
        }

        @Override
        public boolean shouldRetry(int attempt, IOException exception) {
            asked.add("io " + attempt);
            return rule.shouldRetry(attempt, exception);
        }

        @Override
        public int getMaxRetries() {
            return rule.getMaxRetries();
        }
    }

    @Test
    void retriesUntilTheServerRecoversAndCountsAttemptsByTheRetryHandler() throws Throwable {
        // The client checks status codes, so each 503 counts as a failed attempt that can be
        // retried.
        both(b -> b.withMaxRetries(3).withStatusCodeChecking(), client -> {
            hits.set(0);
            assertEquals("ok", body(client, "/flaky/2"));
            // Two 503 replies and then 200 make three hits.
            assertEquals(3, hits.get());
            // With withMaxRetries(3), /flaky/9 gets three requests in all, not three beyond the
            // first.
            assertEquals(3, attempts(client, "/flaky/9"));
            assertEquals(503, rejected(client, "/flaky/9").getStatusCode());

            client.setRetries(2);
            // setRetries on the built client lowers the limit to two requests.
            assertEquals(2, attempts(client, "/flaky/9"));
            client.setRetryHandler(new RecordingRetryHandler(0));
            // A handler built with zero retries allows only the first request, whether it is set
            // later or given to the builder.
            assertEquals(1, attempts(client, "/flaky/9"));
        });
        both(b -> b.withRetryHandler(new RecordingRetryHandler(0)).withStatusCodeChecking(), client -> assertEquals(1, attempts(client, "/flaky/9")));
    }

    @Test
    void ioErrorsAreRetriedThroughTheIoRuleAndAPoolTimeoutIsNot() throws Throwable {
        RecordingRetryHandler refused = new RecordingRetryHandler(3);
        both(b -> b.withRetryHandler(refused), client -> {
            refused.asked.clear();
            failure(RequestConnectException.class, () -> send(client, server.url("/").replace("127.0.0.1", "127.0.0.2"), FailureDetector.acceptAll()));
            assertEquals(List.of("io 1", "io 2", "io 3"), refused.asked);
        });

        RecordingRetryHandler leased = new RecordingRetryHandler(3);
        // One connection in the pool and a 200 ms wait for a lease.
        both(b -> b.withRetryHandler(leased).withMaxConnectionsPerRoute(1).withMaxConnectionsTotal(1).withConnectRequestTimeout(Duration.millis(200)), client -> {
            entered = new CountDownLatch(1);
            release = new CountDownLatch(1);
            // Takes the only connection and keeps it until release.
            CompletableFuture<String> holder = call(client, "/slow");
            assertTrue(entered.await(5, TimeUnit.SECONDS));
            // Needs the connection held by the first call, so it waits for a lease.
            CompletableFuture<String> waiting = call(client, "/200");
            // sync fails at once; the async pool checks a lease's deadline only on its next event
            assertThrows(Exception.class, () -> waiting.get(300, TimeUnit.MILLISECONDS));
            release.countDown();
            assertEquals("slow", holder.get(5, TimeUnit.SECONDS));
            // The lease timeout ends as a RequestConnectException, and the retry handler is never
            // asked about it.
            failure(RequestConnectException.class, () -> waiting.get(5, TimeUnit.SECONDS));
            assertEquals(List.of(), leased.asked);
        });
    }

    @Test
    void statusCheckingAllows2xxAndAddedCodesAndRejectsTheRestAnd442() throws Throwable {
        // 409 is allowed in addition to the 2xx range.
        both(b -> b.withAllowedStatusCodes(409), client -> {
            RequestStatusException notFound = rejected(client, "/404");
            assertEquals(404, notFound.getStatusCode());
            assertEquals("b404", new String(notFound.getPayload(), StandardCharsets.UTF_8));
            // The rejected reply keeps its status, body and headers in the exception.
            assertEquals("GET", notFound.getHeaders().get("Allow"));
            // 299 falls in the 2xx range and passes.
            assertEquals("b299", body(client, "/299"));
            assertEquals("b409", body(client, "/409"));

            client.disallowStatusCode(409);
            assertEquals(409, rejected(client, "/409").getStatusCode());
            client.allowStatusCode(442);
            // Unlike 409, which was added at build time, 442 added here is still rejected.
            assertEquals(442, rejected(client, "/442").getStatusCode());
            // With checking off, even 404 comes back as a normal response.
            client.allowStatusCodeChecking(false);
            assertEquals("b404", body(client, "/404"));
        });
    }

    @Test
    void clientWideAndPerCallDetectorsRejectWithoutRetry() throws Throwable {
        FailureDetector no201 = new FailureDetector() {
            @Override
            public void checkFailure(HttpResponse response) throws InvalidResponseException {
                if (response.getStatusCode() == 201) throw new InvalidResponseException("201", response, false);
            }
        };
        both(b -> b.withFailureDetector(no201).withMaxRetries(3), client -> {
            hits.set(0);
            // A detector rejection is not retried despite withMaxRetries(3): one hit.
            assertEquals(201, failure(FailureDetector.InvalidResponseException.class, () -> body(client, "/201")).getStatus());
            assertEquals(1, hits.get());
            assertEquals("b200", body(client, "/200"));

            FailureDetector standard = new StandardFailureDetector();
            // Used as the per-call detector, the standard detector accepts 399 and rejects 400
            // with a single request.
            assertEquals(399, send(client, server.url("/399"), standard).getStatusCode());
            hits.set(0);
            assertEquals(400, failure(RequestStatusException.class, () -> send(client, server.url("/400"), standard)).getStatusCode());
            assertEquals(1, hits.get());
        });

        // accepts a transport error (async only asks), then rejects the missing response: the call still fails
        FailureDetector noResponse = new FailureDetector() {
            @Override
            public void checkFailure(HttpResponse response) throws InvalidResponseException {
                // Rejects a missing response, which the next check produces through a failed
                // connection.
                if (response == null) throw new InvalidResponseException("no response", null, -1);
            }

            @Override
            public void checkFailure(Throwable thrownException) {
            }
        };
        // The detector accepts the transport error, yet the call still ends with an IOException.
        both(b -> b.withFailureDetector(noResponse), client ->
                failure(IOException.class, () -> send(client, server.url("/").replace("127.0.0.1", "127.0.0.2"), noResponse)));
    }
}
