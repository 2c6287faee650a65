package com.avast.client;

import com.avast.client.api.FailureDetector;
import com.avast.client.api.HttpClient;
import com.avast.client.api.MonitorableDnsResolver;
import com.avast.client.api.interceptors.RequestInterceptor;
import com.avast.client.failover.FailoverDnsResolver;
import com.avast.client.jmx.ClientMetrics;

import javax.annotation.concurrent.NotThreadSafe;

import org.joda.time.Duration;

/**
 * Interface for client configuration with encryption.
 */
@NotThreadSafe
public interface EncryptedClientBuilder<INTERCEPTORSTYPE extends RequestInterceptor, JAVACLIENTTYPE extends HttpClient, SCALACLIENTTYPE extends HttpClient, CLIENTBUILDERTYPE>
        extends GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> {

    /**
     * Add custom interceptors for adding your own headers etc.
     */
    @SuppressWarnings("UnusedDeclaration")
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withInterceptors(INTERCEPTORSTYPE... interceptors);

    /**
     * Configure your own DNS resolver.
     */
    @SuppressWarnings("UnusedDeclaration")
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withDnsResolver(MonitorableDnsResolver dnsResolver);

    /**
     * Use FailoverDnsResolver with modified options by provided Builder.
     */
    @SuppressWarnings("UnusedDeclaration")
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withDnsResolver(FailoverDnsResolver.Builder dnsResolverBuilder);

    /**
     * Use FailoverDnsResolver with modified options by provided Builder.
     */
    @SuppressWarnings("UnusedDeclaration")
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFailover(FailoverDnsResolver.Builder dnsResolverBuilder);

    /**
     * Use FailoverDnsResolver with default settings
     */
    @SuppressWarnings("UnusedDeclaration")
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFailover();

    /**
     * Use your own failure detector instead of the default one, which accepts everything.
     */
    @SuppressWarnings("UnusedDeclaration")
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFailureDetector(FailureDetector failureDetector);

    /**
     * Timeout for obtaining a connection from the connection pool.
     * Not set by default.
     */
    @SuppressWarnings("UnusedDeclaration")
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withConnectRequestTimeout(Duration connectRequestTimeout);

    /**
     * Connection establishing timeout.
     * Internal default value is 10 seconds
     */
    @SuppressWarnings("UnusedDeclaration")
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withConnectTimeout(Duration connectTimeout);

    /**
     * Socket timeout (time we are waiting for data).
     * Internal default value is 10 seconds
     */
    @SuppressWarnings("UnusedDeclaration")
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withSocketTimeout(Duration socketTimeout);

    /**
     * Maximum number of retries of single request.
     */
    @SuppressWarnings("UnusedDeclaration")
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withMaxRetries(int maxRetries);

    /**
     * Maximum connections kept open for given route.
     */
    @SuppressWarnings("UnusedDeclaration")
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withMaxConnectionsPerRoute(int maxConnectionsPerRoute);

    /**
     * Maximum connections kept open across all routes.
     */
    @SuppressWarnings("UnusedDeclaration")
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withMaxConnectionsTotal(int maxConnectionsTotal);

    /**
     * Name of the client, passed to the built client.
     */
    @SuppressWarnings("UnusedDeclaration")
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withName(String name);

    /**
     * Disables keep-alive, so connections are not reused.
     */
    @SuppressWarnings("UnusedDeclaration")
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withNoKeepAlive();

    /**
     * This enables default status code checking, which means allowing only 2xx codes (by default), plus any custom allowed status codes, if added by means of {@link #withAllowedStatusCodes(Integer...)}.
     */
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withStatusCodeChecking();

    /**
     * Custom allowed status codes are added here, where these will be added to the default ones (200-299). This method will enable status code checking automatically while adding this override.
     */
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withAllowedStatusCodes(Integer... statusCodes);

    /**
     * Replaces the metrics object handed to the built client. In ClientBuilder the default is the
     * single shared DefaultClientMetricsWithJmx.INSTANCE, so every client built without this call
     * reports into that same instance. Like the other methods here, it returns the builder for
     * chaining, and the last call before building wins.
     */
    @SuppressWarnings("UnusedDeclaration")
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withClientMetrics(final ClientMetrics clientMetrics);
}
