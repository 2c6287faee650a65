/*
 * Decides whether a failed attempt is retried. The attempt number must be below maxRetries: with
 * maxRetries 3, attempt 2 may retry and attempt 3 may not, and 0 disables retries.
 */
package com.avast.client.api.defaultimpl;

import com.avast.client.api.FailureDetector;
import com.avast.client.api.RetryHandler;
import com.avast.client.api.exceptions.RequestStatusException;

import java.io.IOException;

public class DefaultRetryHandler implements RetryHandler {
    final int maxRetries;

    public DefaultRetryHandler(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public boolean shouldRetry(int attempt, FailureDetector.InvalidResponseException exception) {
        // An invalid response must also have its own shouldRetry flag set.
        return exception.shouldRetry() && (attempt < maxRetries);
    }

    @Override
    public boolean shouldRetry(int attempt, IOException exception) {
        // retry on every io exception except for a status exception with status 442
        return (attempt < maxRetries)
                && (!(exception instanceof RequestStatusException)
                || ((RequestStatusException) exception).getStatusCode() != 442);
    }

    @Override
    public int getMaxRetries() {
        return maxRetries;
    }
}
