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
 * Common options of client builders.
 */
@NotThreadSafe
public interface GeneralClientBuilder<
        INTERCEPTORSTYPE extends RequestInterceptor,
        JAVACLIENTTYPE extends HttpClient,
        SCALACLIENTTYPE extends HttpClient,
        CLIENTBUILDERTYPE> {


    /**
     * Register request interceptors.
     *
     * @see com.avast.client.api.interceptors
     */
    GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withInterceptors(INTERCEPTORSTYPE... interceptors);

    /**
     * Register custom DNS resolver.
     */
    GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withDnsResolver(MonitorableDnsResolver dnsResolver);

    /**
     * Register incomplete custom DNS resolver to be used by Failover mechanism.
     */
    GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withDnsResolver(FailoverDnsResolver.Builder dnsResolverBuilder);

    /**
     * Enable Failover mechanism with a custom DNS resolver.
     */
    GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFailover(FailoverDnsResolver.Builder dnsResolverBuilder);

    /**
     * Enable default Failover mechanism.
     */
    GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFailover();

    /**
     * Register user implemented failure detector algorithm.
     */
    GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFailureDetector(FailureDetector failureDetector);

    /**
     * Set custom timeout for connection acquisition from pool.
     *
     * @param connectRequestTimeout Timeout set via Joda Duration
     */
    GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withConnectRequestTimeout(Duration connectRequestTimeout);

    /**
     * Set custom timeout for connect to server.
     *
     * @param connectTimeout Timeout set via Joda Duration
     */
    GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withConnectTimeout(Duration connectTimeout);

    /**
     * Set custom timeout for socket read and write.
     *
     * @param socketTimeout Timeout set via Joda Duration
     */
    GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withSocketTimeout(Duration socketTimeout);

    /**
     * Set maximum number of retries.
     *
     * @param maxRetries Maximum number of retries
     */
    GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withMaxRetries(int maxRetries);

    /**
     * Set maximum connections per route to a backend.
     *
     * @param maxConnectionsPerRoute Number of connections
     */
    GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withMaxConnectionsPerRoute(int maxConnectionsPerRoute);

    /**
     * Set maximum connections overall to a backend.
     *
     * @param maxConnectionsTotal Number of overall connections
     */
    GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withMaxConnectionsTotal(int maxConnectionsTotal);

    /**
     * Set client name.
     *
     * @param name Name of client
     */
    GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withName(String name);

    /**
     * Set that connection can be closed after its first use and not reused.
     */
    GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withNoKeepAlive();

    /**
     * Enable HTTP status code checking.
     */
    GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withStatusCodeChecking();

    /**
     * Set status codes that are allowed by status code checking.
     *
     * @param statusCodes Status codes
     */
    GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withAllowedStatusCodes(Integer... statusCodes);

    /**
     * Enable monitoring of client
     */
    GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withClientMetrics(ClientMetrics clientMetrics);

    /**
     * Build client for Java based on chosen options and given client builder.
     */
    JAVACLIENTTYPE buildWithClientBuilder(CLIENTBUILDERTYPE clientBuilder);

    /**
     * Build client for Java based on chosen options and default client builder.
     */
    JAVACLIENTTYPE build();

    /**
     * Build client for Scala based on chosen options and given client builder.
     */
    SCALACLIENTTYPE buildForScalaWithClientBuilder(CLIENTBUILDERTYPE clientBuilder);

    /**
     * Build client for Scala based on chosen options and default client builder.
     */
    SCALACLIENTTYPE buildForScala();

}
