/*
 * Sends protobuf requests over HTTP and parses protobuf responses, on top of SyncHttpHelper. The
 * base class posts the bytes from fromRequest and passes the HttpResponse to toResponse.
 * toResponse rebuilds the reply from the builder of a prototype message supplied at construction.
 * Constructors that take no client build an ApacheSyncHttpClient whose hosts pool resolves the URI
 * host through DNS. parseEmptyResponse decides whether an empty body is parsed or rejected.
 */
package com.avast.client.sync.helper;

import com.avast.client.api.FailureDetector;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.SyncHttpClient;
import com.avast.client.api.defaultimpl.DnsHostsPool;
import com.avast.client.api.exceptions.RequestEmptyException;
import com.avast.client.api.exceptions.RequestException;
import com.avast.client.api.exceptions.RequestParseException;
import com.avast.client.sync.ApacheSyncHttpClient;
import com.google.protobuf.MessageLite;

import java.net.URI;
import java.net.UnknownHostException;

public class SyncGpbHttpHelper<REQUEST extends MessageLite, RESPONSE extends MessageLite>
		extends SyncHttpHelper<REQUEST, RESPONSE> {

	/**
	 * Prototype of the reply type; only its builder and its class name are used.
	 */
	protected RESPONSE responseClassInstance;
	/**
	 * Defaults to true, so an empty body parses into a message with no fields set unless a
	 * constructor turns this off.
	 */
	protected boolean parseEmptyResponse = true;

	public SyncGpbHttpHelper(URI uri, RESPONSE responseClassInstance, SyncHttpClient client,
			FailureDetector chainedFailureDetector, String name) throws UnknownHostException {
		super(uri, client, chainedFailureDetector, name);
		this.responseClassInstance = responseClassInstance;
	}

	public SyncGpbHttpHelper(URI uri, RESPONSE responseClassInstance, SyncHttpClient client,
			FailureDetector chainedFailureDetector) throws UnknownHostException {
		super(uri, client, chainedFailureDetector, "");
		this.responseClassInstance = responseClassInstance;
	}

	public SyncGpbHttpHelper(URI uri, RESPONSE responseClassInstance, SyncHttpClient client,
			FailureDetector chainedFailureDetector, boolean parseEmptyResponse, String name)
					throws UnknownHostException {
		super(uri, client, chainedFailureDetector, name);
		this.responseClassInstance = responseClassInstance;
		this.parseEmptyResponse = parseEmptyResponse;
	}

	public SyncGpbHttpHelper(URI uri, RESPONSE responseClassInstance, SyncHttpClient client,
			FailureDetector chainedFailureDetector, boolean parseEmptyResponse) throws UnknownHostException {
		super(uri, client, chainedFailureDetector, "");
		this.responseClassInstance = responseClassInstance;
		this.parseEmptyResponse = parseEmptyResponse;
	}

	public SyncGpbHttpHelper(URI uri, RESPONSE responseClassInstance, SyncHttpClient client, boolean parseEmptyResponse,
			String name) throws UnknownHostException {
		// The delegated constructor leaves the flag at its default true, so it must be overwritten
		// afterwards. The base constructor has already resolved the host and registered metrics by
		// this point.
		this(uri, responseClassInstance, client, null, name);
		this.parseEmptyResponse = parseEmptyResponse;
	}

	public SyncGpbHttpHelper(URI uri, RESPONSE responseClassInstance, SyncHttpClient client, boolean parseEmptyResponse)
			throws UnknownHostException {
		this(uri, responseClassInstance, client, parseEmptyResponse, "");
	}

	public SyncGpbHttpHelper(URI uri, RESPONSE responseClassInstance, SyncHttpClient client, String name)
			throws UnknownHostException {
		// Passes null as the chained failure detector, so only the client's own detection applies.
		this(uri, responseClassInstance, client, null, name);
	}

	public SyncGpbHttpHelper(URI uri, RESPONSE responseClassInstance, SyncHttpClient client)
			throws UnknownHostException {
		this(uri, responseClassInstance, client, null, "");
	}

	public SyncGpbHttpHelper(URI uri, RESPONSE responseClassInstance, FailureDetector failureDetector,
			boolean parseEmptyResponse, String name) throws UnknownHostException {
		// The given detector is set on the newly built client, not used as the chained detector;
		// the chain then goes through the name-only constructor with a null chained detector.
		this(uri, responseClassInstance,
				new ApacheSyncHttpClient.Builder().setHostsPool(new DnsHostsPool(uri.getHost()))
						.setFailureDetector(failureDetector).build(),
				name);
		this.parseEmptyResponse = parseEmptyResponse;
	}

	public SyncGpbHttpHelper(URI uri, RESPONSE responseClassInstance, FailureDetector failureDetector,
			boolean parseEmptyResponse) throws UnknownHostException {
		this(uri, responseClassInstance, failureDetector, parseEmptyResponse, "");
	}

	public SyncGpbHttpHelper(URI uri, RESPONSE responseClassInstance, FailureDetector failureDetector)
			throws UnknownHostException {
		this(uri, responseClassInstance,
				new ApacheSyncHttpClient.Builder().setHostsPool(new DnsHostsPool(uri.getHost()))
						.setFailureDetector(failureDetector).build());
	}

	public SyncGpbHttpHelper(URI uri, RESPONSE responseClassInstance, String name) throws UnknownHostException {
		// The built client gets no failure detector, and no chained detector is passed either.
		this(uri, responseClassInstance, new ApacheSyncHttpClient.Builder().setHostsPool(new DnsHostsPool(uri.getHost()))
				.build(), name);
	}

	public SyncGpbHttpHelper(URI uri, RESPONSE responseClassInstance) throws UnknownHostException {
		this(uri, responseClassInstance,
				new ApacheSyncHttpClient.Builder().setHostsPool(new DnsHostsPool(uri.getHost())).build(), "");
	}

	public SyncGpbHttpHelper(URI uri, RESPONSE responseClassInstance, boolean parseEmptyResponse)
			throws UnknownHostException {
		// Calls the constructor that takes a client and a flag, which sets parseEmptyResponse
		// after its own delegation.
		this(uri, responseClassInstance,
				new ApacheSyncHttpClient.Builder().setHostsPool(new DnsHostsPool(uri.getHost())).build(),
				parseEmptyResponse, "");
	}

	public SyncGpbHttpHelper(URI uri, RESPONSE responseClassInstance, boolean parseEmptyResponse, String name)
			throws UnknownHostException {
		this(uri, responseClassInstance, new ApacheSyncHttpClient.Builder().setHostsPool(new DnsHostsPool(uri.getHost()))
				.build(), parseEmptyResponse, name);
	}

	@Override
	protected byte[] fromRequest(REQUEST originalRequest) {
		// Serializes the message in the protobuf wire format; this becomes the POST body.
		return originalRequest.toByteArray();
	}

	@SuppressWarnings("unchecked")
	@Override
	public RESPONSE toResponse(HttpResponse response) throws RequestException {
		// With the flag false, a null or zero-length payload is rejected before parsing. For
		// example, a response with a 0-byte body throws RequestEmptyException carrying the status
		// code, host and headers.
		if (!parseEmptyResponse && (response.getPayload() == null || response.getPayload().length == 0)) {
			throw new RequestEmptyException(
					"Response payload was empty and cannot be parsed as " + responseClassInstance.getClass().getName(),
					response.getStatusCode(), response.getHost(), response.getPayload(), response.getHeaders());
		}
		try {
			// The builder returns MessageLite, hence the unchecked cast to RESPONSE. build() also
			// fails if required fields are missing, and that case is handled by the catch below.
			return (RESPONSE) responseClassInstance.newBuilderForType().mergeFrom(response.getPayload()).build();
		} catch (Exception e) {
			// Any failure, whether malformed bytes or an incomplete message, is logged at debug
			// level and wrapped with the raw payload and headers, so the caller can inspect what
			// the server sent.
			LOG.debug("Response cannot be parsed as " + responseClassInstance.getClass().getSimpleName(), e);
			throw new RequestParseException(
					"Response cannot be parsed as " + responseClassInstance.getClass().getSimpleName(), e,
					response.getStatusCode(), response.getHost(), response.getPayload(), response.getHeaders());
		}
	}
}
