package com.avast.client.api.defaultimpl;

import com.avast.client.api.FailureDetector;
import com.avast.client.api.HttpResponse;
import com.avast.client.api.exceptions.RequestStatusException;

import java.net.HttpURLConnection;

/**
 * Standard failure detector. Checks only the return code (2xx and 3xx codes
 * are OK, others fail) and throws exception in case of other codes. Does not
 * allow retrying.
 */
public class StandardFailureDetector extends FailureDetector {

	/**
	 * Checks response status code if it's ok.
	 * 
	 * @param response
	 *            Response
	 * @throws InvalidResponseException
	 *             Response is not valid
	 */
	@Override
	public void checkFailure(final HttpResponse response) throws InvalidResponseException {
		final int statusCode = response.getStatusCode();
		// Accepts 200 to 399 inclusive. For example, 199 or 404 throws, while 302 passes.
		if (statusCode < HttpURLConnection.HTTP_OK || statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
			throw new InvalidResponseException(new RequestStatusException("HTTP status should be 2xx or 3xx, is " + statusCode, //
					statusCode, response.getHost(), response.getPayload(), response.getHeaders()), //
					response.getPayload(), statusCode, false);
		}
	}

}
