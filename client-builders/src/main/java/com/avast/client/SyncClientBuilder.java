/*
 * Gives a concrete builder for synchronous HTTP clients. Every option method forwards to the
 * generic ClientBuilder superclass and casts the result back to SyncClientBuilder, so call chains
 * keep the concrete type. That one return type is a subtype of both SyncBasicClientBuilder and
 * SyncEncryptedClientBuilder, so a single override satisfies the matching declaration in each
 * interface. The class adds no fields and no logic of its own, and all configuration state stays
 * in the superclass.
 */
package com.avast.client;

import com.avast.client.api.FailureDetector;
import com.avast.client.api.MonitorableDnsResolver;
import com.avast.client.api.RetryHandler;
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

@NotThreadSafe
public class SyncClientBuilder extends ClientBuilder<SyncRequestInterceptor, SyncHttpClient, ScalaSyncHttpClient, HttpClientBuilder>
        implements SyncBasicClientBuilder, SyncEncryptedClientBuilder {


    /**
     * Package-private, so only code in com.avast.client can create an instance.
     */
    SyncClientBuilder() {
        super(false);
    }

    @Override
    public SyncClientBuilder withInterceptors(SyncRequestInterceptor... interceptors) {
        // Every override below follows this pattern. The cast succeeds only while the superclass
        // method returns a SyncClientBuilder, normally this builder itself. Any other object makes
        // the call fail with ClassCastException.
        return (SyncClientBuilder) super.withInterceptors(interceptors);
    }

    /**
     * SyncBasicClientBuilder declares SyncEncryptedClientBuilder as the result of the FFL and SSL
     * methods. Returning SyncClientBuilder meets that, and a caller holding the concrete type can
     * still use every option on the same object.
     */
    @Override
    public SyncClientBuilder withFFLv1(FFLv1Interceptor fflEncryptor) {
        return (SyncClientBuilder) super.withFFLv1(fflEncryptor);
    }

    @Override
    public SyncClientBuilder withFFL(FFLEncryptorBuilder builder) {
        return (SyncClientBuilder) super.withFFL(builder);
    }

    @Override
    public SyncClientBuilder withFFLv1(FFLV1Proto.Identity identity, KeyStorage keyStorage) {
        return (SyncClientBuilder) super.withFFLv1(identity, keyStorage);
    }

    @Override
    public SyncClientBuilder withFFLv2(FFLv2Interceptor fflEncryptor) {
        return (SyncClientBuilder) super.withFFLv2(fflEncryptor);
    }

    @Override
    public SyncClientBuilder withFFLv2(AuthProto.Identity identity, AuthStorage keyStorage) {
        return (SyncClientBuilder) super.withFFLv2(identity, keyStorage);
    }

    @Override
    public SyncClientBuilder withOwnSSLContext(SSLContext sslContext, X509HostnameVerifier hostnameVerifier) {
        return (SyncClientBuilder) super.withOwnSSLContext(sslContext, hostnameVerifier);
    }

    @Override
    public SyncClientBuilder withOwnSSLContext(SSLContext sslContext) {
        return (SyncClientBuilder) super.withOwnSSLContext(sslContext);
    }

    /**
     * The checked SSLContextCreateException from the superclass propagates unchanged, so callers
     * must handle it even in the middle of a chain.
     */
    @Override
    public SyncClientBuilder withSSL() throws SSLBuilder.SSLContextCreateException {
        return (SyncClientBuilder) super.withSSL();
    }

    @Override
    public SyncClientBuilder withSSL(SSLBuilder sslBuilder) throws SSLBuilder.SSLContextCreateException {
        return (SyncClientBuilder) super.withSSL(sslBuilder);
    }

    @Override
    public SyncClientBuilder withSSL(Path trustStore, String trustStorePass) throws SSLBuilder.SSLContextCreateException {
        return (SyncClientBuilder) super.withSSL(trustStore, trustStorePass);
    }

    @Override
    public SyncClientBuilder withDnsResolver(MonitorableDnsResolver dnsResolver) {
        return (SyncClientBuilder) super.withDnsResolver(dnsResolver);
    }

    @Override
    public SyncClientBuilder withDnsResolver(FailoverDnsResolver.Builder dnsResolverBuilder) {
        return (SyncClientBuilder) super.withDnsResolver(dnsResolverBuilder);
    }

    @Override
    public SyncClientBuilder withFailover(FailoverDnsResolver.Builder dnsResolverBuilder) {
        return (SyncClientBuilder) super.withFailover(dnsResolverBuilder);
    }

    @Override
    public SyncClientBuilder withFailover() {
        return (SyncClientBuilder) super.withFailover();
    }

    @Override
    public SyncClientBuilder withFailureDetector(FailureDetector failureDetector) {
        return (SyncClientBuilder) super.withFailureDetector(failureDetector);
    }

    @Override
    public SyncClientBuilder withConnectRequestTimeout(Duration connectRequestTimeout) {
        return (SyncClientBuilder) super.withConnectRequestTimeout(connectRequestTimeout);
    }

    @Override
    public SyncClientBuilder withConnectTimeout(Duration connectTimeout) {
        return (SyncClientBuilder) super.withConnectTimeout(connectTimeout);
    }

    @Override
    public SyncClientBuilder withSocketTimeout(Duration socketTimeout) {
        return (SyncClientBuilder) super.withSocketTimeout(socketTimeout);
    }

    @Override
    public SyncClientBuilder withMaxRetries(int maxRetries) {
        return (SyncClientBuilder) super.withMaxRetries(maxRetries);
    }

    /**
     * Narrowing the return type here lets a retry handler be set mid-chain on a SyncClientBuilder
     * reference without losing the concrete type.
     */
    @Override
    public SyncClientBuilder withRetryHandler(RetryHandler retryHandler) {
        return (SyncClientBuilder) super.withRetryHandler(retryHandler);
    }

    @Override
    public SyncClientBuilder withMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
        return (SyncClientBuilder) super.withMaxConnectionsPerRoute(maxConnectionsPerRoute);
    }

    @Override
    public SyncClientBuilder withMaxConnectionsTotal(int maxConnectionsTotal) {
        return (SyncClientBuilder) super.withMaxConnectionsTotal(maxConnectionsTotal);
    }

    @Override
    public SyncClientBuilder withName(String name) {
        return (SyncClientBuilder) super.withName(name);
    }

    @Override
    public SyncClientBuilder withNoKeepAlive() {
        return (SyncClientBuilder) super.withNoKeepAlive();
    }

    @Override
    public SyncClientBuilder withStatusCodeChecking() {
        return (SyncClientBuilder) super.withStatusCodeChecking();
    }

    /**
     * A call with no arguments passes an empty Integer array to the superclass, not null.
     */
    @Override
    public SyncClientBuilder withAllowedStatusCodes(Integer... statusCodes) {
        return (SyncClientBuilder) super.withAllowedStatusCodes(statusCodes);
    }

    @Override
    public SyncClientBuilder withClientMetrics(ClientMetrics clientMetrics) {
        return (SyncClientBuilder) super.withClientMetrics(clientMetrics);
    }
}
