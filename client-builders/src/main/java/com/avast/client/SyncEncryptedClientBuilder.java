/*
 * Declares the synchronous variant of EncryptedClientBuilder, fixing its type arguments to
 * SyncRequestInterceptor, SyncHttpClient, ScalaSyncHttpClient and Apache's HttpClientBuilder. Each
 * option listed here narrows its return type to SyncEncryptedClientBuilder, so once an FFL or SSL
 * step has returned this type, further chained options keep it. SyncClientBuilder implements it
 * with the same methods it uses for SyncBasicClientBuilder.
 */
package com.avast.client;

import com.avast.client.api.FailureDetector;
import com.avast.client.api.MonitorableDnsResolver;
import com.avast.client.api.ScalaSyncHttpClient;
import com.avast.client.api.SyncHttpClient;
import com.avast.client.api.interceptors.SyncRequestInterceptor;
import com.avast.client.failover.FailoverDnsResolver;
import com.avast.client.jmx.ClientMetrics;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.http.impl.client.HttpClientBuilder;
import org.joda.time.Duration;

@NotThreadSafe
public interface SyncEncryptedClientBuilder extends EncryptedClientBuilder<SyncRequestInterceptor, SyncHttpClient, ScalaSyncHttpClient, HttpClientBuilder> {

    /**
     * Redeclared to narrow the return type. The varargs parameter receives an empty array when no
     * interceptor is passed.
     */
    SyncEncryptedClientBuilder withInterceptors(SyncRequestInterceptor... interceptors);

    SyncEncryptedClientBuilder withDnsResolver(MonitorableDnsResolver dnsResolver);

    SyncEncryptedClientBuilder withDnsResolver(FailoverDnsResolver.Builder dnsResolverBuilder);

    SyncEncryptedClientBuilder withFailover(FailoverDnsResolver.Builder dnsResolverBuilder);

    SyncEncryptedClientBuilder withFailover();

    SyncEncryptedClientBuilder withFailureDetector(FailureDetector failureDetector);

    SyncEncryptedClientBuilder withConnectRequestTimeout(Duration connectRequestTimeout);

    SyncEncryptedClientBuilder withConnectTimeout(Duration connectTimeout);

    SyncEncryptedClientBuilder withSocketTimeout(Duration socketTimeout);

    SyncEncryptedClientBuilder withMaxRetries(int maxRetries);

    SyncEncryptedClientBuilder withMaxConnectionsPerRoute(int maxConnectionsPerRoute);

    SyncEncryptedClientBuilder withMaxConnectionsTotal(int maxConnectionsTotal);

    SyncEncryptedClientBuilder withName(String name);

    SyncEncryptedClientBuilder withNoKeepAlive();

    SyncEncryptedClientBuilder withStatusCodeChecking();

    SyncEncryptedClientBuilder withAllowedStatusCodes(Integer... statusCodes);

    SyncEncryptedClientBuilder withClientMetrics(ClientMetrics clientMetrics);

}
