package com.avast.client.api;

import java.io.IOException;

public interface RetryHandler {

    /**
     * InvalidResponseException is also an IOException, so the overload chosen depends on the
     * argument's static type.
     */
    boolean shouldRetry(int remainingRetries, final FailureDetector.InvalidResponseException exception);

    boolean shouldRetry(int remainingRetries, final IOException exception);

    int getMaxRetries();
    
}
