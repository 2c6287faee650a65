package com.avast.client.sync.helper;

import com.avast.client.api.FailureDetector;
import com.avast.client.api.HttpRequest;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.SyncHttpClient;
import com.avast.client.api.exceptions.ClientClosedException;
import com.avast.client.api.exceptions.ClientEncryptionException;
import com.avast.client.api.exceptions.ClientIOException;
import com.avast.client.api.exceptions.ClientRegistrationException;
import com.avast.client.api.exceptions.RequestConnectException;
import com.avast.client.api.exceptions.RequestException;
import com.avast.client.api.exceptions.RequestProcessException;
import com.avast.client.helper.ClientHelper;
import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.avast.utils.TimeConverter;
import com.codahale.metrics.Meter;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parent class of all HTTP helpers
 * <p>
 * Allows sending GET and POST requests and receiving HTTP responses.
 * <p>
 * Creates metrics
 * 
 * @param <REQUEST> Type of POST request (original)
 * @param <RESPONSE> Type of response
 */
public abstract class SyncHttpHelper<REQUEST, RESPONSE> {

	/**
	 * The logger
	 */
	protected final static Logger LOG = LoggerFactory.getLogger(SyncHttpHelper.class);

	/**
	 * Meter with number of processed requests (GET and POST)
	 */
	protected final Meter processedRequests;

	/**
	 * Atomic counter of requests sent through all HTTP helpers
	 */
	@JMXProperty
	protected final static AtomicLong allHelpersRequestsCount = new AtomicLong(0);

	/**
	 * HTTP client used for underlying requests
	 */
	protected final SyncHttpClient client;

	/**
	 * Chained (additional) failure detector
	 */
	protected final FailureDetector chainedFailureDetector;

	/**
	 * URI used for requests
	 */
	protected final URI uri;

	/**
	 * Name of helper
	 */
	protected final String name;

	/**
	 * Creates the HTTP helper
	 * 
	 * @param uri URI used for requests, scheme and host part must be present
	 * @param client HTTP client used for underlying requests
	 * @param chainedFailureDetector Chained (additional) failure detector
	 * @param name Name of helper, recommended to not contain special characters as it's used for metric name creation
	 * (may be <code>null</code> or empty string)
	 * 
	 * @throws UnknownHostException If hosts is not resolvable
	 * @throws ClientClosedException If client is already closed during creation
	 */
	protected SyncHttpHelper(URI uri, SyncHttpClient client, FailureDetector chainedFailureDetector, String name)
			throws UnknownHostException {
		this.uri = uri;
		this.client = client;
		this.chainedFailureDetector = chainedFailureDetector;
		this.name = name;

		// A URI without a scheme, such as "example.com/x", parses as a bare path with a null host
		// and fails here with IllegalArgumentException.
		Preconditions.checkArgument(uri.getHost() != null && uri.getScheme() != null,
				"Invalid URI passed; maybe http missing?");

		// ask the client's resolver to resolve hostname
		client.getDnsResolver().resolve(uri.getHost()); // throws if unresolvable
		// Checked after resolution, so an unresolvable host is reported before a closed client.
		if (client.isClosed()) {
			throw new ClientClosedException("Given client is already closed");
		}

		final String group = getClass().getPackage().getName();
		// For example name "search" gives "SyncGpbHttpHelper[search]". A null or blank name gives
		// only the class name, so unnamed helpers of one class share the same metric and JMX type.
		final String type = getClass().getSimpleName()
				+ (StringUtils.isNotBlank(this.name) ? "[" + this.name + "]" : "");
		processedRequests = client.getClientMetrics().newMeter(getClass(), type, "processedRequests");

		// The object name has the form "<package>:type=<type>", for example
		// "com.avast.client.sync.helper:type=SyncRawHttpHelper".
		MyDynamicBean.exposeAndRegisterSilently(group + ":type=" + type, this);
	}

	/**
	 * Creates the HTTP helper with name set to empty string
	 * @see #SyncHttpHelper(URI, SyncHttpClient, FailureDetector, String)
	 */
	protected SyncHttpHelper(URI uri, SyncHttpClient client, FailureDetector chainedFailureDetector)
			throws UnknownHostException {
		this(uri, client, chainedFailureDetector, "");
	}

	/**
	 * Converts request to array of bytes
	 * 
	 * @param originalRequest Original request to convert (any type)
	 * @return Array of bytes
	 */
	protected abstract byte[] fromRequest(REQUEST originalRequest);

	/**
	 * Converts HTTP response to object of particular type
	 * 
	 * @param response HTTP response returned from server
	 * @return Converted object (any type)
	 * @throws RequestException If response conversion fails
	 */
	protected abstract RESPONSE toResponse(HttpResponse response) throws RequestException;

	/**
	 * Sends HTTP request and returns parsed response object.
	 * 
	 * Provided request will be executed.
	 * 
	 * @param request Request to execute
	 * @return Parsed response object
	 * @throws RequestException If any exception is thrown during request processing
	 */
	@SneakyThrows
	protected RESPONSE send(HttpRequest request) throws RequestException {
		// Marked before execution, so the meter counts failed requests as well as successful ones.
		processedRequests.mark();

		// The counter is static and shared by every helper instance. The index ties together the
		// debug lines of one request.
		final long requestIndex = allHelpersRequestsCount.incrementAndGet();
		LOG.debug("Preparing " + request.getType().toString().toUpperCase() + " request to " + request.getUri()
				+ " (no. " + requestIndex + ")");

		final Stopwatch stopwatch = Stopwatch.createStarted();

		try {
			final HttpResponse httpResponse = client.execute(request, chainedFailureDetector);

			final RESPONSE response = toResponse(httpResponse);

			LOG.debug("Request ID " + requestIndex + " has succeeded after "
					+ TimeConverter.convertNanosWithUnit(stopwatch.stop()) + "(" + request.getUri() + ")");

			return response;
		} catch (ClientIOException e) {
			LOG.debug("Client IO exception caught, request no. " + requestIndex + " has failed after "
					+ TimeConverter.convertNanosWithUnit(stopwatch.stop()) + "(" + request.getUri() + ")", e);
			// A RequestException raised inside the client arrives wrapped in ClientIOException. It
			// is unwrapped and rethrown unchanged rather than wrapped a second time.
			if (e.getCause() instanceof RequestException) {
				throw (RequestException) e.getCause();
			}

			if (e.getCause() instanceof RequestException.RequestRuntimeException) {
				throw (RequestException.RequestRuntimeException) e.getCause();
			}

			// A failure detector's rejection yields its own RequestException cause when it has
			// one. Otherwise the rejection is wrapped as RequestProcessException.
			if (e.getCause() instanceof FailureDetector.InvalidResponseException) {
				final FailureDetector.InvalidResponseException exception = (FailureDetector.InvalidResponseException) e
						.getCause();
				throw exception.getCause() instanceof RequestException
						? ((RequestException) exception.getCause())
						: new RequestProcessException(exception);
			}

			// Network-level causes become RequestConnectException carrying the elapsed time. The
			// stopwatch was already stopped above, so elapsed gives the same duration that was
			// logged.
			if (e.getCause() instanceof SocketTimeoutException || e.getCause() instanceof ConnectException
					|| e.getCause() instanceof UnknownHostException
					|| e.getCause() instanceof NoRouteToHostException) {
				throw new RequestConnectException(e, request.getUri(),
						stopwatch.elapsed(TimeUnit.NANOSECONDS));
			} else {
				throw new RequestProcessException(e);
			}
		} catch (ClientRegistrationException | ClientEncryptionException | ClientClosedException e) {
			LOG.debug("Client exception caught, request no. " + requestIndex + " has failed after "
					+ TimeConverter.convertNanosWithUnit(stopwatch.stop()) + "(" + request.getUri() + ")", e);
			// @SneakyThrows on send lets these propagate unchanged even though only
			// RequestException is declared.
			throw e; // rethrow client exceptions
		} catch (RequestException e) {
			LOG.debug("RequestException caught, request no. " + requestIndex + " has failed after "
					+ TimeConverter.convertNanosWithUnit(stopwatch.stop()) + "(" + request.getUri() + ")", e);
			throw e; // rethrow request exceptions
		} catch (Exception e) {
			LOG.debug("Generic exception caught, request no. " + requestIndex + " has failed after "
					+ TimeConverter.convertNanosWithUnit(stopwatch.stop()) + "(" + request.getUri() + ")", e);
			throw new RequestProcessException(e);
		}
	}

	/**
	 * Sends GET request and returns parsed response object. Optionally appends query to given URI. It assumes that
	 * query is already encoded by user.
	 * 
	 * @param query URL query to appended to given URI in helper. If it's already specified in URI, it will be appended
	 * (<code>null</code> or empty string means no query)
	 *
	 * @return Parsed response object (client's requirements must match)
	 * @throws RequestException If any exception is thrown during request processing
	 */
	public RESPONSE sendGet(String query) throws RequestException {
		final String url; // URL to send to
		if (StringUtils.isNotBlank(query)) {
			if (StringUtils.isNotBlank(uri.getRawQuery())) {
				url = uri.toString() + "&" + query;
			} else {
				url = uri.toString() + "?" + query;
			}
		} else {
			url = uri.toString();
		}

		return send(ClientHelper.toRequest(HttpRequest.Type.GET, url, null));
	}

	/**
	 * Sends GET request and returns parsed response object. It's the same as using
	 * {@link #sendGet(String) sendGet("")}
	 * 
	 * @return Parsed response object (client's requirements must match)
	 * @throws RequestException If any exception is thrown during request processing
	 */
	public RESPONSE sendGet() throws RequestException {
		return sendGet("");
	}

	/**
	 * Sends POST request (with payload) and returns parsed response object
	 * 
	 * @param payload Original request to be converted to data
	 * @return Parsed response object (client's requirements must match)
	 * @throws RequestException If any exception is thrown during request processing
	 */
	public RESPONSE sendPost(REQUEST payload) throws RequestException {
		// The POST always goes to the helper URI as is. The body comes from the subclass
		// conversion.
		return send(ClientHelper.toRequest(HttpRequest.Type.POST, uri.toString(), fromRequest(payload)));
	}

	/**
	 * Checks whether given client is closed.
	 * 
	 * @return <code>true</code> if client is closed
	 */
	public boolean isClosed() {
		return client.isClosed();
	}

	/**
	 * Gets URI used for requests
	 * 
	 * @return URI
	 */
	public URI getUri() {
		return uri;
	}

	/**
	 * Gets helper name
	 * 
	 * @return Helper name (as passed during helper creation)
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets processed requests
	 * 
	 * @return All processed requests
	 */
	public Meter getProcessedRequests() {
		return processedRequests;
	}

	/**
	 * Gets atomic counter of requests sent through all helpers
	 * 
	 * @return Number of processed requests
	 */
	public static AtomicLong getAllHelpersRequestsCount() {
		// Returns the live counter itself, not a snapshot.
		return allHelpersRequestsCount;
	}
}
