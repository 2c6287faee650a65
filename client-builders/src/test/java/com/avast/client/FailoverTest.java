/*
 * Tests FailoverDnsResolver in both clients. Requests to the name "svc" spread over loopback
 * addresses, one of them dead, until its HostScore marks it down. Traffic then avoids that address
 * until the 1 s retry delay passes and it is tried again. Pools come as MemoryHostsPool,
 * VirtualHostsPool mapping "svc" onto named real hosts, or DnsHostsPool. The ORDERED, RANDOM and
 * ROUND_ROBIN strategies are checked, together with case-insensitive host names and the fallback
 * to the first address when none is usable.
 */
package com.avast.client;

import com.avast.client.api.AsyncHttpClient;
import com.avast.client.api.HostsPool;
import com.avast.client.api.HttpClient;
import com.avast.client.api.SyncHttpClient;
import com.avast.client.api.defaultimpl.DefaultHttpRequest;
import com.avast.client.api.defaultimpl.DnsHostsPool;
import com.avast.client.api.defaultimpl.MemoryHostsPool;
import com.avast.client.api.defaultimpl.VirtualHostsPool;
import com.avast.client.api.exceptions.ClientException;
import com.avast.client.api.exceptions.ClientIOException;
import com.avast.client.api.exceptions.RequestConnectException;
import com.avast.client.failover.FailoverDnsResolver;
import com.avast.client.failover.HostScore;
import com.avast.client.failover.HostSelectionStrategy;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.joda.time.Duration;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FailoverTest {

    /** 127.0.0.1 carries the test server; 127.0.0.2 and 127.0.0.3 refuse connections on its port. */
    static InetAddress ip(String name, int last) throws Exception {
        // getByAddress attaches the given name without a lookup, so names like "dead" need no DNS
        // entry.
        return InetAddress.getByAddress(name, new byte[]{127, 0, 0, (byte) last});
    }

    static FailoverDnsResolver.Builder failover(HostsPool pool) {
        // failsOver waits out this 1 s retry delay before expecting the dead address to be tried
        // again.
        return FailoverDnsResolver.Builder.create().setHostsPool(pool).setHostRetry(Duration.millis(1000));
    }

    @Test
    void syncClientMovesOffADeadAddressOfAMemoryPoolHost() throws Exception {
        try (TestServer server = TestServer.echo(); SyncHttpClient client = ClientBuilder.createSync()
                .withFailover(failover(new MemoryHostsPool("svc", ip("svc", 1), ip("svc", 2)))).build()) {
            // The upper-case host name must be scored under the lower-case name resolve reads.
            failsOver(client, ip("svc", 2), server.url("/").replace("127.0.0.1", "SVC"), sends(client));
            // "other" is not in the pool. The connect failure arrives as ClientIOException
            // wrapping RequestConnectException.
            ClientIOException e = assertThrows(ClientIOException.class,
                    () -> client.execute(DefaultHttpRequest.get(server.url("/").replace("127.0.0.1", "other"))));
            assertInstanceOf(RequestConnectException.class, e.getCause());
        }
    }

    static Predicate<String> sends(SyncHttpClient client) {
        // Turns a failed request into false instead of an exception, so the loops in failsOver
        // keep sending while the dead address collects failures.
        return url -> {
            try {
                return client.execute(DefaultHttpRequest.get(url)) != null;
            } catch (ClientException e) {
                return false;
            }
        };
    }

    @Test
    void orderedAndRandomMoveOffADeadFirstAddress() throws Exception {
        // Real hosts sort by name, so the dead "a" (127.0.0.2) comes first. RANDOM draws with
        // replacement and falls back to it when every draw hits it: five live names keep that rare.
        VirtualHostsPool pool = new VirtualHostsPool().add("svc", ip("a", 2), ip("b", 1), ip("c", 1), ip("d", 1), ip("e", 1), ip("f", 1));
        for (HostSelectionStrategy strategy : List.of(HostSelectionStrategy.ORDERED, HostSelectionStrategy.RANDOM)) {
            try (TestServer server = TestServer.echo(); SyncHttpClient client = ClientBuilder.createSync()
                    .withFailover(failover(pool).setHostSelectionStrategy(strategy)).build()) {
                failsOver(client, ip("a", 2), server.url("/").replace("127.0.0.1", "svc"), sends(client));
            }
        }
    }

    @Test
    void asyncClientMovesOffADeadRealHostOfAVirtualHost() throws Exception {
        // The URI host becomes the real host name; outcomes must still count for "svc". The real
        // names are in no DNS: the client must connect to the chosen address itself.
        VirtualHostsPool pool = new VirtualHostsPool().add("svc", ip("live", 1), ip("dead", 2));
        try (TestServer server = TestServer.echo();
             AsyncHttpClient client = ClientBuilder.createAsync().withFailover(failover(pool)).build()) {
            failsOver(client, ip("dead", 2), server.url("/").replace("127.0.0.1", "svc"), url -> {
                try {
                    return client.execute(DefaultHttpRequest.get(url)).get(5, TimeUnit.SECONDS) != null;
                } catch (Exception e) {
                    return false;
                }
            });
            ExecutionException e = assertThrows(ExecutionException.class, () -> client
                    .execute(DefaultHttpRequest.get(server.url("/").replace("127.0.0.1", "other"))).get(5, TimeUnit.SECONDS));
            assertInstanceOf(RequestConnectException.class, e.getCause());
        }
    }

    /**
     * Sends to "svc" until its dead address is marked down (rate counted from 10 requests), then
     * every request reaches a live one, and after the 1 s retry delay the dead one is tried again.
     */
    static void failsOver(HttpClient<?> client, InetAddress dead, String url, Predicate<String> send) throws Exception {
        // The cast holds only for clients built withFailover.
        FailoverDnsResolver resolver = (FailoverDnsResolver) client.getDnsResolver();
        HostScore score = resolver.getHostScore("svc", dead);
        // Any send may land on the dead address. The loop stops once the address is down, or after
        // 10 s so that the assertion below reports the failure.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); !score.isDown() && System.nanoTime() < end; ) {
            send.test(url);
        }
        assertTrue(score.isDown(), "dead address marked down");
        // Only the one address is down; the host as a whole stays UP because live addresses
        // remain.
        assertEquals(Map.of("svc", "UP"), resolver.getHostStates());
        long tried = score.getRequestsTotal();
        for (int i = 0; i < 20; i++) {
            assertTrue(send.test(url), "request " + i + " reaches the live address");
        }
        // An unchanged total proves that none of the 20 requests went to the address while it was
        // down.
        assertEquals(tried, score.getRequestsTotal());
        // Polls for up to 5 s until the retry delay lifts the down state.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5); score.isDown() && System.nanoTime() < end; ) {
            Thread.sleep(20);
        }
        // Sends up to 30 requests and stops as soon as one reaches the revived address, because
        // the strategy may pick live addresses first.
        for (int i = 0; i < 30 && score.getRequestsTotal() == tried; i++) {
            send.test(url);
        }
        assertTrue(score.getRequestsTotal() > tried, "dead address tried again after the retry delay");
    }

    @Test
    void virtualHostMappingIsRemovedByItsNameInAnyCase() throws Exception {
        VirtualHostsPool pool = new VirtualHostsPool().add("svc", "LocalHost").add("web", ip("Live", 1));
        // Removing by the virtual name plus a real name in another case succeeds for a host-name
        // mapping and an address mapping alike, and the pool ends empty.
        assertEquals(Set.of(), pool.remove("svc", "LOCALHOST"));
        assertEquals(Set.of(), pool.remove("web", "live"));
        assertEquals(0, pool.size());
    }

    @Test
    void strategiesPickUsableAddressesAndFallBackToTheFirst() throws Exception {
        InetAddress a1 = ip("svc", 1), a2 = ip("svc", 2), a3 = ip("svc", 3);
        // Threshold 0: an address whose last request failed is marked down at the next resolve.
        FailoverDnsResolver.Builder builder = failover(new MemoryHostsPool("svc", a1, a2, a3)).setDownThreshold(0);

        FailoverDnsResolver roundRobin = builder.setHostSelectionStrategy(HostSelectionStrategy.ROUND_ROBIN).build();
        // Round robin cycles a1, a2, a3 and wraps back to a1 on the fourth resolve.
        assertEquals(List.of(a1, a2, a3, a1), List.of(roundRobin.resolve("svc"), roundRobin.resolve("svc"),
                roundRobin.resolve("svc"), roundRobin.resolve("svc")));

        FailoverDnsResolver ordered = builder.setHostSelectionStrategy(HostSelectionStrategy.ORDERED).build();
        assertEquals(a1, ordered.resolve("svc"));
        // A failure marked under "SVC" counts for "svc".
        ordered.markSuccess("svc", a2).markSuccess("svc", a3).markFailure("SVC", a1);
        // a1's failure puts it down under threshold 0, so ORDERED takes the next usable address,
        // a2, whatever the case of the name.
        assertEquals(List.of(a2, a2), List.of(ordered.resolve("svc"), ordered.resolve("Svc")));
        ordered.markFailure("svc", a2).markFailure("svc", a3);
        // After all three fail, no address is usable. resolve falls back to the first one, a1, and
        // the host reports DOWN.
        assertEquals(a1, ordered.resolve("svc"));
        assertEquals(Map.of("svc", "DOWN"), ordered.getHostStates());

        FailoverDnsResolver random = builder.setHostSelectionStrategy(HostSelectionStrategy.RANDOM).build();
        // The failure excludes a2, so all 30 random draws must come from a1 and a3.
        random.markSuccess("svc", a1).markSuccess("svc", a3).markFailure("svc", a2);
        Set<InetAddress> picked = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            picked.add(random.resolve("svc"));
        }
        assertTrue(Set.of(a1, a3).containsAll(picked), "only usable pool addresses: " + picked);

        // DnsHostsPool resolves through the system resolver, and the mixed-case "LocalHost" still
        // yields a loopback address.
        assertTrue(failover(new DnsHostsPool("localhost")).build().resolve("LocalHost").isLoopbackAddress());
    }
}
