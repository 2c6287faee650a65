/*
 * Checks what a client exposes over JMX on the platform MBean server. A named sync client is held
 * mid-request by latches, so in-flight gauges can be read. Its processed-request meter, the
 * per-host timer and the resolver's downThreshold are read or set through MBeans, and the host
 * score's operation count is read and then reset with an MBean operation. A separate test gives an
 * async client its own DefaultClientMetrics and reads the meter from that registry.
 */
package com.avast.client;

import com.avast.client.api.AsyncHttpClient;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.SyncHttpClient;
import com.avast.client.failover.FailoverDnsResolver;
import com.avast.client.jmx.DefaultClientMetrics;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Uninterruptibles;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import static com.avast.client.api.defaultimpl.DefaultHttpRequest.get;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class MetricsJmxTest {

    static final MBeanServer JMX = ManagementFactory.getPlatformMBeanServer();

    /**
     * Requires exactly one match, so a pattern with a wildcard for the generated part of a client
     * name resolves to a single bean.
     */
    static ObjectName one(String pattern) throws Exception {
        Set<ObjectName> names = JMX.queryNames(new ObjectName(pattern), null);
        assertEquals(1, names.size(), pattern + " matches " + names);
        return names.iterator().next();
    }

    @Test
    void clientMetersHostTimersAndBeansAreOnJmx() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
        // The handler signals arrival and then holds the request for up to 5 seconds, until
        // release; while it waits, the request counts as in flight.
        try (TestServer server = new TestServer(exchange -> {
            arrived.countDown();
            Uninterruptibles.awaitUninterruptibly(release, 5, SECONDS);
            TestServer.reply(exchange, 200, "ok");
        }); SyncHttpClient client = ClientBuilder.createSync().withName("jmx").build()) {
            ObjectName bean = one("com.avast.client.sync:type=ApacheSyncHttpClient-*-[jmx],name=client");
            // Run on another thread because the sync execute blocks until the held reply arrives.
            FutureTask<HttpResponse> response = new FutureTask<>(() -> client.execute(get(server.url("/"))));
            new Thread(response).start();
            assertTrue(arrived.await(5, SECONDS));
            assertEquals(1, JMX.getAttribute(bean, "processingRequests"));
            assertEquals(1, JMX.getAttribute(bean, "connectionsLeasedCount"));
            release.countDown();
            response.get(5, SECONDS);

            ObjectName timer = new ObjectName("com.avast.client.failover:type=HostTimer,scope=127.0.0.1,name=127.0.0.1");
            long timed = (Long) JMX.getAttribute(timer, "Count");
            client.execute(get(server.url("/")));
            // Two requests in all: the held one and the one just sent.
            assertEquals(2L, JMX.getAttribute(one("com.avast.client.sync:type=ApacheSyncHttpClient,scope=ApacheSyncHttpClient-*-[jmx],name=processedRequests"), "Count"));
            assertEquals(timed + 1, JMX.getAttribute(timer, "Count"));

            // Setting the attribute over JMX changes the live resolver, as the getter on the
            // client's resolver shows.
            JMX.setAttribute(new ObjectName("com.avast.client.failover:type=FailoverDnsResolver"), new Attribute("downThreshold", 0.5));
            assertEquals(0.5, ((FailoverDnsResolver) client.getDnsResolver()).getDownThreshold());
            ObjectName score = new ObjectName("com.avast.client.failover:type=HostScore,scope=127.0.0.1,name=127.0.0.1");
            // Both requests so far counted as operations on the loopback host's score; reset drops
            // the count to zero.
            assertEquals(2L, JMX.getAttribute(score, "operationsFromLastDownState"));
            JMX.invoke(score, "reset", null, null);
            assertEquals(0L, JMX.getAttribute(score, "operationsFromLastDownState"));

            client.close();
            assertEquals(true, JMX.getAttribute(bean, "closed"));
        }
    }

    @Test
    void ownClientMetricsCountInTheirRegistry() throws Exception {
        MetricRegistry registry = new MetricRegistry();
        try (TestServer server = TestServer.echo();
             AsyncHttpClient client = ClientBuilder.createAsync().withClientMetrics(new DefaultClientMetrics(registry)).build()) {
            client.execute(get(server.url("/"))).get(5, SECONDS);
            client.execute(get(server.url("/"))).get(5, SECONDS);
            // Selects the meter by the suffix of its name in the given registry and expects both
            // requests counted there.
            assertEquals(2, registry.getMeters((name, metric) -> name.endsWith("name=processedRequests")).values().iterator().next().getCount());
        }
    }
}
