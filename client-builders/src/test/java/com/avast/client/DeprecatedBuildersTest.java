package com.avast.client;

import com.avast.client.api.AsyncHttpClient;
import com.avast.client.api.SyncHttpClient;
import com.avast.client.api.defaultimpl.DnsHostsPool;
import com.avast.client.async.ApacheAsyncHttpClient;
import com.avast.client.failover.FailoverDnsResolver;
import com.avast.client.sync.ApacheSyncHttpClient;

import org.junit.jupiter.api.Test;

import static com.avast.client.api.defaultimpl.DefaultHttpRequest.get;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Silences the deprecation warnings that every builder call below would raise.
 */
@SuppressWarnings("deprecation")
class DeprecatedBuildersTest {

    @Test
    void deprecatedBuildersBuildWorkingClients() throws Exception {
        try (TestServer server = TestServer.echo();
             SyncHttpClient pooled = new ApacheSyncHttpClient.Builder().setHostsPool(new DnsHostsPool("127.0.0.1")).build();
             SyncHttpClient resolved = new ApacheSyncHttpClient.BuilderWithDnsResolver(FailoverDnsResolver.Builder.create().build()).build();
             AsyncHttpClient asyncPooled = new ApacheAsyncHttpClient.Builder().setHostsPool(new DnsHostsPool("127.0.0.1")).build();
             AsyncHttpClient asyncResolved = new ApacheAsyncHttpClient.BuilderWithDnsResolver(FailoverDnsResolver.Builder.create().build()).build()) {
            String url = server.url("/");
            assertEquals("GET:", new String(pooled.execute(get(url)).getPayload()));
            assertEquals("GET:", new String(resolved.execute(get(url)).getPayload()));
            // The async clients return futures, so get waits at most 5 s. "GET:" is the echo reply
            // to a bodiless GET, the same as for the sync clients.
            assertEquals("GET:", new String(asyncPooled.execute(get(url)).get(5, SECONDS).getPayload()));
            assertEquals("GET:", new String(asyncResolved.execute(get(url)).get(5, SECONDS).getPayload()));
        }
    }
}
