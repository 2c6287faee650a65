/*
 * Adapts the generic helper to string bodies by encoding each request as UTF-8 bytes and decoding
 * each response payload from UTF-8. The constructors differ only in which arguments they default,
 * and each ends in the four-argument one, which passes null for an omitted failure detector and an
 * empty name for an omitted name.
 */
package com.avast.client.sync.helper;

import com.avast.client.api.FailureDetector;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.SyncHttpClient;
import com.avast.client.api.defaultimpl.DnsHostsPool;
import com.avast.client.sync.ApacheSyncHttpClient;

import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Helper that sends and receives bodies as strings.
 */
public class SyncPlainHttpHelper extends SyncHttpHelper<String, String> {

	public SyncPlainHttpHelper(URI uri, SyncHttpClient client, FailureDetector chainedFailureDetector, String name)
			throws UnknownHostException {
		super(uri, client, chainedFailureDetector, name);
	}

	public SyncPlainHttpHelper(URI uri, SyncHttpClient client, FailureDetector chainedFailureDetector)
			throws UnknownHostException {
		this(uri, client, chainedFailureDetector, "");
	}

	public SyncPlainHttpHelper(URI uri, SyncHttpClient client, String name) throws UnknownHostException {
		this(uri, client, null, name);
	}

	public SyncPlainHttpHelper(URI uri, SyncHttpClient client) throws UnknownHostException {
		this(uri, client, null, "");
	}

	public SyncPlainHttpHelper(URI uri, String name) throws UnknownHostException {
		// With no client supplied, builds an Apache client whose hosts pool is a DnsHostsPool for
		// the URI's host.
		this(uri, new ApacheSyncHttpClient.Builder().setHostsPool(new DnsHostsPool(uri.getHost())).build(), null,
				name);
	}

	public SyncPlainHttpHelper(URI uri) throws UnknownHostException {
		this(uri, "");
	}

	@Override
	protected byte[] fromRequest(String originalRequest) {
		// A null request throws NullPointerException here, and a non-ASCII character takes several
		// bytes, so "é" encodes to two.
		return originalRequest.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	protected String toResponse(HttpResponse response) {
		// A null payload makes this constructor throw NullPointerException, which send wraps in
		// RequestProcessException.
		return new String(response.getPayload(), StandardCharsets.UTF_8);
	}
}
