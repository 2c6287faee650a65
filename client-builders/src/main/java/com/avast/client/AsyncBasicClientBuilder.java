/*
 * Declares the async builder surface before any encryption is chosen. Every FFL and SSL setter
 * returns AsyncEncryptedClientBuilder. Every general setter returns AsyncBasicClientBuilder again,
 * so a chain keeps the async type until an encryption step switches it. The overridden setters
 * narrow return types inherited from BasicClientBuilder and its supertypes, and the async-only
 * options come from AsyncSpecificBuilder. AsyncClientBuilder implements this interface and the
 * encrypted one together.
 */
package com.avast.client;

import com.avast.client.api.AsyncHttpClient;
import com.avast.client.api.FailureDetector;
import com.avast.client.api.MonitorableDnsResolver;
import com.avast.client.api.ScalaAsyncHttpClient;
import com.avast.client.api.ffl.v1.KeyStorage;
import com.avast.client.api.ffl.v2.AuthStorage;
import com.avast.client.api.interceptors.AsyncRequestInterceptor;
import com.avast.client.encryption.SSLBuilder;
import com.avast.client.encryption.ffl.FFLEncryptorBuilder;
import com.avast.client.encryption.ffl.v1.FFLv1Interceptor;
import com.avast.client.encryption.ffl.v2.FFLv2Interceptor;
import com.avast.client.failover.FailoverDnsResolver;
import com.avast.client.jmx.ClientMetrics;
import com.avast.ffl.auth.proto.AuthProto;
import com.avast.ffl.v1.proto.FFLV1Proto;

import java.nio.file.Path;
import java.util.concurrent.Executor;

import javax.annotation.concurrent.NotThreadSafe;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.joda.time.Duration;

/**
 * Marked not thread-safe because the setters change builder state, so configure and build one
 * builder from a single thread.
 */
@NotThreadSafe
public interface AsyncBasicClientBuilder
        extends
        BasicClientBuilder<AsyncRequestInterceptor, AsyncHttpClient, ScalaAsyncHttpClient, HttpAsyncClientBuilder>,
        AsyncSpecificBuilder {

    /**
     * FFL setup comes in three forms: a ready interceptor, an FFLEncryptorBuilder, or an identity
     * with its key storage. Every form returns the encrypted-builder view.
     */
    AsyncEncryptedClientBuilder withFFLv1(FFLv1Interceptor fflEncryptor);

    AsyncEncryptedClientBuilder withFFL(FFLEncryptorBuilder builder);

    AsyncEncryptedClientBuilder withFFLv1(FFLV1Proto.Identity identity, KeyStorage keyStorage);

    AsyncEncryptedClientBuilder withFFLv2(FFLv2Interceptor fflEncryptor);

    AsyncEncryptedClientBuilder withFFLv2(AuthProto.Identity identity, AuthStorage keyStorage);

    /**
     * Takes a context the caller has already built, and unlike the withSSL overloads it declares
     * no checked exception.
     */
    AsyncEncryptedClientBuilder withOwnSSLContext(SSLContext sslContext, X509HostnameVerifier hostnameVerifier);

    AsyncEncryptedClientBuilder withOwnSSLContext(SSLContext sslContext);

    /**
     * Every withSSL overload declares SSLContextCreateException, so callers must handle a failed
     * context where they configure the builder.
     */
    AsyncEncryptedClientBuilder withSSL(SSLBuilder sslBuilder) throws SSLBuilder.SSLContextCreateException;

    AsyncEncryptedClientBuilder withSSL() throws SSLBuilder.SSLContextCreateException;

    AsyncEncryptedClientBuilder withSSL(Path trustStore, String trustStorePass)
            throws SSLBuilder.SSLContextCreateException;

    /**
     * Each override from here on repeats a supertype setter only to narrow its return to
     * AsyncBasicClientBuilder. This keeps async-only setters such as withIOThreadCount reachable
     * later in the chain.
     */
    @Override
    AsyncBasicClientBuilder withInterceptors(AsyncRequestInterceptor... interceptors);

    @Override
    AsyncBasicClientBuilder withDnsResolver(MonitorableDnsResolver dnsResolver);

    @Override
    AsyncBasicClientBuilder withDnsResolver(FailoverDnsResolver.Builder dnsResolverBuilder);

    @Override
    AsyncBasicClientBuilder withFailover(FailoverDnsResolver.Builder dnsResolverBuilder);

    @Override
    AsyncBasicClientBuilder withFailover();

    @Override
    AsyncBasicClientBuilder withFailureDetector(FailureDetector failureDetector);

    @Override
    AsyncBasicClientBuilder withConnectRequestTimeout(Duration connectRequestTimeout);

    @Override
    AsyncBasicClientBuilder withConnectTimeout(Duration connectTimeout);

    @Override
    AsyncBasicClientBuilder withSocketTimeout(Duration socketTimeout);

    @Override
    AsyncBasicClientBuilder withMaxRetries(int maxRetries);

    @Override
    AsyncBasicClientBuilder withMaxConnectionsPerRoute(int maxConnectionsPerRoute);

    @Override
    AsyncBasicClientBuilder withMaxConnectionsTotal(int maxConnectionsTotal);

    @Override
    AsyncBasicClientBuilder withName(String name);

    @Override
    AsyncBasicClientBuilder withNoKeepAlive();

    @Override
    AsyncBasicClientBuilder withStatusCodeChecking();

    @Override
    AsyncBasicClientBuilder withAllowedStatusCodes(Integer... statusCodes);

    @Override
    AsyncBasicClientBuilder withClientMetrics(ClientMetrics clientMetrics);

    /**
     * Also declared by AsyncSpecificBuilder; redeclaring it here pins the return to this
     * interface.
     */
    @Override
    AsyncBasicClientBuilder withIOThreadCount(int ioThreadCount);

    @Override
    AsyncBasicClientBuilder withExecutor(Executor executor);
}
