package com.avast.client.sync.helper;

import com.avast.client.api.FailureDetector;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.SyncHttpClient;
import com.avast.client.api.defaultimpl.DnsHostsPool;
import com.avast.client.api.exceptions.RequestException;
import com.avast.client.sync.ApacheSyncHttpClient;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.net.URI;
import java.net.UnknownHostException;

/**
 * Implementation of raw-data HTTP helper.
 * <p> Only converts response data to response.
 */
public class SyncRawHttpHelper extends SyncHttpHelper<byte[], byte[]> {

	/**
	 * @see SyncHttpHelper
	 */
	public SyncRawHttpHelper(URI uri, SyncHttpClient client, FailureDetector chainedFailureDetector, String name)
			throws UnknownHostException {
		super(uri, client, chainedFailureDetector, name);
	}

	/**
	 * @see SyncHttpHelper
	 */
	public SyncRawHttpHelper(URI uri, SyncHttpClient client, FailureDetector chainedFailureDetector)
			throws UnknownHostException {
		this(uri, client, chainedFailureDetector, "");
	}

	/**
	 * @see SyncHttpHelper
	 */
	public SyncRawHttpHelper(URI uri, SyncHttpClient client, String name) throws UnknownHostException {
		this(uri, client, null, name);
	}

	/**
	 * @see SyncHttpHelper
	 */
	public SyncRawHttpHelper(URI uri, SyncHttpClient client) throws UnknownHostException {
		this(uri, client, null, "");
	}

	/**
	 * @see SyncHttpHelper
	 */
	public SyncRawHttpHelper(URI uri, String name) throws UnknownHostException {
		// Creates a separate Apache client with a DNS hosts pool for the URI host and no chained
		// failure detector.
		this(uri, new ApacheSyncHttpClient.Builder().setHostsPool(new DnsHostsPool(uri.getHost())).build(), null,
				name);
	}

	/**
	 * @see SyncHttpHelper
	 */
	public SyncRawHttpHelper(URI uri) throws UnknownHostException {
		this(uri, "");
	}

	/**
	 * Sends POST request as a raw message and returns raw array of bytes
	 * 
	 * @param payload Raw data to send
	 * @return Response
	 * @throws RequestException If any exception is thrown during request processing
	 */
	public byte[] sendPost(ByteString payload) throws RequestException {
		// Converted to bytes and sent through the byte[] sendPost, which passes them to the
		// request without further conversion.
		return super.sendPost(payload.toByteArray());
	}

	/**
	 * @see #sendPost(ByteString)
	 */
	public byte[] sendPost(MessageLite payload) throws RequestException {
		return super.sendPost(payload.toByteArray());
	}

	@Override
	protected byte[] fromRequest(byte[] originalRequest) {
		// Identity conversion: the caller's array becomes the request body directly.
		return originalRequest;
	}

	@Override
	protected byte[] toResponse(HttpResponse response) {
		// The payload is returned exactly as the client gave it. There is no empty or null check,
		// unlike the protobuf helper with parseEmptyResponse false.
		return response.getPayload();
	}
}
