package com.avast.client.sync;

import com.avast.client.api.FailureDetector;
import com.avast.client.api.HostsPool;
import com.avast.client.api.MonitorableDnsResolver;
import com.avast.client.api.RetryHandler;
import com.avast.client.api.base.ClientsSyncBase;
import com.avast.client.api.defaultimpl.DefaultRetryHandler;
import com.avast.client.api.defaultimpl.DnsHostsPool;
import com.avast.client.api.defaultimpl.HttpRequestWithContext;
import com.avast.client.api.defaultimpl.HttpResponseWithContext;
import com.avast.client.api.defaultimpl.InternalHttpRequest;
import com.avast.client.api.defaultimpl.StandardFailureDetector;
import com.avast.client.api.interceptors.SyncRequestInterceptor;
import com.avast.client.failover.FailoverDnsResolver;
import com.avast.client.failover.HostSelectionStrategy;
import com.avast.client.helper.ClientHelper;
import com.avast.client.jmx.ClientMetrics;
import com.avast.client.jmx.DefaultClientMetricsWithJmx;
import com.avast.jmx.JMXProperty;
import com.avast.utils.TimeConverter;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.ThreadSafe;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.joda.time.Duration;
import org.joda.time.ReadableDuration;

/**
 * Base class of synchronous client implemented above Apache HttpClient.
 * <p>
 * Get the client via {@link #getUnderlyingClient()} to do more advanced stuff.
 */
@ThreadSafe
public class ApacheSyncHttpClient extends ClientsSyncBase<HttpRequestBase> {

	protected final CloseableHttpClient client;
	protected final PoolingHttpClientConnectionManager connectionManager;

	/**
	 * Default constructor.
	 *
	 * @param clientBuilder Final, pre-configured HttpClientBuilder - must not be a null
	 * @param dnsResolver DnsResolver, the responsibility of this class:
	 * <li>Count successful server requests
	 * <li>Count failed server requests
	 * <li>Count timeouts
	 * <li>Count any other errors
	 * <li>Mark hosts as down and up
	 * @param requestConfig Default request configuration for Apache HttpClient.
	 * @param tryKeepAlive if true, keep-alive will be used. TCP connections will be reused and kept in connection
	 * pool for future use.
	 * @param maxConnectionsPerRoute Number of connections maintained to single server. Not important if keep-alive is
	 *                               not used.
	 * @param maxConnectionsTotal Number of connections maintained to entire cluster. Not important if keep-alive is not
	 *                               used.
     * @param retryHandler Retry handler.
	 * @param schemeRegistry Apache HttpClient specific mapping of URI protocol -> SSLConnectionSocketFactory.
	 *                       You can use defaultRegistry() to get default ones.
	 * @param failureDetector Failure detector specifies how a failure of an HTTP request is identified.
	 * @param interceptors List of interceptors that are executed prior to sending the request
	 */
	public ApacheSyncHttpClient(
			HttpClientBuilder clientBuilder,
			MonitorableDnsResolver dnsResolver,
			RequestConfig requestConfig,
			boolean tryKeepAlive,
			int maxConnectionsPerRoute,
			int maxConnectionsTotal,
			RetryHandler retryHandler,
			Registry<ConnectionSocketFactory> schemeRegistry,
			FailureDetector failureDetector,
            List<SyncRequestInterceptor> interceptors,
			ClientMetrics clientMetrics,
			String clientName) {
		// The failure detector and retry handler are assigned after super returns.
		super(dnsResolver, clientName, interceptors, null, clientMetrics);
		this.failureDetector = failureDetector;

		// Connection limits are counted per route. A route here follows the resolved address, port
		// and scheme, because requests target the resolved address. With 100 per route and 200 in
		// total, at most two hosts can each hold 100 connections at once.
		connectionManager = new PoolingHttpClientConnectionManager(schemeRegistry);
		connectionManager.setDefaultMaxPerRoute(maxConnectionsPerRoute);
		connectionManager.setMaxTotal(maxConnectionsTotal);

		client = clientBuilder
				.setConnectionManager(connectionManager)
				.setConnectionReuseStrategy(tryKeepAlive ? new DefaultConnectionReuseStrategy() : NoConnectionReuseStrategy.INSTANCE)
				.setUserAgent("FF Client")
				.setDefaultRequestConfig(requestConfig)
				.setDefaultSocketConfig(SocketConfig.custom()
						.setSoKeepAlive(tryKeepAlive)
						.setSoTimeout(requestConfig.getSocketTimeout())
						.build())
				.setKeepAliveStrategy(ClientHelper.getKeepAliveStrategy(tryKeepAlive))
				.build();

		// Assigned last. Nothing in this constructor reads it.
		this.retryHandler = retryHandler;

	}

	/**
	 * Constructor that doesn't need Apache RequestConfig
	 * @param clientBuilder Final, pre-configured HttpClientBuilder - must not be a null
	 * @param dnsResolver DnsResolver, the responsibility of this class:
	 * <li>Count successful server requests
	 * <li>Count failed server requests
	 * <li>Count timeouts
	 * <li>Count any other errors
	 * <li>Mark hosts as down and up
	 * @param connectTimeout Timeout for connect operation.
	 * @param socketTimeout Timeout of established connections.
	 * @param tryKeepAlive if true, keep-alive will be used. TCP connections will be reused and kept in connection
	 *                     pool for future use.
	 * @param maxConnectionsPerRoute Number of connections maintained to single server. Not important if keep-alive is
	 *                               not used.
	 * @param maxConnectionsTotal Number of connections maintained to entire cluster. Not important if keep-alive is not
	 *                               used.
     * @param retryHandler Retry handler.
	 * @param schemeRegistry Apache HttpClient specific mapping of URI protocol -> SSLConnectionSocketFactory.
	 *                       You can use defaultRegistry() to get default ones.
	 * @param failureDetector Failure detector specifies how a failure of an HTTP request is identified.
	 * @param interceptors List of interceptors that are executed prior to sending the request
	 */
	public ApacheSyncHttpClient(HttpClientBuilder clientBuilder,
								MonitorableDnsResolver dnsResolver,
								ReadableDuration connectTimeout,
								ReadableDuration socketTimeout,
								boolean tryKeepAlive,
								int maxConnectionsPerRoute,
								int maxConnectionsTotal,
								RetryHandler retryHandler,
								Registry<ConnectionSocketFactory> schemeRegistry,
								FailureDetector failureDetector,
								List<SyncRequestInterceptor> interceptors,
								String clientName) {
		// Every client built through this constructor reports to the shared
		// DefaultClientMetricsWithJmx.INSTANCE.
		this(clientBuilder, dnsResolver,
				RequestConfig.custom()
						.setConnectTimeout((int)connectTimeout.getMillis())
						.setSocketTimeout((int)socketTimeout.getMillis())
						.build(),
				tryKeepAlive,
				maxConnectionsPerRoute,
				maxConnectionsTotal,
                retryHandler, schemeRegistry,
				failureDetector,
				interceptors,
				DefaultClientMetricsWithJmx.INSTANCE,
				clientName);
	}

	/**
	 * Constructor creating a failover DNS resolver over the given hosts pool, using the statically created
	 * DefaultClientMetricsWithJmx instance.
	 *
	 * @param clientBuilder Final, pre-configured HttpClientBuilder - must not be a null
	 * @param connectTimeout Timeout for connect operation.
	 * @param socketTimeout Timeout of established connections.
	 * @param tryKeepAlive if true, keep-alive will be used. TCP connections will be reused and kept in connection
	 *                     pool for future use.
	 * @param maxConnectionsPerRoute Number of connections maintained to single server. Not important if keep-alive is
	 *                               not used.
	 * @param maxConnectionsTotal Number of connections maintained to entire cluster. Not important if keep-alive is not
	 *                               used.
	 * @param retryHandler Retry handler.
	 * @param hostsPool Static or dynamic hosts list.
	 * @param hostSelectionStrategy Strategy used to select host.
	 * @param schemeRegistry Apache HttpClient specific mapping of URI protocol -> SSLConnectionSocketFactory.
	 *                       You can use defaultRegistry() to get default ones.
	 * @param failureDetector Failure detector specifies how a failure of an HTTP request is identified.
	 * @param downThreshold Ratio of failed requests (expressed as float number between 0 and 1) to consider the host
	 *                         inactive.
	 * @param hostRetryDelay When the host is marked as down, when it will appear again in the load balancing pool to
	 *                       test, if host is up?
	 * @param interceptors List of interceptors that are executed prior to sending the request
	 * @see #defaultRegistry(SSLContext, X509HostnameVerifier)
	 */
	@Deprecated
	public ApacheSyncHttpClient(HttpClientBuilder clientBuilder,
								ReadableDuration connectTimeout,
								ReadableDuration socketTimeout,
								boolean tryKeepAlive,
								int maxConnectionsPerRoute,
								int maxConnectionsTotal,
								RetryHandler retryHandler,
								HostsPool hostsPool,
								HostSelectionStrategy hostSelectionStrategy,
								Registry<ConnectionSocketFactory> schemeRegistry,
								FailureDetector failureDetector,
								double downThreshold,
								ReadableDuration hostRetryDelay,
								List<SyncRequestInterceptor> interceptors,
								String clientName) {
		// The failover resolver reports to the same shared metrics instance as the client.
		// downThreshold is a ratio between 0 and 1.
		this(clientBuilder,
				new FailoverDnsResolver(hostsPool,  hostSelectionStrategy, downThreshold, hostRetryDelay, DefaultClientMetricsWithJmx.INSTANCE),
				connectTimeout,
				socketTimeout,
				tryKeepAlive,
				maxConnectionsPerRoute,
				maxConnectionsTotal,
				retryHandler,
				schemeRegistry,
				failureDetector,
				interceptors,
				clientName);
	}

	/**
	 * Creates default scheme registry (socket factory) (with configuration for HTTPs), that should be passed to client.
	 * @param sslContext SSL context to use for HTTPs traffic. Can be null - in that case, HTTPs won't work at all.
	 * @param hostnameVerifier SSL verifier for hostname. Can be null - in that case, BrowserCompatHostnameVerifier is used.
	 */
	public static Registry<ConnectionSocketFactory> defaultRegistry(SSLContext sslContext, X509HostnameVerifier hostnameVerifier) {
		// One registry can be shared by several clients, since each client builds its own
		// connection manager over it.
		RegistryBuilder<ConnectionSocketFactory> b = RegistryBuilder.create();

		b.register("http", PlainConnectionSocketFactory.INSTANCE);
		if (sslContext != null) {
			// The https factory is registered only when an SSL context is given; without it only
			// "http" is in the registry, so https URIs have no socket factory. A null verifier
			// falls back to BrowserCompatHostnameVerifier.
			b.register("https", new SSLConnectionSocketFactory(sslContext, hostnameVerifier != null ? hostnameVerifier : new BrowserCompatHostnameVerifier()) {
				@Override
				public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context) throws IOException {
					try {
						// The HttpHost built in handleSingleRequest carries an already resolved
						// InetAddress. Here its host name replaces the one in HttpHost, and the
						// verifier checks the server certificate against that name. The port and
						// scheme are kept.
						InetAddress address = host.getAddress();
						if (address != null) { // some sort of 'hostless HttpHost' - is using custom DNS resolver also
							// InetAddress.getHostName() may do a reverse lookup when the address
							// was created without a name. A blank result leaves host and
							// remoteAddress unchanged.
							String hostName = address.getHostName();
							if (StringUtils.isNotBlank(hostName)) {
								host = new HttpHost(hostName, host.getPort(), host.getSchemeName());
								// The remote address is rebuilt from the same InetAddress and
								// port, so it still matches the rewritten host.
								remoteAddress = new InetSocketAddress(address, host.getPort());
							}
						}
					} catch (Exception e) {
						// ignored - the original host and address are used
					}
					// When the rewrite fails with any exception, the connection goes to the host
					// and address as passed in.
					return super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
				}
			});
		}
		return b.build();
	}

	/**
	 * Creates default scheme registry (socket factory) (with configuration for HTTPs), that should be passed to client.
	 * @param certFile Certificate file containing a private key for HTTPS client authentication.
	 * @param password Password of cert file.
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws KeyManagementException
	 * @throws IOException
	 * @throws CertificateException
	 */
	public static Registry<ConnectionSocketFactory> defaultRegistry(Path certFile, String password)
			throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException, CertificateException {
		// The keystore at certFile is opened with the given password. The resulting context is
		// used with a BrowserCompatHostnameVerifier.
		return defaultRegistry(ClientHelper.createSSLContext(
				ClientHelper.openKeyStore(certFile, password), password.toCharArray()),
				new BrowserCompatHostnameVerifier());
	}

	/**
	 * Handles single request when within connection level of execution.
	 * @param request Request
	 * @return Final response
	 * @throws IOException when the underlying client fails to execute the request
	 */
	protected HttpResponseWithContext handleSingleRequest(InternalHttpRequest<HttpRequestBase> request) throws IOException {
		// The target is the address already chosen by the DNS resolver, so the underlying client
		// connects to that address and does no lookup of its own. The URI scheme picks the socket
		// factory from the scheme registry.
		HttpHost httpHost = new HttpHost(request.getSocketAddress().getAddress(), request.getSocketAddress().getPort(), request.getUri().getScheme());
		HttpRequestWithContext originalRequest = request.getOriginalRequest();
		LOG.trace("Executing request by underlying client (ID " + originalRequest.getId() + ")");
		Stopwatch stopwatch = Stopwatch.createStarted();
		CloseableHttpResponse apacheResponse;
		// The trace in finally is written even when execute throws. Only a completed call reaches
		// the response conversion below.
		try {
			apacheResponse = client.execute(httpHost, request.getFinalrequest());
		} finally {
			LOG.trace("Client finished after " + TimeConverter.convertNanosWithUnit(stopwatch.stop(), TimeUnit.MILLISECONDS));
		}
		return ClientHelper.toHttpResponse(
				request.getUri(),
				request.getSocketAddress().getAddress(),
				originalRequest.getId(),
				stopwatch.elapsed(TimeUnit.NANOSECONDS), originalRequest.getRequestContexts(),
				apacheResponse);
	}

	/**
	 * Converts HttpRequestWithContext -> ApacheRequest.
	 *
	 * @param request Request to convert
	 * @param address Resolved address of the target host
	 * @return Internal request wrapping the Apache request
	 */
	protected InternalHttpRequest<HttpRequestBase> toFinalRequest(HttpRequestWithContext request, InetSocketAddress address) {
		HttpRequestBase result;
		URI requestUri = request.getUri();
		switch (request.getType()) {
			case GET:
				result = new HttpGet(requestUri);
				break;
			case POST:
				result = new HttpPost(requestUri);
				break;
			case DELETE:
				result = new HttpDelete(requestUri);
				break;
			case PUT:
				result = new HttpPut(requestUri);
				break;
			// Any request type other than GET, POST, DELETE and PUT is rejected before any header
			// or payload is processed.
			default:
				LOG.debug("Undefined request type used: " + request.getType().name());
				throw new IllegalArgumentException("Undefined request type used: " + request.getType().name());
		}

		byte[] payload = request.getPayload();
		// Only POST and PUT take a body here. A payload on GET or DELETE is dropped, and a null or
		// zero-length payload sets no entity.
		if (result instanceof HttpEntityEnclosingRequest && payload != null && payload.length > 0) {
			ByteArrayEntity entity = new ByteArrayEntity(payload);
			entity.setChunked(request.isChunked());
			((HttpEntityEnclosingRequest)result).setEntity(entity);
		}
		// addHeader appends, so repeated names give repeated headers and nothing set earlier is
		// replaced.
		for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
			result.addHeader(header.getKey(), header.getValue());
		}

		// per-request timeouts, if any is set, replace the client-wide request config for this request
		if (request.getConnectionTimeout() != Duration.ZERO || request.getSocketTimeout() != Duration.ZERO) {
			RequestConfig.Builder requestConfig = RequestConfig.custom();
			if (request.getConnectionTimeout() != Duration.ZERO) {
				// getMillis() returns a long narrowed to int. Timeouts must fit in int
				// milliseconds, up to 2147483647 ms (about 24.8 days).
				requestConfig.setConnectTimeout((int) request.getConnectionTimeout().getMillis());
			}
			if (request.getSocketTimeout() != Duration.ZERO) {
				requestConfig.setSocketTimeout((int) request.getSocketTimeout().getMillis());
			}
			result.setConfig(requestConfig.build());
		}

		return InternalHttpRequest.create(request, result, address);
	}

	public PoolingHttpClientConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public CloseableHttpClient getUnderlyingClient() {
		return client;
	}

	@JMXProperty(name = "connectionsLeasedCount")
	public int getLeasedConnections() {
		// These figures come from getTotalStats(), which sums over all routes, not over one host.
		return connectionManager.getTotalStats().getLeased();
	}

	@JMXProperty(name = "connectionsAvailableCount")
	public int getAvailableConnections() {
		return connectionManager.getTotalStats().getAvailable();
	}

	@JMXProperty(name = "connectionsMaxCount")
	public int getMaxConnections() {
		return connectionManager.getTotalStats().getMax();
	}

	@JMXProperty(name = "connectionsPendingCount")
	public int getPendingConnections() {
		return connectionManager.getTotalStats().getPending();
	}

    @Override
    public void closeClient() throws IOException {
        // After this call the client can no longer execute requests.
        client.close();
    }

    /**
	 * Builder class for ApacheSyncHttpClient.
	 */
	@Deprecated
	public static class Builder {
		/**
		 * addInterceptors only appends. Calling it more than once keeps all earlier interceptors,
		 * in the order they were added.
		 */
		private final List<SyncRequestInterceptor> interceptors = new ArrayList<>(10);
		private HttpClientBuilder clientBuilder = HttpClientBuilder.create();
		private HostsPool hostsPool = null;
		private HostSelectionStrategy hostSelectionStrategy = HostSelectionStrategy.ROUND_ROBIN;
		/**
		 * The default registry has no SSL context, so only plain http works until setSSLContext or
		 * setSchemeRegistry is called.
		 */
		private Registry<ConnectionSocketFactory> schemeRegistry = defaultRegistry(null, new BrowserCompatHostnameVerifier());
		private FailureDetector failureDetector = new StandardFailureDetector();
		/**
		 * A host is considered inactive once 10% of its requests fail. It is tried again after
		 * hostRetryDelay.
		 */
		private double downThreshold = 0.1d;
		private ReadableDuration hostRetryDelay = Duration.standardMinutes(2L);
		private RetryHandler retryHandler = new DefaultRetryHandler(3);
		private ReadableDuration connectTimeout = Duration.standardSeconds(10L);
		private ReadableDuration socketTimeout = Duration.standardSeconds(10L);
		private int maxConnectionsPerRoute = 100;
		private int maxConnectionsTotal = 200;
		/**
		 * No setter exists, so every client built by this builder passes true.
		 */
		private boolean keepalive = true;
        private String name = "";

		public static Builder create() {
			return new Builder();
		}

		public Builder setClientBuilder(HttpClientBuilder clientBuilder) {
			this.clientBuilder = clientBuilder;
			return this;
		}

		public Builder setHostsPool(HostsPool hostsPool) {
			this.hostsPool = hostsPool;
			return this;
		}

		public Builder setHostSelectionStrategy(HostSelectionStrategy hostSelectionStrategy) {
			this.hostSelectionStrategy = hostSelectionStrategy;
			return this;
		}

		public Builder setSchemeRegistry(Registry<ConnectionSocketFactory> schemeRegistry) {
			this.schemeRegistry = schemeRegistry;
			return this;
		}

		public Builder setFailureDetector(FailureDetector failureDetector) {
			this.failureDetector = failureDetector;
			return this;
		}

		public Builder setDownThreshold(double downThreshold) {
			this.downThreshold = downThreshold;
			return this;
		}

		public Builder setHostRetry(ReadableDuration hostRetryDelay) {
			this.hostRetryDelay = hostRetryDelay;
			return this;
		}

		/**
		 * setSSLContext and setSchemeRegistry write the same field, so the later call wins. The
		 * verifier here is always BrowserCompatHostnameVerifier.
		 */
		public Builder setSSLContext(SSLContext sslContext) {
			this.schemeRegistry = defaultRegistry(sslContext, new BrowserCompatHostnameVerifier());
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

		/**
		 * This replaces any handler set with setRetryHandler, and a later setRetryHandler replaces
		 * this one.
		 */
		public Builder setMaxRetries(int maxRetries) {
			return setRetryHandler(new DefaultRetryHandler(maxRetries));
		}

		public Builder setRetryHandler(RetryHandler retryHandler) {
			this.retryHandler = retryHandler;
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

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

		public Builder addInterceptors(List<SyncRequestInterceptor> interceptors) {
			this.interceptors.addAll(interceptors);
			return this;
		}

		public Builder addInterceptors(SyncRequestInterceptor... interceptors) {
			return addInterceptors(Arrays.asList(interceptors));
		}

		public ApacheSyncHttpClient build() {
			// Without a hosts pool, an empty DnsHostsPool is used. This also changes the builder
			// itself, so a later build reuses that pool.
			if (hostsPool == null) {
				hostsPool = DnsHostsPool.empty();
			}
			return new ApacheSyncHttpClient(
					clientBuilder,
					connectTimeout,
					socketTimeout,
					keepalive,
					maxConnectionsPerRoute,
					maxConnectionsTotal,
					retryHandler,
					hostsPool,
					hostSelectionStrategy,
					schemeRegistry,
					failureDetector,
					downThreshold,
					hostRetryDelay,
					interceptors,
					name);
		}
	}

	@Deprecated
	public static class BuilderWithDnsResolver {
		private final List<SyncRequestInterceptor> interceptors = new ArrayList<>(10);
		private HttpClientBuilder clientBuilder = HttpClientBuilder.create();
		/**
		 * As in Builder, only http is registered until an SSL context or registry is set.
		 */
		private Registry<ConnectionSocketFactory> schemeRegistry = defaultRegistry(null, new BrowserCompatHostnameVerifier());
		private FailureDetector failureDetector = new StandardFailureDetector();
		private RetryHandler retryHandler = new DefaultRetryHandler(3);
		private ReadableDuration connectTimeout = Duration.standardSeconds(10L);
		private ReadableDuration socketTimeout = Duration.standardSeconds(10L);
		private int maxConnectionsPerRoute = 100;
		private int maxConnectionsTotal = 200;
		/**
		 * No setter exists, so every client built here passes true.
		 */
		private boolean keepalive = true;
		private MonitorableDnsResolver dnsResolver;
		private String name = "";

		/**
		 * The resolver is required, since no default is created for it.
		 */
		public BuilderWithDnsResolver(MonitorableDnsResolver dnsResolver) {
			this.dnsResolver = dnsResolver;
		}

		public static BuilderWithDnsResolver create(MonitorableDnsResolver dnsResolver) {
			return new BuilderWithDnsResolver(dnsResolver);
		}

		public BuilderWithDnsResolver setClientBuilder(HttpClientBuilder clientBuilder) {
			this.clientBuilder = clientBuilder;
			return this;
		}

		public BuilderWithDnsResolver setSchemeRegistry(Registry<ConnectionSocketFactory> schemeRegistry) {
			this.schemeRegistry = schemeRegistry;
			return this;
		}

		public BuilderWithDnsResolver setFailureDetector(FailureDetector failureDetector) {
			this.failureDetector = failureDetector;
			return this;
		}

		/**
		 * Shares its field with setSchemeRegistry, so the last of the two calls decides the
		 * registry.
		 */
		public BuilderWithDnsResolver setSSLContext(SSLContext sslContext) {
			this.schemeRegistry = defaultRegistry(sslContext, new BrowserCompatHostnameVerifier());
			return this;
		}

		public BuilderWithDnsResolver setConnectTimeout(Duration connectTimeout) {
			this.connectTimeout = connectTimeout;
			return this;
		}

		public BuilderWithDnsResolver setSocketTimeout(Duration socketTimeout) {
			this.socketTimeout = socketTimeout;
			return this;
		}

		/**
		 * This overwrites the retry handler in the same way as setRetryHandler.
		 */
		public BuilderWithDnsResolver setMaxRetries(int maxRetries) {
			return setRetryHandler(new DefaultRetryHandler(maxRetries));
		}

		public BuilderWithDnsResolver setRetryHandler(RetryHandler retryHandler) {
			this.retryHandler = retryHandler;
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

		public BuilderWithDnsResolver setName(String name) {
			this.name = name;
			return this;
		}

		public BuilderWithDnsResolver addInterceptors(List<SyncRequestInterceptor> interceptors) {
			this.interceptors.addAll(interceptors);
			return this;
		}

		public BuilderWithDnsResolver addInterceptors(SyncRequestInterceptor... interceptors) {
			return addInterceptors(Arrays.asList(interceptors));
		}

		public ApacheSyncHttpClient build() {
			return new ApacheSyncHttpClient(
					clientBuilder,
					dnsResolver,
					connectTimeout,
					socketTimeout,
					keepalive,
					maxConnectionsPerRoute,
					maxConnectionsTotal,
					retryHandler,
					schemeRegistry,
					failureDetector,
					interceptors,
					name);
		}
	}
}
