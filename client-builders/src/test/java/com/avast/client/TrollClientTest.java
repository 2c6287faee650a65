/*
 * Checks JmxTrollAsyncHttpClient, which wraps a real async client and can make requests fail as a
 * down host, time out, or be held back. Each switch is flipped either through its JMX operation or
 * its setter, then a request is sent both to the returned future and to an AsyncHandler. The
 * server counts hits, so the count shows whether a failed request ever reached it.
 */
package com.avast.client;

import com.avast.client.api.AsyncHandler;
import com.avast.client.api.AsyncHttpClient;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.defaultimpl.StandardFailureDetector;
import com.avast.client.async.JmxTrollAsyncHttpClient;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import static com.avast.client.MetricsJmxTest.JMX;
import static com.avast.client.api.defaultimpl.DefaultHttpRequest.get;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class TrollClientTest {

    /**
     * Bridges handler callbacks into a future so the test can check what the handler heard, not
     * only what the returned future holds.
     */
    static AsyncHandler handler(CompletableFuture<HttpResponse> outcome) {
        return new AsyncHandler() {
            @Override
            protected void onFail(Throwable e) {
                outcome.completeExceptionally(e);
            }

            @Override
            protected void onComplete(HttpResponse response) {
                outcome.complete(response);
            }
        };
    }

    /**
     * Waits at most five seconds so a stuck request fails the test instead of hanging it, and
     * unwraps the ExecutionException to the real failure.
     */
    static Throwable cause(Future<?> future) {
        return assertThrows(ExecutionException.class, () -> future.get(5, SECONDS)).getCause();
    }

    @Test
    void switchesPassFailOrDelayRequestsAndAreJmxOperations() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        try (TestServer server = new TestServer(exchange -> TestServer.reply(exchange,
                exchange.getRequestURI().getPath().equals("/503") ? 503 : 200, "hit " + hits.incrementAndGet()));
             AsyncHttpClient wrapped = ClientBuilder.createAsync().build();
             JmxTrollAsyncHttpClient troll = new JmxTrollAsyncHttpClient(wrapped, "troll")) {
            String url = server.url("/");
            // With no switch set the request passes straight through; "hit 1" is the server's
            // first count.
            assertEquals("hit 1", new String(troll.execute(get(url)).get(5, SECONDS).getPayload()));

            ObjectName bean = MetricsJmxTest.one("com.avast.client.async:type=JmxTrollAsyncHttpClient-*-[troll],name=client");
            // The JMX signature names the primitive type "boolean", unlike the timeout operation
            // below, whose parameter is the boxed Long.
            JMX.invoke(bean, "setHostDown", new Object[]{true}, new String[]{"boolean"});
            var handled = new CompletableFuture<HttpResponse>();
            assertInstanceOf(ConnectException.class, cause(troll.execute(get(url), handler(handled))));
            // The handler receives the ConnectException wrapped once more, so it is the cause of
            // the cause.
            assertInstanceOf(ConnectException.class, cause(handled).getCause());
            // Still 1: a request failed as host-down never reaches the server.
            assertEquals(1, hits.get());
            troll.setHostDown(false);

            JMX.invoke(bean, "setRequestTimeoutHolder", new Object[]{100L}, new String[]{Long.class.getName()});
            handled = new CompletableFuture<>();
            assertInstanceOf(SocketTimeoutException.class, cause(troll.execute(get(url), handler(handled))));
            assertInstanceOf(SocketTimeoutException.class, cause(handled).getCause());
            // A value of 0 switches the timeout off again before the next case.
            troll.setRequestTimeoutHolder(0L);

            troll.setRequestHolder(300L);
            handled = new CompletableFuture<>();
            long start = System.nanoTime();
            troll.execute(get(url), handler(handled));
            // "hit 2" shows the held request was still sent and answered, only later.
            assertEquals("hit 2", new String(handled.get(5, SECONDS).getPayload()));
            // At least 300 ms elapsed, measured in nanoseconds.
            assertTrue(System.nanoTime() - start >= 300_000_000L);
            // The caller's detector still judges the held reply.
            assertNotNull(cause(troll.execute(get(server.url("/503")), null, new StandardFailureDetector())));
        }
    }
}
