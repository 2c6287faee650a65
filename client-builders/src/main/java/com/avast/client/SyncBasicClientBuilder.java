package com.avast.client;

import com.avast.client.api.FailureDetector;
import com.avast.client.api.MonitorableDnsResolver;
import com.avast.client.api.ScalaSyncHttpClient;
import com.avast.client.api.SyncHttpClient;
import com.avast.client.api.ffl.v1.KeyStorage;
import com.avast.client.api.ffl.v2.AuthStorage;
import com.avast.client.api.interceptors.SyncRequestInterceptor;
import com.avast.client.encryption.SSLBuilder;
import com.avast.client.encryption.ffl.FFLEncryptorBuilder;
import com.avast.client.encryption.ffl.v1.FFLv1Interceptor;
import com.avast.client.encryption.ffl.v2.FFLv2Interceptor;
import com.avast.client.failover.FailoverDnsResolver;
import com.avast.client.jmx.ClientMetrics;
import com.avast.ffl.auth.proto.AuthProto;
import com.avast.ffl.v1.proto.FFLV1Proto;

import java.nio.file.Path;

import javax.annotation.concurrent.NotThreadSafe;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;
import org.joda.time.Duration;

/**
 * Fixes the sync type arguments: SyncRequestInterceptor for interceptors and Apache
 * HttpClientBuilder as the underlying builder. Every FFL and SSL method here returns
 * SyncEncryptedClientBuilder, so choosing encryption switches the chain to that type.
 */
@NotThreadSafe
public interface SyncBasicClientBuilder extends BasicClientBuilder<SyncRequestInterceptor, SyncHttpClient, ScalaSyncHttpClient, HttpClientBuilder> {

    /**
     * Enable FFLv1 encryption.
     *
     * @param fflEncryptor Class that is registered as interceptor to provide FFLv1 encryption
     */
    SyncEncryptedClientBuilder withFFLv1(FFLv1Interceptor fflEncryptor);

    /**
     * Enable FFL encryption.
     *
     * @param builder FFLEncryptorBuilder for FFL encryption
     */
    SyncEncryptedClientBuilder withFFL(FFLEncryptorBuilder builder);

    /**
     * Enable FFLv1 encryption.
     *
     * @param identity   Entity providing messages for FFLv1
     * @param keyStorage Tool for getting keys available to this Identity for FFLv1
     */
    SyncEncryptedClientBuilder withFFLv1(FFLV1Proto.Identity identity, KeyStorage keyStorage);

    /**
     * Enable FFLv2 encryption.
     *
     * @param fflEncryptor Class that is registered as interceptor to provide FFLv2 encryption
     */
    SyncEncryptedClientBuilder withFFLv2(FFLv2Interceptor fflEncryptor);

    /**
     * Enable FFLv2 encryption.
     *
     * @param identity   Entity providing messages for FFLv2
     * @param keyStorage Tool for getting keys available to this Identity
     */
    SyncEncryptedClientBuilder withFFLv2(AuthProto.Identity identity, AuthStorage keyStorage);

    /**
     * SSL setup with a pre-made SSLContext that will be used for HTTPS connection.
     *
     * @param sslContext       SSLContext for SSL
     * @param hostnameVerifier Hostname verifier for HTTPS connections
     */
    SyncEncryptedClientBuilder withOwnSSLContext(SSLContext sslContext, X509HostnameVerifier hostnameVerifier);

    /**
     * SSL setup with a pre-made SSLContext that will be used for HTTPS connection.
     *
     * @param sslContext SSLContext for SSL
     */
    SyncEncryptedClientBuilder withOwnSSLContext(SSLContext sslContext);

    /**
     * SSL setup with a default SSLContext that will be used for HTTPS connection.
     */
    SyncEncryptedClientBuilder withSSL() throws SSLBuilder.SSLContextCreateException;

    /**
     * SSL setup with a custom SSLContext that will be used for HTTPS connection.
     *
     * @param sslBuilder Custom setup for SSL included in SSLBuilder. See {@link SSLBuilder} for more
     */
    SyncEncryptedClientBuilder withSSL(SSLBuilder sslBuilder) throws SSLBuilder.SSLContextCreateException;

    /**
     * SSL setup with a custom SSLContext that will be used for HTTPS connection.
     *
     * @param trustStore     Path to custom trust store.
     * @param trustStorePass Password for access to trust store.
     */
    SyncEncryptedClientBuilder withSSL(Path trustStore, String trustStorePass) throws SSLBuilder.SSLContextCreateException;

    /**
     * These redeclarations change nothing but the return type. Without them a chained option call
     * would return the inherited, more general type, and the FFL and SSL methods above could no
     * longer be called without a cast. Any option added to GeneralClientBuilder needs a matching
     * line here, in SyncEncryptedClientBuilder and in SyncClientBuilder. Otherwise chaining
     * through that option loses the sync type.
     */
    SyncBasicClientBuilder withInterceptors(SyncRequestInterceptor... interceptors);

    SyncBasicClientBuilder withDnsResolver(MonitorableDnsResolver dnsResolver);

    SyncBasicClientBuilder withDnsResolver(FailoverDnsResolver.Builder dnsResolverBuilder);

    SyncBasicClientBuilder withFailover(FailoverDnsResolver.Builder dnsResolverBuilder);

    SyncBasicClientBuilder withFailover();

    SyncBasicClientBuilder withFailureDetector(FailureDetector failureDetector);

    /**
     * Timeouts take Joda Duration, not java.time.Duration.
     */
    SyncBasicClientBuilder withConnectRequestTimeout(Duration connectRequestTimeout);

    SyncBasicClientBuilder withConnectTimeout(Duration connectTimeout);

    SyncBasicClientBuilder withSocketTimeout(Duration socketTimeout);

    SyncBasicClientBuilder withMaxRetries(int maxRetries);

    SyncBasicClientBuilder withMaxConnectionsPerRoute(int maxConnectionsPerRoute);

    SyncBasicClientBuilder withMaxConnectionsTotal(int maxConnectionsTotal);

    SyncBasicClientBuilder withName(String name);

    SyncBasicClientBuilder withNoKeepAlive();

    SyncBasicClientBuilder withStatusCodeChecking();

    SyncBasicClientBuilder withAllowedStatusCodes(Integer... statusCodes);

    SyncBasicClientBuilder withClientMetrics(ClientMetrics clientMetrics);

}
