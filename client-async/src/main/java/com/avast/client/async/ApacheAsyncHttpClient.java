/*
 * Adapts the Apache HttpAsyncClient to the ClientsAsyncBase request pipeline. Each logical
 * request, once given a concrete socket address, is turned into an HttpRequestBase by
 * toFinalRequest and sent by handleSingleRequest, whose library callback completes a
 * SettableFuture that is returned as a ChainableFuture. The constructors build one pooled
 * non-blocking connection manager whose address resolver connects to the address already carried
 * by the target host instead of resolving its name again. defaultRegistry supplies the http and
 * optional https session strategies; the https one checks certificates against a host name even
 * when the host is reached by IP. Pool statistics are published as JMX properties, and two
 * deprecated builders collect settings, check the timeouts against the check interval and call the
 * constructors.
 */
package com.avast.client.async;

import com.avast.client.api.AsyncHandler;
import com.avast.client.api.FailureDetector;
import com.avast.client.api.HostsPool;
import com.avast.client.api.HttpRequest;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.MonitorableDnsResolver;
import com.avast.client.api.RetryHandler;
import com.avast.client.api.base.ClientsAsyncBase;
import com.avast.client.api.defaultimpl.DefaultRetryHandler;
import com.avast.client.api.defaultimpl.DnsHostsPool;
import com.avast.client.api.defaultimpl.HttpRequestWithContext;
import com.avast.client.api.defaultimpl.HttpResponseWithContext;
import com.avast.client.api.defaultimpl.InternalHttpRequest;
import com.avast.client.api.defaultimpl.StandardFailureDetector;
import com.avast.client.api.exceptions.ClientException;
import com.avast.client.api.interceptors.AsyncRequestInterceptor;
import com.avast.client.failover.FailoverDnsResolver;
import com.avast.client.failover.HostSelectionStrategy;
import com.avast.client.helper.ClientHelper;
import com.avast.client.jmx.ClientMetrics;
import com.avast.client.jmx.DefaultClientMetricsWithJmx;
import com.avast.jmx.JMXProperty;
import com.avast.utils.ChainableFuture;
import com.avast.utils.FutureUtils;
import com.avast.utils.TimeConverter;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.ThreadSafe;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.conn.ManagedNHttpClientConnectionFactory;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.nio.pool.SocketAddressResolver;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.nio.reactor.IOSession;
import org.joda.time.Duration;
import org.joda.time.ReadableDuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class ApacheAsyncHttpClient extends ClientsAsyncBase<HttpRequestBase> {

    /**
     * Started in the constructor and shared by every request; closeClient closes it.
     */
    protected final CloseableHttpAsyncClient client;
    /**
     * Kept as a field so the JMX getters can read pool totals and callers can reach it through
     * getConnectionManager.
     */
    protected final PoolingNHttpClientConnectionManager connectionManager;

    /**
     * Primary constructor; the other two delegate here. The order matters: the base is set up
     * first, because the thread name below reads its id. Then the reactor config and pool are
     * built, the client is assembled around that pool and started, and retryHandler is stored
     * last.
     */
    public ApacheAsyncHttpClient(HttpAsyncClientBuilder clientBuilder, MonitorableDnsResolver dnsResolver,
                                 RequestConfig requestConfig, ReadableDuration timeoutCheckInterval,
                                 boolean tryKeepAlive, int ioThreadCount, int maxConnectionsPerRoute,
                                 int maxConnectionsTotal, RetryHandler retryHandler,
                                 Registry<SchemeIOSessionStrategy> schemeRegistry,
                                 FailureDetector failureDetector, List<AsyncRequestInterceptor> interceptors,
                                 Executor executor, ClientMetrics clientMetrics, String clientName) throws IOReactorException {

        super(dnsResolver, clientName, interceptors, executor, clientMetrics);
        this.failureDetector = failureDetector;

        // The connect and socket timeouts come from requestConfig, so the reactor and the default
        // request config agree. The select interval is how often the reactor wakes to check
        // sessions for timeouts; the builders require both timeouts to be longer than it. The same
        // config is passed to the client builder below.
        final IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
                .setConnectTimeout(requestConfig.getConnectTimeout())
                .setSoTimeout(requestConfig.getSocketTimeout())
                .setIoThreadCount(ioThreadCount)
                .setSoKeepAlive(tryKeepAlive)
                .setSelectInterval((int) timeoutCheckInterval.getMillis())
                .build();

        // The pool connects to the address the target host carries (the one the DNS resolver
        // chose), not to what its name resolves to again.
        connectionManager = new PoolingNHttpClientConnectionManager(
                new DefaultConnectingIOReactor(ioReactorConfig),
                ManagedNHttpClientConnectionFactory.INSTANCE,
                schemeRegistry,
                new SocketAddressResolver<HttpRoute>() {
                    // A route with a local address binds to it on port 0, so the operating system
                    // picks the port; a route without one returns null and leaves binding to the
                    // default.
                    @Override
                    public SocketAddress resolveLocalAddress(HttpRoute route) {
                        return route.getLocalAddress() != null ? new InetSocketAddress(route.getLocalAddress(), 0) : null;
                    }

                    @Override
                    public SocketAddress resolveRemoteAddress(HttpRoute route) throws IOException {
                        HttpHost target = route.getProxyHost() != null ? route.getProxyHost() : route.getTargetHost();
                        InetAddress address = target.getAddress() != null ? target.getAddress() : InetAddress.getByName(target.getHostName());
                        return new InetSocketAddress(address, target.getPort());
                    }
                }
        );
        // These limits bound leased plus pooled connections. With the builder defaults of 100 per
        // route and 200 in total, two busy routes can take the whole pool, and a third waits for a
        // free slot.
        connectionManager.setDefaultMaxPerRoute(maxConnectionsPerRoute);
        connectionManager.setMaxTotal(maxConnectionsTotal);

        // The reuse strategy and the keep-alive strategy both follow tryKeepAlive. With false,
        // every connection is closed after one exchange. Worker threads are named from the base
        // id, for example connection-7-0 and then connection-7-1.
        client = clientBuilder
                .setConnectionManager(connectionManager)
                .setConnectionReuseStrategy(tryKeepAlive ? new DefaultConnectionReuseStrategy() : NoConnectionReuseStrategy.INSTANCE)
                .setThreadFactory(new ThreadFactoryBuilder().setNameFormat("connection-" + id + "-%d").build())
                .setUserAgent("FF Async Client")
                .setDefaultIOReactorConfig(ioReactorConfig)
                .setDefaultRequestConfig(requestConfig)
                .setKeepAliveStrategy(ClientHelper.getKeepAliveStrategy(tryKeepAlive))
                .build();

        // The library rejects requests on a client that was not started, so start happens before
        // the constructor returns.
        client.start();

        this.retryHandler = retryHandler;
    }

    /**
     * Converts the Joda connect and socket timeouts to int milliseconds for a RequestConfig (10
     * seconds becomes 10000). It then delegates with the shared JMX metrics instance.
     */
    public ApacheAsyncHttpClient(HttpAsyncClientBuilder clientBuilder, MonitorableDnsResolver dnsResolver,
                                 ReadableDuration connectTimeout, ReadableDuration socketTimeout,
                                 ReadableDuration timeoutCheckInterval, boolean tryKeepAlive,
                                 int ioThreadCount, int maxConnectionsPerRoute, int maxConnectionsTotal,
                                 RetryHandler retryHandler, Registry<SchemeIOSessionStrategy> schemeRegistry,
                                 FailureDetector failureDetector, List<AsyncRequestInterceptor> interceptors,
                                 ExecutorService executor, String clientName) throws IOReactorException {

        this(clientBuilder, dnsResolver, RequestConfig.custom()
                        .setConnectTimeout((int) connectTimeout.getMillis())
                        .setSocketTimeout((int) socketTimeout.getMillis()).build(), timeoutCheckInterval, tryKeepAlive, ioThreadCount, maxConnectionsPerRoute,
                maxConnectionsTotal, retryHandler, schemeRegistry, failureDetector, interceptors, executor, DefaultClientMetricsWithJmx.INSTANCE, clientName
        );
    }

    /**
     * Builds a FailoverDnsResolver from the hosts pool, the selection strategy, the down threshold
     * and the host retry delay, and passes it as the resolver. The timeouts are converted to
     * milliseconds the same way as in the constructor above.
     */
    @Deprecated
    public ApacheAsyncHttpClient(HttpAsyncClientBuilder clientBuilder, ReadableDuration connectTimeout,
                                 ReadableDuration socketTimeout, ReadableDuration timeoutCheckInterval,
                                 boolean tryKeepAlive, int ioThreadCount, int maxConnectionsPerRoute,
                                 int maxConnectionsTotal, RetryHandler retryHandler,
                                 HostsPool hostsPool, HostSelectionStrategy hostSelectionStrategy,
                                 Registry<SchemeIOSessionStrategy> schemeRegistry,
                                 FailureDetector failureDetector, List<AsyncRequestInterceptor> interceptors,
                                 double downThreshold, ReadableDuration hostRetryDelay, ExecutorService executor,
                                 ClientMetrics clientMetrics, String clientName) throws IOReactorException {

        this(clientBuilder,
                new FailoverDnsResolver(hostsPool, hostSelectionStrategy, downThreshold, hostRetryDelay, clientMetrics),
                RequestConfig.custom()
                        .setConnectTimeout((int) connectTimeout.getMillis())
                        .setSocketTimeout((int) socketTimeout.getMillis()).build(),
                timeoutCheckInterval, tryKeepAlive, ioThreadCount, maxConnectionsPerRoute, maxConnectionsTotal, retryHandler, schemeRegistry, failureDetector, interceptors, executor, clientMetrics, clientName
        );
    }

    /**
     * Always maps http to a plain session strategy. https is mapped only when an SSLContext is
     * given, so a registry built from null has no https entry. A null verifier falls back to
     * BrowserCompatHostnameVerifier.
     */
    public static Registry<SchemeIOSessionStrategy> defaultRegistry(SSLContext sslContext, X509HostnameVerifier hostnameVerifier) {
        RegistryBuilder<SchemeIOSessionStrategy> builder = RegistryBuilder.<SchemeIOSessionStrategy>create().register("http", NoopIOSessionStrategy.INSTANCE);
        if (sslContext != null) {
            builder.register("https", new SSLIOSessionStrategy(sslContext, hostnameVerifier != null ? hostnameVerifier : new BrowserCompatHostnameVerifier()) {
                // Logger named after SSLIOSessionStrategy, so its level is set with the library's
                // own logging category.
                private Logger LOG = LoggerFactory.getLogger(SSLIOSessionStrategy.class);
                @Override
                protected void verifySession(HttpHost host, IOSession iosession, SSLSession sslsession) throws SSLException {
                    // deal with hosts that are accessed through IP address instead of hostname
                    try {
                        // When the host carries an InetAddress, it is rebuilt with that address's
                        // host name so the verifier compares the certificate with a name, not a
                        // bare IP. getHostName may do a reverse lookup when the address was made
                        // without a name. Any exception here keeps the original host, and
                        // verification still runs.
                        InetAddress address = host.getAddress();
                        if (address != null) {
                            String hostName = address.getHostName();
                            if (StringUtils.isNotBlank(hostName)) {
                                host = new HttpHost(hostName, host.getPort(), host.getSchemeName());
                            }
                        }
                    } catch (Exception ignored) {}
                    // The cast assumes X.509 peer certificates. getPeerCertificates throws an
                    // SSLException subtype when the peer is unverified, and that exception
                    // propagates out of verifySession.
                    X509Certificate[] chain = (X509Certificate[]) sslsession.getPeerCertificates();

                    // Trace level logs the whole chain; debug logs only the subject of the first
                    // certificate, or nothing when the chain is empty.
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Verifying host '" + host.getHostName() + "' against given SSL certificate:" + Arrays.toString(chain));
                    } else if (LOG.isDebugEnabled()) {
                        LOG.debug("Verifying host '" + host.getHostName() + "' against given SSL certificate " + (ArrayUtils.isNotEmpty(chain) ? ("[" + chain[0].getSubjectDN() + "]") :""));
                    }
                    // The real hostname check is delegated. The success message is logged only
                    // when it returns without throwing.
                    super.verifySession(host, iosession, sslsession);
                    LOG.debug("SSL certificate has been verified");
                }
            });
        }
        return builder.build();
    }

    /**
     * Same as the two-argument form with the browser-compatible verifier made explicit.
     */
    public static Registry<SchemeIOSessionStrategy> defaultRegistry(SSLContext sslContext) {
        return defaultRegistry(sslContext, new BrowserCompatHostnameVerifier());
    }

    /**
     * Opens the key store at certFile and builds an SSLContext from it, using the same password
     * for the store and for its keys. The password must not be null, because toCharArray is called
     * on it.
     */
    public static Registry<SchemeIOSessionStrategy> defaultRegistry(Path certFile, String password) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException, CertificateException {
        return defaultRegistry(ClientHelper.createSSLContext(ClientHelper.openKeyStore(certFile, password), password.toCharArray()), new BrowserCompatHostnameVerifier());
    }

    /**
     * Delegates to the three-argument execute, passing FailureDetector.acceptAll() as the
     * detector.
     */
    @Override
    public ChainableFuture<HttpResponse> execute(HttpRequest request, AsyncHandler handler) throws ClientException {
        return execute(request, handler, FailureDetector.acceptAll());
    }

    /**
     * Builds the Apache request for one attempt against an address already chosen. The returned
     * InternalHttpRequest keeps the original request, the Apache request and that address together
     * for handleSingleRequest.
     */
    protected InternalHttpRequest<HttpRequestBase> toFinalRequest(HttpRequestWithContext request, InetSocketAddress address) {
        final URI requestUri = request.getUri();

        HttpRequestBase httpRequest;
        // Only GET, POST, DELETE and PUT are mapped. Any other type is logged at debug level and
        // rejected with IllegalArgumentException before anything is sent.
        switch (request.getType()) {
            case GET:
                httpRequest = new HttpGet(requestUri);
                break;
            case POST:
                httpRequest = new HttpPost(requestUri);
                break;
            case DELETE:
                httpRequest = new HttpDelete(requestUri);
                break;
            case PUT:
                httpRequest = new HttpPut(requestUri);
                break;
            default:
                LOG.debug("Undefined request type used: " + request.getType().name());
                throw new IllegalArgumentException("Undefined request type used: " + request.getType().name());
        }
        byte[] payload = request.getPayload();
        // Only entity-enclosing requests (here POST and PUT) get a body, so a payload on GET or
        // DELETE is not sent. A null or zero-length payload leaves no entity at all.
        if (httpRequest instanceof HttpEntityEnclosingRequest && payload != null && payload.length > 0) {
            final ByteArrayEntity entity = new ByteArrayEntity(payload);
            // The chunked flag comes from the logical request; when it is false, the entity's byte
            // length is sent as the content length.
            entity.setChunked(request.isChunked());
            ((HttpEntityEnclosingRequest) httpRequest).setEntity(entity);
        }

        // set headers
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            // addHeader appends. Each map key gives one header, but a Host header from the map is
            // replaced below.
            httpRequest.addHeader(header.getKey(), header.getValue());
        }

        // set timeouts
        if (request.getConnectionTimeout() != Duration.ZERO || request.getSocketTimeout() != Duration.ZERO) {
            final RequestConfig.Builder requestConfig = RequestConfig.custom();
            if (request.getConnectionTimeout() != Duration.ZERO) {
                requestConfig.setConnectTimeout((int) request.getConnectionTimeout().getMillis());
            }
            if (request.getSocketTimeout() != Duration.ZERO) {
                requestConfig.setSocketTimeout((int) request.getSocketTimeout().getMillis());
            }
            httpRequest.setConfig(requestConfig.build());
        }

        // Set after the caller's headers so it always wins. The value is the socket address's host
        // name: the name it was created with, or a reverse lookup result when it was created from
        // an IP alone.
        httpRequest.setHeader("Host", address.getHostName());

        // Pairs the original request, the Apache request and the target address, so callbacks can
        // read the request id and contexts.
        return InternalHttpRequest.create(request, httpRequest, address);
    }

    /**
     * Bridges the library's callback to a future. The returned future succeeds, fails or is
     * cancelled exactly as the underlying exchange does. It does not retry; it only reports the
     * outcome of this one attempt.
     */
    protected ChainableFuture<HttpResponseWithContext> handleSingleRequest(final InternalHttpRequest<HttpRequestBase> request) {

        final SettableFuture<HttpResponseWithContext> finalRes = SettableFuture.create();

        // The HttpHost carries the resolved InetAddress, so the pool's resolveRemoteAddress
        // connects to that address without a new lookup. The scheme from the request URI picks the
        // http or https strategy in the registry.
        final HttpHost httpHost = new HttpHost(request.getSocketAddress().getAddress(), request.getSocketAddress().getPort(), request.getUri().getScheme());

        // Started before execute, so the measured time includes waiting for a pooled connection as
        // well as the exchange itself.
        final Stopwatch stopwatch = Stopwatch.createStarted();

        LOG.trace("Executing request by underlying client (request ID " + request.getOriginalRequest().getId() + ")");
        // The callbacks run on the library's I/O threads, so they only build values and complete
        // finalRes; any further work is left to whoever listens on the returned future.
        client.execute(httpHost, request.getFinalrequest(), new FutureCallback<org.apache.http.HttpResponse>() {
            @Override
            public void completed(org.apache.http.HttpResponse result) {
                // The log string is built even when trace is off, so stop() always runs here. The
                // elapsed call below then reads this stopped value rather than a later time.
                LOG.trace("Completing internal async handler after " + TimeConverter.convertNanosWithUnit(stopwatch.stop(), TimeUnit.MILLISECONDS));

                final HttpRequestWithContext originalRequest = request.getOriginalRequest();

                // The response records the URI, the actual address used, the request id, the
                // elapsed nanoseconds and the original request contexts, so callers can tell which
                // host answered and how long it took.
                final HttpResponseWithContext response = ClientHelper.toHttpResponse(
                        request.getUri(),
                        httpHost.getAddress(),
                        originalRequest.getId(),
                        stopwatch.elapsed(TimeUnit.NANOSECONDS),
                        originalRequest.getRequestContexts(),
                        result
                );

                finalRes.set(response);
            }

            @Override
            public void failed(Exception ex) {
                // The library's exception is passed through unchanged as the future's failure.
                LOG.trace("Failing internal async handler of request " + request.getOriginalRequest().getId() + " after " + TimeConverter.convertNanosWithUnit(stopwatch.stop(), TimeUnit.MILLISECONDS));
                finalRes.setException(ex);
            }

            @Override
            public void cancelled() {
                LOG.trace("Cancelling internal async handler of request" + request.getOriginalRequest().getId() + " after " + TimeConverter.convertNanosWithUnit(stopwatch.stop(), TimeUnit.MILLISECONDS));
                // A cancellation inside the library cancels the returned future too, so listeners
                // see it as cancelled rather than failed.
                finalRes.cancel(true);
            }
        });

        // Wraps the settable future so callers get the chaining API while completion stays in the
        // callback above.
        return new ChainableFuture<>(finalRes);
    }

    @Override
    protected void closeClient() throws IOException {
        // Closes the client started in the constructor.
        client.close();
    }

    /**
     * Exposes the live pool, so callers can change limits or read per-route statistics after
     * construction.
     */
    public PoolingNHttpClientConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * Returns the started client itself, so requests sent through it bypass the base pipeline.
     */
    public HttpAsyncClient getUnderlyingClient() {
        return client;
    }

    /**
     * Connections currently lent to requests, summed over all routes.
     */
    @JMXProperty(name = "connectionsLeasedCount")
    public int getLeasedConnections() {
        return connectionManager.getTotalStats().getLeased();
    }

    /**
     * Idle pooled connections ready for reuse, summed over all routes.
     */
    @JMXProperty(name = "connectionsAvailableCount")
    public int getAvailableConnections() {
        return connectionManager.getTotalStats().getAvailable();
    }

    /**
     * The total limit the pool reports, set from maxConnectionsTotal unless changed later through
     * getConnectionManager.
     */
    @JMXProperty(name = "connectionsMaxCount")
    public int getMaxConnections() {
        return connectionManager.getTotalStats().getMax();
    }

    /**
     * Requests waiting for a connection because a per-route or total limit is reached.
     */
    @JMXProperty(name = "connectionsPendingCount")
    public int getPendingConnections() {
        return connectionManager.getTotalStats().getPending();
    }

    /**
     * Collects settings for the deprecated hosts-pool constructor. Each setter returns this for
     * chaining, and where two setters touch the same setting, the later call wins.
     */
    @Deprecated
    public static class Builder {

        /**
         * Appended to by both addInterceptors overloads in call order; the same list is passed to
         * the constructor.
         */
        private final List<AsyncRequestInterceptor> interceptors = new LinkedList<>();
        private HttpAsyncClientBuilder clientBuilder = HttpAsyncClientBuilder.create();
        private HostsPool hostsPool = null;
        private HostSelectionStrategy hostSelectionStrategy = HostSelectionStrategy.ROUND_ROBIN;
        /**
         * Without setSSLContext or setSchemeRegistry, the registry has no https entry.
         */
        private Registry<SchemeIOSessionStrategy> schemeRegistry = defaultRegistry((SSLContext) null);
        private FailureDetector failureDetector = new StandardFailureDetector();
        private double downThreshold = 0.1;
        private ReadableDuration hostRetryDelay = Duration.standardMinutes(2);
        private RetryHandler retryHandler = new DefaultRetryHandler(3);
        private ReadableDuration connectTimeout = Duration.standardSeconds(10), socketTimeout = Duration.standardSeconds(10);
        private ReadableDuration timeoutCheckInterval = Duration.millis(200);
        /**
         * Twice the processor count, for example 8 I/O threads on a 4-core machine.
         */
        private int ioThreadCount = Runtime.getRuntime().availableProcessors() * 2;
        private int maxConnectionsPerRoute = 100;
        private int maxConnectionsTotal = 200;
        private boolean keepalive = true;
        private ExecutorService executor = FutureUtils.futuresExecutor();
        private String name = "";

        public static Builder create() {
            return new Builder();
        }

        public Builder setClientBuilder(HttpAsyncClientBuilder clientBuilder) {
            this.clientBuilder = clientBuilder;
            return this;
        }

        /**
         * May stay null; build then uses an empty DnsHostsPool.
         */
        public Builder setHostsPool(HostsPool hostsPool) {
            this.hostsPool = hostsPool;
            return this;
        }

        public Builder setHostSelectionStrategy(HostSelectionStrategy hostSelectionStrategy) {
            this.hostSelectionStrategy = hostSelectionStrategy;
            return this;
        }

        public Builder setSchemeRegistry(Registry<SchemeIOSessionStrategy> schemeRegistry) {
            this.schemeRegistry = schemeRegistry;
            return this;
        }

        public Builder setFailureDetector(FailureDetector failureDetector) {
            this.failureDetector = failureDetector;
            return this;
        }

        /**
         * Passed unchanged to FailoverDnsResolver, together with the host retry delay.
         */
        public Builder setDownThreshold(double downThreshold) {
            this.downThreshold = downThreshold;
            return this;
        }

        public Builder setHostRetry(ReadableDuration hostRetryDelay) {
            this.hostRetryDelay = hostRetryDelay;
            return this;
        }

        /**
         * Replaces the whole scheme registry, including one set earlier by setSchemeRegistry; a
         * later setSchemeRegistry call replaces this one in turn.
         */
        public Builder setSSLContext(SSLContext sslContext) {
            schemeRegistry = defaultRegistry(sslContext);
            return this;
        }

        public Builder setConnectTimeout(ReadableDuration connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setSocketTimeout(ReadableDuration socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public Builder setTimeoutCheckInterval(ReadableDuration timeoutCheckInterval) {
            this.timeoutCheckInterval = timeoutCheckInterval;
            return this;
        }

        public Builder setExecutor(ExecutorService executor) {
            this.executor = executor;
            return this;
        }

        /**
         * Shorthand for setRetryHandler with a DefaultRetryHandler; whichever of the two is called
         * last decides the handler.
         */
        public Builder setMaxRetries(int maxRetries) {
            return setRetryHandler(new DefaultRetryHandler(maxRetries));
        }

        public Builder setRetryHandler(RetryHandler retryHandler) {
            this.retryHandler = retryHandler;
            return this;
        }

        public Builder setIoThreadCount(int ioThreadCount) {
            this.ioThreadCount = ioThreadCount;
            return this;
        }

        public Builder setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
            this.maxConnectionsPerRoute = maxConnectionsPerRoute;
            return this;
        }

        public Builder setMaxConnectionsTotal(int maxConnectionsTotal) {
            this.maxConnectionsTotal = maxConnectionsTotal;
            return this;
        }

        public Builder addInterceptors(List<AsyncRequestInterceptor> interceptors) {
            this.interceptors.addAll(interceptors);
            return this;
        }

        /**
         * Same as the list form, keeping argument order.
         */
        public Builder addInterceptors(AsyncRequestInterceptor ... interceptors) {
            return addInterceptors(Arrays.asList(interceptors));
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Each timeout must be strictly longer than the check interval, or
         * IllegalArgumentException is thrown before anything is built. With the defaults, 10 s
         * against 200 ms passes; an interval of 15 s fails the connect check first.
         */
        public ApacheAsyncHttpClient build() throws IOReactorException {

            Preconditions.checkArgument(connectTimeout.isLongerThan(timeoutCheckInterval), "Timeout check interval is higher than connectTimeout (%s > %s)", timeoutCheckInterval, connectTimeout);
            Preconditions.checkArgument(socketTimeout.isLongerThan(timeoutCheckInterval), "Timeout check interval is higher than socketTimeout (%s > %s)", timeoutCheckInterval, socketTimeout);

            // Fills in an empty pool so the FailoverDnsResolver never gets a null pool. The field
            // itself changes, so a later build call reuses that same pool.
            if (hostsPool == null) {
                hostsPool = DnsHostsPool.empty();
            }
            // Calls the deprecated constructor, which wraps the pool in a FailoverDnsResolver and
            // always uses the shared JMX metrics instance.
            return new ApacheAsyncHttpClient(
                    clientBuilder,
                    connectTimeout, socketTimeout,
                    timeoutCheckInterval,
                    keepalive,
                    ioThreadCount,
                    maxConnectionsPerRoute, maxConnectionsTotal,
                    retryHandler,
                    hostsPool, hostSelectionStrategy,
                    schemeRegistry,
                    failureDetector,
                    interceptors,
                    downThreshold, hostRetryDelay,
                    executor,
                    DefaultClientMetricsWithJmx.INSTANCE,
                    name
            );
        }
    }

    /**
     * Same role as Builder, but takes a ready resolver and uses the constructor that converts Joda
     * timeouts. It has no host pool, selection strategy, down threshold or host retry settings.
     */
    @Deprecated
    public static class BuilderWithDnsResolver {
        private final List<AsyncRequestInterceptor> interceptors = new LinkedList<>();
        private HttpAsyncClientBuilder clientBuilder = HttpAsyncClientBuilder.create();
        private Registry<SchemeIOSessionStrategy> schemeRegistry = defaultRegistry((SSLContext) null);
        private FailureDetector failureDetector = new StandardFailureDetector();
        private RetryHandler retryHandler = new DefaultRetryHandler(3);
        private ReadableDuration connectTimeout = Duration.standardSeconds(10), socketTimeout = Duration.standardSeconds(10);
        private ReadableDuration timeoutCheckInterval = Duration.millis(200);
        private int ioThreadCount = Runtime.getRuntime().availableProcessors() * 2;
        private int maxConnectionsPerRoute = 100;
        private int maxConnectionsTotal = 200;
        private boolean keepalive = true;
        /**
         * Set only through the constructor or create and passed through to the client unchanged.
         */
        private MonitorableDnsResolver dnsResolver;
        private ExecutorService executor = FutureUtils.futuresExecutor();
        private String name = "";

        public BuilderWithDnsResolver(MonitorableDnsResolver dnsResolver) {
            this.dnsResolver = dnsResolver;
        }

        public static BuilderWithDnsResolver create(MonitorableDnsResolver dnsResolver) {
            return new BuilderWithDnsResolver(dnsResolver);
        }

        public BuilderWithDnsResolver setClientBuilder(HttpAsyncClientBuilder clientBuilder) {
            this.clientBuilder = clientBuilder;
            return this;
        }

        public BuilderWithDnsResolver setSchemeRegistry(Registry<SchemeIOSessionStrategy> schemeRegistry) {
            this.schemeRegistry = schemeRegistry;
            return this;
        }

        public BuilderWithDnsResolver setFailureDetector(FailureDetector failureDetector) {
            this.failureDetector = failureDetector;
            return this;
        }

        /**
         * Replaces any registry set earlier, as in Builder; whichever call comes last decides the
         * registry.
         */
        public BuilderWithDnsResolver setSSLContext(SSLContext sslContext) {
            schemeRegistry = defaultRegistry(sslContext);
            return this;
        }

        public BuilderWithDnsResolver setConnectTimeout(ReadableDuration connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public BuilderWithDnsResolver setSocketTimeout(ReadableDuration socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public BuilderWithDnsResolver setTimeoutCheckInterval(ReadableDuration timeoutCheckInterval) {
            this.timeoutCheckInterval = timeoutCheckInterval;
            return this;
        }

        /**
         * Replaced by any later setRetryHandler call, and the reverse also holds.
         */
        public BuilderWithDnsResolver setMaxRetries(int maxRetries) {
            return setRetryHandler(new DefaultRetryHandler(maxRetries));
        }

        public BuilderWithDnsResolver setRetryHandler(RetryHandler retryHandler) {
            this.retryHandler = retryHandler;
            return this;
        }

        public BuilderWithDnsResolver setIoThreadCount(int ioThreadCount) {
            this.ioThreadCount = ioThreadCount;
            return this;
        }

        public BuilderWithDnsResolver setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
            this.maxConnectionsPerRoute = maxConnectionsPerRoute;
            return this;
        }

        public BuilderWithDnsResolver setMaxConnectionsTotal(int maxConnectionsTotal) {
            this.maxConnectionsTotal = maxConnectionsTotal;
            return this;
        }

        public BuilderWithDnsResolver addInterceptors(List<AsyncRequestInterceptor> interceptors) {
            this.interceptors.addAll(interceptors);
            return this;
        }

        public BuilderWithDnsResolver addInterceptors(AsyncRequestInterceptor ... interceptors) {
            return addInterceptors(Arrays.asList(interceptors));
        }

        public BuilderWithDnsResolver setExecutor(ExecutorService executor) {
            this.executor = executor;
            return this;
        }

        public BuilderWithDnsResolver setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Applies the same check as Builder: both timeouts must exceed the check interval, else
         * IllegalArgumentException is thrown.
         */
        public ApacheAsyncHttpClient build() throws IOReactorException {

            Preconditions.checkArgument(connectTimeout.isLongerThan(timeoutCheckInterval), "Timeout check interval is higher than connectTimeout (%s > %s)", timeoutCheckInterval, connectTimeout);
            Preconditions.checkArgument(socketTimeout.isLongerThan(timeoutCheckInterval), "Timeout check interval is higher than socketTimeout (%s > %s)", timeoutCheckInterval, socketTimeout);

            // Calls the convenience constructor, which converts the timeouts to milliseconds and
            // adds the shared JMX metrics instance.
            return new ApacheAsyncHttpClient(
                    clientBuilder,
                    dnsResolver,
                    connectTimeout, socketTimeout,
                    timeoutCheckInterval,
                    keepalive,
                    ioThreadCount,
                    maxConnectionsPerRoute, maxConnectionsTotal,
                    retryHandler,
                    schemeRegistry,
                    failureDetector,
                    interceptors,
                    executor,
                    name
            );
        }
    }
}
