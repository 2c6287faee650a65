package com.avast.client;

import com.avast.client.api.FailureDetector;
import com.avast.client.api.HttpClient;
import com.avast.client.api.MonitorableDnsResolver;
import com.avast.client.api.RetryHandler;
import com.avast.client.api.ScalaSyncHttpClient$;
import com.avast.client.api.SyncHttpClient;
import com.avast.client.api.defaultimpl.DefaultRetryHandler;
import com.avast.client.api.ffl.v1.KeyStorage;
import com.avast.client.api.ffl.v2.AuthStorage;
import com.avast.client.api.interceptors.RequestInterceptor;
import com.avast.client.api.interceptors.SyncRequestInterceptor;
import com.avast.client.encryption.SSLBuilder;
import com.avast.client.encryption.ffl.FFLEncryptorBuilder;
import com.avast.client.encryption.ffl.FFLInterceptor;
import com.avast.client.encryption.ffl.v1.FFLv1EncryptorBuilder;
import com.avast.client.encryption.ffl.v1.FFLv1Interceptor;
import com.avast.client.encryption.ffl.v2.FFLv2EncryptorBuilder;
import com.avast.client.encryption.ffl.v2.FFLv2Interceptor;
import com.avast.client.failover.FailoverDnsResolver;
import com.avast.client.jmx.ClientMetrics;
import com.avast.client.jmx.DefaultClientMetricsWithJmx;
import com.avast.client.sync.ApacheSyncHttpClient;
import com.avast.ffl.auth.proto.AuthProto;
import com.avast.ffl.v1.proto.FFLV1Proto;

import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;
import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default client configuration.
 */
@NotThreadSafe
public class ClientBuilder<INTERCEPTORSTYPE extends RequestInterceptor, JAVACLIENTTYPE extends HttpClient, SCALACLIENTTYPE extends HttpClient, CLIENTBUILDERTYPE>
        implements BasicClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE>, EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> {
    protected static final Logger LOG = LoggerFactory.getLogger(ClientBuilder.class);

    protected final boolean async;
    protected final ArrayList<INTERCEPTORSTYPE> interceptors = new ArrayList<>(10);

    /**
     * Each builder creates its own default resolver when constructed.
     */
    protected MonitorableDnsResolver dnsResolver = FailoverDnsResolver.Builder.create().build();
    protected FailureDetector failureDetector = FailureDetector.acceptAll();
    protected SSLContext sslContext = null;
    protected X509HostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier(); // default to more loose rules, compared to Apache Client ones
    protected RetryHandler retryHandler = new DefaultRetryHandler(1); // retries once by default

    // default timeouts
    protected int connectRequestTimeout = 0;
    /**
     * Timeouts are in milliseconds, so 10000 means 10 seconds.
     */
    protected int connectTimeout = 10000;
    protected int socketTimeout = 10000;

    // default connection settings
    protected int maxConnectionsPerRoute = 100;
    /**
     * With the per-route cap of 100, at most two routes can use their full share at once.
     */
    protected int maxConnectionsTotal = 200;

    protected boolean keepalive = true;
    protected boolean statusCodeChecking = false;
    /**
     * The set starts empty. withAllowedStatusCodes adds to it and also enables statusCodeChecking.
     */
    protected Set<Integer> allowedStatusCodes = new HashSet<>(5);

    // encryption
    protected FFLInterceptor avastEncryption = null;

    // monitoring
    protected ClientMetrics clientMetrics = DefaultClientMetricsWithJmx.INSTANCE;

    // client name
    protected String name = "";

    /**
     * The constructor is protected, so instances come from createSync, createAsync or subclasses.
     */
    protected ClientBuilder(boolean async) {
        this.async = async;
    }

    /**
     * Each call returns a new builder. Builders hold mutable state and are not thread safe, so
     * they should not be shared across threads without outside locking.
     */
    public static SyncBasicClientBuilder createSync() {
        return new SyncClientBuilder();
    }

    public static AsyncBasicClientBuilder createAsync() {
        return new AsyncClientBuilder();
    }

    private static Registry<ConnectionSocketFactory> defaultRegistry(final SSLContext sslContext, final X509HostnameVerifier hostnameVerifier) {
        return ApacheSyncHttpClient.defaultRegistry(sslContext, hostnameVerifier);
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withInterceptors(INTERCEPTORSTYPE... interceptors) {
        // Interceptors accumulate across calls in the given order, duplicates included. A null
        // array throws NullPointerException from Arrays.asList.
        this.interceptors.addAll(Arrays.asList(interceptors));

        return this;
    }

    @SuppressWarnings("unused")
    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFFLv1(final FFLv1Interceptor fflEncryptor) {
        // Both branches install the interceptor and differ only in SSL handling. A context carried
        // by the interceptor replaces the current one; otherwise the JVM default context is used.
        if (fflEncryptor.getSslContext() != null) {
            avastEncryption = fflEncryptor;
            return withOwnSSLContext(fflEncryptor.getSslContext()); // SSL context is already initialized, meaning we'd be only overriding it anyway
        } else {
            avastEncryption = fflEncryptor;
            return withSSL(); // withSSL might throw SSLContextCreateException
        }
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFFL(final FFLEncryptorBuilder builder) {
        // Dispatch is by builder type. A builder without an SSL context falls back to the default
        // context through withFFLv1 or withFFLv2. Any other type throws IllegalArgumentException.
        if (builder instanceof FFLv1EncryptorBuilder) {
            final FFLv1EncryptorBuilder encryptorBuilder = (FFLv1EncryptorBuilder) builder;
            // With a context on the builder, that context replaces any current one, and the
            // hostname verifier is left as it is.
            if (encryptorBuilder.getSslContext() != null) {
                avastEncryption = encryptorBuilder.build();
                return withOwnSSLContext(builder.getSslContext()); // SSL context is already initialized, meaning we'd be only overriding it anyway
            } else {
                return withFFLv1(encryptorBuilder.build());
            }
        } else if (builder instanceof FFLv2EncryptorBuilder) {
            final FFLv2EncryptorBuilder encryptorBuilder = (FFLv2EncryptorBuilder) builder;
            if (encryptorBuilder.getSslContext() != null) {
                avastEncryption = encryptorBuilder.build();
                return withOwnSSLContext(builder.getSslContext()); // SSL context is already initialized, meaning we'd be only overriding it anyway
            } else {
                return withFFLv2(encryptorBuilder.build());
            }
        } else {
            throw new IllegalArgumentException("Unsupported type of FFLEncryptor builder");
        }
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFFLv1(FFLV1Proto.Identity identity, KeyStorage keyStorage) {
        return withFFLv1(new FFLv1EncryptorBuilder(identity, keyStorage).build());
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFFLv2(final FFLv2Interceptor fflEncryptor) {
        // As in withFFLv1, a context carried by the interceptor replaces the current one; otherwise
        // the JVM default context is used. A later withFFL call replaces this interceptor.
        avastEncryption = fflEncryptor;
        return fflEncryptor.getSslContext() != null ? withOwnSSLContext(fflEncryptor.getSslContext()) : withSSL();
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFFLv2(final AuthProto.Identity identity, final AuthStorage keyStorage) {
        return withFFLv2(FFLEncryptorBuilder.FFLv2(identity, keyStorage).build());
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withOwnSSLContext(final SSLContext sslContext, final X509HostnameVerifier hostnameVerifier) {
        // The verifier is stored before the context. It is used at build time only if the context
        // is non-null.
        this.hostnameVerifier = hostnameVerifier;
        return withOwnSSLContext(sslContext);
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withOwnSSLContext(final SSLContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }

    /**
     * Simply uses default SSLContext.
     */
    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withSSL() throws SSLBuilder.SSLContextCreateException {
        // A NoSuchAlgorithmException is logged and not rethrown, so the previous context, possibly
        // null, stays in place. The hostname verifier is never changed here.
        try {
            return withOwnSSLContext(SSLContext.getDefault());
        } catch (NoSuchAlgorithmException e) {
            LOG.warn("Initialization of SSL has failed", e);
            return this; // SSL initialization failed, so just keep it as it is
        }
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withSSL(final SSLBuilder sslBuilder) throws SSLBuilder.SSLContextCreateException {
        // The verifier is taken from the builder before its context is built.
        // SSLContextCreateException from build() propagates to the caller.
        this.hostnameVerifier = sslBuilder.getHostnameVerifier();
        return withOwnSSLContext(sslBuilder.build());
    }

    @Override
    @SuppressWarnings("unused")
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withSSL(final Path trustStore, final String trustStorePass) throws SSLBuilder.SSLContextCreateException {
        return withSSL(new SSLBuilder().setKeyStoreFile(trustStore).setKeyStorePass(trustStorePass));
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withDnsResolver(MonitorableDnsResolver dnsResolver) {
        this.dnsResolver = dnsResolver;
        return this;
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withDnsResolver(FailoverDnsResolver.Builder dnsResolverBuilder) {
        return withDnsResolver(dnsResolverBuilder.build());
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFailover(FailoverDnsResolver.Builder dnsResolverBuilder) {
        return withDnsResolver(dnsResolverBuilder); // delegation to original method
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFailover() {
        // Installs a fresh resolver with default options, which replaces any resolver set earlier.
        return withDnsResolver(FailoverDnsResolver.Builder.create().build());
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFailureDetector(FailureDetector failureDetector) {
        this.failureDetector = failureDetector;
        return this;
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withConnectRequestTimeout(final Duration connectRequestTimeout) {
        // The long millisecond count is narrowed to int, so durations beyond Integer.MAX_VALUE ms
        // (about 24.8 days) wrap. For example, 2,147,483,648 ms becomes -2,147,483,648. A zero or
        // negative result is then skipped by getRequestConfig.
        this.connectRequestTimeout = (int) connectRequestTimeout.getMillis();
        return this;
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withConnectTimeout(final Duration connectTimeout) {
        // This is the same int narrowing as the connect-request timeout, but this value is always
        // passed to RequestConfig, even when it is zero or negative.
        this.connectTimeout = (int) connectTimeout.getMillis();
        return this;
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withSocketTimeout(final Duration socketTimeout) {
        // This is the same int narrowing as the connect timeout, and the value is always passed to
        // RequestConfig.
        this.socketTimeout = (int) socketTimeout.getMillis();
        return this;
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withMaxRetries(int maxRetries) {
        // This replaces any handler given to withRetryHandler, and the last call wins. For
        // example, withMaxRetries(3) installs DefaultRetryHandler(3) in place of the default of 1.
        return withRetryHandler(new DefaultRetryHandler(maxRetries));
    }

    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withRetryHandler(RetryHandler retryHandler) {
        this.retryHandler = retryHandler;
        return this;
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withMaxConnectionsPerRoute(final int maxConnectionsPerRoute) {
        this.maxConnectionsPerRoute = maxConnectionsPerRoute;
        return this;
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withMaxConnectionsTotal(final int maxConnectionsTotal) {
        this.maxConnectionsTotal = maxConnectionsTotal;
        return this;
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withName(final String name) {
        this.name = name;
        return this;
    }

    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withNoKeepAlive() {
        this.keepalive = false;
        return this;
    }

    /**
     * This enables default status code checking, which means allowing only 2xx codes (by default), plus any custom allowed status codes, if added by means of {@link #withAllowedStatusCodes(Integer...)}.
     */
    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withStatusCodeChecking() {
        this.statusCodeChecking = true;
        return this;
    }

    /**
     * Custom allowed status codes are added here, where these will be added to the default ones (200-299). This method will enable status code checking automatically while adding this override.
     */
    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withAllowedStatusCodes(final Integer... statusCodes) {
        // The set ignores codes already present and only grows. Nothing here removes a code or
        // turns checking off again.
        this.allowedStatusCodes.addAll(Arrays.asList(statusCodes));
        return withStatusCodeChecking();
    }

    @SuppressWarnings("unused")
    @Override
    public ClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withClientMetrics(final ClientMetrics clientMetrics) {
        // This replaces the shared DefaultClientMetricsWithJmx.INSTANCE default for this builder
        // only.
        this.clientMetrics = clientMetrics;
        return this;
    }

    /**
     * It is advised to not change the CLIENTBUILDERTYPE objects, as these should be immutable versions anyway.
     * If in any case you need to be able to change these, then it's up to you to do any changes before calling this build method.
     *
     * The configured interceptors are used, with the FFL encryption interceptor (if configured) appended as the last one.
     *
     * @return instance of {@link HttpClient} for Java code
     */
    @Override
    public JAVACLIENTTYPE buildWithClientBuilder(final CLIENTBUILDERTYPE clientBuilder) {
        Registry<ConnectionSocketFactory> registry = sslContext != null ?
                defaultRegistry(sslContext, hostnameVerifier) :
                defaultRegistry(null, new BrowserCompatHostnameVerifier());

        // The configured interceptors are copied, so each build gets its own list. Interceptors
        // added to this builder later do not reach a client already built. The FFL interceptor, if
        // any, always goes last.
        final List<SyncRequestInterceptor> interceptorList = new ArrayList<>((List) interceptors);

        // encryption
        if (avastEncryption != null) {
            interceptorList.add(avastEncryption); // appending as last
        }

        // The passed builder is cast to HttpClientBuilder, so any other CLIENTBUILDERTYPE fails
        // here with ClassCastException.
        return (JAVACLIENTTYPE) handStatusCodesTo(new ApacheSyncHttpClient(
                (HttpClientBuilder) clientBuilder,
                dnsResolver,
                getRequestConfig(),
                keepalive,
                maxConnectionsPerRoute,
                maxConnectionsTotal,
                retryHandler,
                registry,
                failureDetector,
                interceptorList,
                clientMetrics,
                name
        ));

    }

    /**
     * Hands the status-code checking chosen on this builder to the built client: the 2xx codes
     * plus the added ones.
     */
    protected <CLIENT extends HttpClient<?>> CLIENT handStatusCodesTo(final CLIENT client) {
        if (statusCodeChecking) {
            client.allowStatusCodeChecking(true);
            for (int statusCode = 200; statusCode < 300; statusCode++) {
                client.allowStatusCode(statusCode);
            }
            for (Integer statusCode : allowedStatusCodes) {
                client.allowStatusCode(statusCode);
            }
        }
        return client;
    }

    /**
     * This just delegates to {@link #buildWithClientBuilder(Object)} with a default {@link HttpClientBuilder} passed.
     *
     * @see {@link #buildWithClientBuilder(Object)}
     */
    @Override
    public JAVACLIENTTYPE build() {
        // A new HttpClientBuilder is passed through as CLIENTBUILDERTYPE, and
        // buildWithClientBuilder casts it back. Each call creates a separate client.
        return buildWithClientBuilder((CLIENTBUILDERTYPE) HttpClientBuilder.create());
    }

    /**
     * It is advised to not change the CLIENTBUILDERTYPE objects, as these should be immutable versions anyway.
     * If in any case you need to be able to change these, then it's up to you to do any changes before calling this build method.
     *
     * Wraps the result of {@link #buildWithClientBuilder(Object)} for use from Scala.
     *
     * @return instance of {@link HttpClient} specifically for Scala code
     */
    @Override
    public SCALACLIENTTYPE buildForScalaWithClientBuilder(final CLIENTBUILDERTYPE clientBuilder) {
        // The built client must be a SyncHttpClient for the Scala wrapper; otherwise the cast
        // throws ClassCastException.
        return (SCALACLIENTTYPE) ScalaSyncHttpClient$.MODULE$.apply((SyncHttpClient) this.buildWithClientBuilder(clientBuilder));
    }

    /**
     * This wraps the result of {@link #build()} for use from Scala.
     *
     * @see {@link #buildForScalaWithClientBuilder(Object)}
     */
    @Override
    public SCALACLIENTTYPE buildForScala() {
        // Each call builds a new Java client through build() and wraps it, so clients are never
        // shared between calls.
        return (SCALACLIENTTYPE) ScalaSyncHttpClient$.MODULE$.apply((SyncHttpClient) this.build());
    }

    /**
     * Builds a new RequestConfig from the current fields on each call, all in milliseconds.
     */
    protected RequestConfig getRequestConfig() {
        final RequestConfig.Builder requestBuilder = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout);

        // Only a positive value is applied. The default 0, or any negative value, leaves
        // RequestConfig's own connection-request timeout in place.
        if (connectRequestTimeout > 0) {
            requestBuilder.setConnectionRequestTimeout(connectRequestTimeout);
        }

        return requestBuilder.build();
    }
}
