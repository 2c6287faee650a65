/*
 * Builds ApacheAsyncHttpClient instances for both async builder views. Each setter delegates to
 * the ClientBuilder superclass or stores a field here, then returns the result cast to this
 * concrete type. buildWithClientBuilder reads that state at call time. It picks an I/O session
 * registry from the SSL settings, copies the interceptors and appends the encryption interceptor,
 * derives a reactor timeout-check interval, and passes everything to the client constructor. build
 * and the two Scala variants all end in buildWithClientBuilder, so setters must run before a build
 * to affect it.
 */
package com.avast.client;

import com.avast.client.api.AsyncHttpClient;
import com.avast.client.api.FailureDetector;
import com.avast.client.api.MonitorableDnsResolver;
import com.avast.client.api.RetryHandler;
import com.avast.client.api.ScalaAsyncHttpClient;
import com.avast.client.api.ScalaAsyncHttpClient$;
import com.avast.client.api.ffl.v1.KeyStorage;
import com.avast.client.api.ffl.v2.AuthStorage;
import com.avast.client.api.interceptors.AsyncRequestInterceptor;
import com.avast.client.async.ApacheAsyncHttpClient;
import com.avast.client.encryption.SSLBuilder;
import com.avast.client.encryption.ffl.FFLEncryptorBuilder;
import com.avast.client.encryption.ffl.v1.FFLv1Interceptor;
import com.avast.client.encryption.ffl.v2.FFLv2Interceptor;
import com.avast.client.failover.FailoverDnsResolver;
import com.avast.client.jmx.ClientMetrics;
import com.avast.ffl.auth.proto.AuthProto;
import com.avast.ffl.v1.proto.FFLV1Proto;
import com.avast.utils.FutureUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import javax.annotation.concurrent.NotThreadSafe;
import javax.net.ssl.SSLContext;

import org.apache.http.config.Registry;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.reactor.IOReactorException;
import org.joda.time.Duration;

/**
 * Implementing both interfaces lets one class meet the return types of the plain and the encrypted
 * view.
 */
@NotThreadSafe
public class AsyncClientBuilder
        extends ClientBuilder<AsyncRequestInterceptor, AsyncHttpClient, ScalaAsyncHttpClient, HttpAsyncClientBuilder>
        implements AsyncBasicClientBuilder, AsyncEncryptedClientBuilder {

    /**
     * Defaults to twice the available processor count, e.g. 4 processors give 8 I/O threads.
     * withIOThreadCount stores its argument with no range check.
     */
    protected int ioThreadCount = Runtime.getRuntime().availableProcessors() * 2;

    /**
     * Whatever executor is set when a build runs is passed to the new client; withExecutor
     * replaces it rather than combining.
     */
    protected Executor executor = FutureUtils.futuresExecutor();

    /**
     * Package-private, so code outside com.avast.client obtains builders through create().
     */
    AsyncClientBuilder() {
        super(true);
    }

    public static AsyncClientBuilder create() {
        return new AsyncClientBuilder();
    }

    /**
     * Delegates to ApacheAsyncHttpClient.defaultRegistry; buildWithClientBuilder calls it with
     * either the configured context or null.
     */
    private static Registry<SchemeIOSessionStrategy> defaultRegistry(SSLContext sslContext,
                                                                     X509HostnameVerifier hostnameVerifier) {
        return ApacheAsyncHttpClient.defaultRegistry(sslContext, hostnameVerifier);
    }

    @Override
    public AsyncClientBuilder withIOThreadCount(int ioThreadCount) {
        this.ioThreadCount = ioThreadCount;
        return this;
    }

    @Override
    public AsyncClientBuilder withExecutor(Executor executor) {
        this.executor = executor;
        return this;
    }

    /**
     * Each override like this delegates to ClientBuilder and casts the result back, which keeps
     * chained calls typed as this class. The cast succeeds only if the superclass returns an
     * AsyncClientBuilder, and throws ClassCastException otherwise.
     */
    @Override
    public AsyncClientBuilder withInterceptors(AsyncRequestInterceptor... interceptors) {
        return (AsyncClientBuilder) super.withInterceptors(interceptors);
    }

    @Override
    public AsyncClientBuilder withFFLv1(FFLv1Interceptor fflEncryptor) {
        return (AsyncClientBuilder) super.withFFLv1(fflEncryptor);
    }

    @Override
    public AsyncClientBuilder withFFL(FFLEncryptorBuilder builder) {
        return (AsyncClientBuilder) super.withFFL(builder);
    }

    @Override
    public AsyncClientBuilder withFFLv1(FFLV1Proto.Identity identity, KeyStorage keyStorage) {
        return (AsyncClientBuilder) super.withFFLv1(identity, keyStorage);
    }

    @Override
    public AsyncClientBuilder withFFLv2(FFLv2Interceptor fflEncryptor) {
        return (AsyncClientBuilder) super.withFFLv2(fflEncryptor);
    }

    @Override
    public AsyncClientBuilder withFFLv2(AuthProto.Identity identity, AuthStorage keyStorage) {
        return (AsyncClientBuilder) super.withFFLv2(identity, keyStorage);
    }

    @Override
    public AsyncClientBuilder withOwnSSLContext(SSLContext sslContext, X509HostnameVerifier hostnameVerifier) {
        return (AsyncClientBuilder) super.withOwnSSLContext(sslContext, hostnameVerifier);
    }

    @Override
    public AsyncClientBuilder withOwnSSLContext(SSLContext sslContext) {
        return (AsyncClientBuilder) super.withOwnSSLContext(sslContext);
    }

    @Override
    public AsyncClientBuilder withSSL() throws SSLBuilder.SSLContextCreateException {
        return (AsyncClientBuilder) super.withSSL();
    }

    @Override
    public AsyncClientBuilder withSSL(SSLBuilder sslBuilder) throws SSLBuilder.SSLContextCreateException {
        return (AsyncClientBuilder) super.withSSL(sslBuilder);
    }

    @Override
    public AsyncClientBuilder withSSL(Path trustStore, String trustStorePass)
            throws SSLBuilder.SSLContextCreateException {
        return (AsyncClientBuilder) super.withSSL(trustStore, trustStorePass);
    }

    @Override
    public AsyncClientBuilder withDnsResolver(MonitorableDnsResolver dnsResolver) {
        return (AsyncClientBuilder) super.withDnsResolver(dnsResolver);
    }

    @Override
    public AsyncClientBuilder withDnsResolver(FailoverDnsResolver.Builder dnsResolverBuilder) {
        return (AsyncClientBuilder) super.withDnsResolver(dnsResolverBuilder);
    }

    @Override
    public AsyncClientBuilder withFailover(FailoverDnsResolver.Builder dnsResolverBuilder) {
        return (AsyncClientBuilder) super.withFailover(dnsResolverBuilder);
    }

    @Override
    public AsyncClientBuilder withFailover() {
        return (AsyncClientBuilder) super.withFailover();
    }

    @Override
    public AsyncClientBuilder withFailureDetector(FailureDetector failureDetector) {
        return (AsyncClientBuilder) super.withFailureDetector(failureDetector);
    }

    @Override
    public AsyncClientBuilder withConnectRequestTimeout(Duration connectRequestTimeout) {
        return (AsyncClientBuilder) super.withConnectRequestTimeout(connectRequestTimeout);
    }

    @Override
    public AsyncClientBuilder withConnectTimeout(Duration connectTimeout) {
        return (AsyncClientBuilder) super.withConnectTimeout(connectTimeout);
    }

    @Override
    public AsyncClientBuilder withSocketTimeout(Duration socketTimeout) {
        return (AsyncClientBuilder) super.withSocketTimeout(socketTimeout);
    }

    @Override
    public AsyncClientBuilder withMaxRetries(int maxRetries) {
        return (AsyncClientBuilder) super.withMaxRetries(maxRetries);
    }

    /**
     * Neither async interface redeclares this setter, so its narrowed return is visible only to
     * callers holding AsyncClientBuilder itself.
     */
    @Override
    public AsyncClientBuilder withRetryHandler(RetryHandler retryHandler) {
        return (AsyncClientBuilder) super.withRetryHandler(retryHandler);
    }

    @Override
    public AsyncClientBuilder withMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
        return (AsyncClientBuilder) super.withMaxConnectionsPerRoute(maxConnectionsPerRoute);
    }

    @Override
    public AsyncClientBuilder withMaxConnectionsTotal(int maxConnectionsTotal) {
        return (AsyncClientBuilder) super.withMaxConnectionsTotal(maxConnectionsTotal);
    }

    @Override
    public AsyncClientBuilder withName(String name) {
        return (AsyncClientBuilder) super.withName(name);
    }

    @Override
    public AsyncClientBuilder withNoKeepAlive() {
        return (AsyncClientBuilder) super.withNoKeepAlive();
    }

    @Override
    public AsyncClientBuilder withStatusCodeChecking() {
        return (AsyncClientBuilder) super.withStatusCodeChecking();
    }

    @Override
    public AsyncClientBuilder withAllowedStatusCodes(Integer... statusCodes) {
        return (AsyncClientBuilder) super.withAllowedStatusCodes(statusCodes);
    }

    @Override
    public AsyncClientBuilder withClientMetrics(ClientMetrics clientMetrics) {
        return (AsyncClientBuilder) super.withClientMetrics(clientMetrics);
    }

    /**
     * Each call creates a new client from the current settings, so one builder can yield several
     * clients.
     */
    @Override
    public AsyncHttpClient buildWithClientBuilder(HttpAsyncClientBuilder clientBuilder) {

        // use the configured SSL context, if available, otherwise a registry without one
        Registry<SchemeIOSessionStrategy> registry = sslContext != null
                ? defaultRegistry(sslContext, hostnameVerifier)
                : defaultRegistry(null, new BrowserCompatHostnameVerifier());

        // Copying leaves the builder's own list untouched when the encryption interceptor is
        // appended. Repeated builds therefore never stack extra encryption interceptors, and it
        // always sits last in the list.
        final List<AsyncRequestInterceptor> interceptorList = new ArrayList<>(interceptors);
        if (avastEncryption != null) {
            interceptorList.add(avastEncryption);
        }

        // One tenth of the smaller timeout, taken as milliseconds and floored at 100 ms. Connect
        // 5000 and socket 30000 give 5000 / 10 = 500 ms, while connect 800 gives 80, which is
        // raised to 100. Integer division truncates, and a zero timeout also yields 100.
        final Duration timeoutCheckInterval = Duration
                .millis(Math.max(Math.min(connectTimeout, socketTimeout) / 10, 100));
        
        // The arguments are positional and must match the ApacheAsyncHttpClient constructor order
        // exactly. The new client is passed through handStatusCodesTo, and that result is
        // returned.
        try {
            return handStatusCodesTo(new ApacheAsyncHttpClient(
                    clientBuilder,
                    // our DNS resolver
                    dnsResolver,
                    // request config for individual requests
                    getRequestConfig(),
                    // This interval specifies how often the dedicated I/O reactor is supposed to check for timed out
                    // connection requests, connections and stale connections.
                    timeoutCheckInterval,
                    keepalive,
                    ioThreadCount,
                    maxConnectionsPerRoute,
                    maxConnectionsTotal,
                    retryHandler,
                    registry,
                    failureDetector,
                    interceptorList,
                    executor,
                    clientMetrics,
                    name
            ));
        } catch (IOReactorException e) {
            // IOReactorException is checked; wrapping it keeps build free of checked exceptions
            // while preserving the cause.
            throw new RuntimeException("Error while instantiating AsyncClient", e);
        }
    }

    @Override
    public AsyncHttpClient build() {
        // Each call passes a fresh HttpAsyncClientBuilder, so built clients share no Apache
        // builder.
        return buildWithClientBuilder(HttpAsyncClientBuilder.create());
    }

    @Override
    public ScalaAsyncHttpClient buildForScalaWithClientBuilder(HttpAsyncClientBuilder clientBuilder) {
        // MODULE$.apply is how Java calls the apply method of a Scala object. Here it wraps the
        // Java client built from the given Apache builder.
        return ScalaAsyncHttpClient$.MODULE$.apply(buildWithClientBuilder(clientBuilder));
    }

    @Override
    public ScalaAsyncHttpClient buildForScala() {
        // Same wrapping around build, so this path also gets a fresh HttpAsyncClientBuilder.
        return ScalaAsyncHttpClient$.MODULE$.apply(build());
    }
}
