/*
 * Mirrors AsyncBasicClientBuilder for the state after encryption has been chosen. Its overrides
 * narrow the general and async-specific setters to return AsyncEncryptedClientBuilder, so chains
 * that began with withSSL or withFFL keep this type. Unlike the basic view, it declares no FFL or
 * SSL setter itself.
 */
package com.avast.client;

import com.avast.client.api.AsyncHttpClient;
import com.avast.client.api.FailureDetector;
import com.avast.client.api.MonitorableDnsResolver;
import com.avast.client.api.ScalaAsyncHttpClient;
import com.avast.client.api.interceptors.AsyncRequestInterceptor;
import com.avast.client.failover.FailoverDnsResolver;
import com.avast.client.jmx.ClientMetrics;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.joda.time.Duration;

/**
 * Not thread-safe, since AsyncClientBuilder implements this view and the basic one together with
 * mutable fields.
 */
@NotThreadSafe
public interface AsyncEncryptedClientBuilder
        extends
        EncryptedClientBuilder<AsyncRequestInterceptor, AsyncHttpClient, ScalaAsyncHttpClient, HttpAsyncClientBuilder>,
        AsyncSpecificBuilder {

    @Override
    AsyncEncryptedClientBuilder withInterceptors(AsyncRequestInterceptor... interceptors);

    @Override
    AsyncEncryptedClientBuilder withDnsResolver(MonitorableDnsResolver dnsResolver);

    @Override
    AsyncEncryptedClientBuilder withDnsResolver(FailoverDnsResolver.Builder dnsResolverBuilder);

    @Override
    AsyncEncryptedClientBuilder withFailover(FailoverDnsResolver.Builder dnsResolverBuilder);

    @Override
    AsyncEncryptedClientBuilder withFailover();

    @Override
    AsyncEncryptedClientBuilder withFailureDetector(FailureDetector failureDetector);

    @Override
    AsyncEncryptedClientBuilder withConnectTimeout(Duration connectTimeout);

    @Override
    AsyncEncryptedClientBuilder withConnectRequestTimeout(Duration connectRequestTimeout);

    @Override
    AsyncEncryptedClientBuilder withSocketTimeout(Duration socketTimeout);

    @Override
    AsyncEncryptedClientBuilder withMaxRetries(int maxRetries);

    @Override
    AsyncEncryptedClientBuilder withMaxConnectionsPerRoute(int maxConnectionsPerRoute);

    @Override
    AsyncEncryptedClientBuilder withMaxConnectionsTotal(int maxConnectionsTotal);

    @Override
    AsyncEncryptedClientBuilder withName(String name);

    @Override
    AsyncEncryptedClientBuilder withNoKeepAlive();

    @Override
    AsyncEncryptedClientBuilder withStatusCodeChecking();

    @Override
    AsyncEncryptedClientBuilder withAllowedStatusCodes(Integer... statusCodes);

    @Override
    AsyncEncryptedClientBuilder withClientMetrics(ClientMetrics clientMetrics);

    /**
     * Redeclared from AsyncSpecificBuilder as well, so the async-only setters stay on the
     * encrypted type.
     */
    @Override
    AsyncEncryptedClientBuilder withIOThreadCount(int ioThreadCount);

    @Override
    AsyncEncryptedClientBuilder withExecutor(Executor executor);
}
