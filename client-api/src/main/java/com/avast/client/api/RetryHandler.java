/*
 * Decides per attempt number whether to retry, separately for rejected responses and for I/O
 * errors.
 */
package com.avast.client.api;

import java.io.IOException;

public interface RetryHandler {

    boolean shouldRetry(int attempt, final FailureDetector.InvalidResponseException exception);

    boolean shouldRetry(int attempt, final IOException exception);

    int getMaxRetries();
    
}
