package com.avast.client.api;

import com.avast.client.api.exceptions.RequestStatusException;

import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;

public abstract class FailureDetector {

    /**
     * No response is ever rejected, but thrown exceptions still pass through the default
     * checkFailure(Throwable), which always throws.
     */
    public static FailureDetector acceptAll() {
        return new FailureDetector() {
            @Override
            public void checkFailure(HttpResponse response) throws InvalidResponseException {
            }
        };
    }

    /**
     * This method should be throwing {@link InvalidResponseException} exception
     * or validate the response.
     * <p>
     * It can be used for example when you can get 401 error from proxy, but not from the server and you want to
     * consider this response as error - so you can return it via {@link HttpResponse} object, but will get an exception
     * via {@link FailureDetector}
     *
     * @param response the response to validate
     * @throws InvalidResponseException This exception is thrown when {@link FailureDetector} detects that something went wrong
     */
    abstract public void checkFailure(HttpResponse response) throws InvalidResponseException;

    /**
     * Method called when we detect that an exception was thrown by client. The default implementation always throws an exception.
     *
     * @throws InvalidResponseException wrapping the thrown exception
     */
    public void checkFailure(Throwable thrownException) throws InvalidResponseException {
        // No response exists here, so the payload is null (getPayloadSize then gives 0) and the
        // status is -1.
        throw new InvalidResponseException(thrownException, null, -1, shouldRetry(thrownException));
    }

    // only a RequestStatusException with status 442 is marked as retryable
    private static boolean shouldRetry(Throwable thrownException) {
        boolean shouldRetry = false;
        if (thrownException instanceof RequestStatusException) {
            int status = ((RequestStatusException) thrownException).getStatusCode();

            if (status == 442) {
                shouldRetry = true;
            }
        }

        return shouldRetry;
    }

    /**
     * This exception can be thrown in {@link FailureDetector#checkFailure(HttpResponse)}. It
     * carries the status code and payload of the rejected response.
     * It can be taken as custom HttpStatusException.
     * <p>
     * Use only this exception in {@link FailureDetector} !
     * <p>
     * Thread safe
     *
     */
    public static class InvalidResponseException extends IOException {

        private final byte[] payload;

        private final int status;

        private final boolean shouldRetry;

        public InvalidResponseException(String message, HttpResponse response) {
            // Reads the payload and status from response first, so a null response gives a
            // NullPointerException.
            this(message, response.getPayload(), response.getStatusCode());
        }

        public InvalidResponseException(String message, HttpResponse response, boolean shouldRetry) {
            this(message, response.getPayload(), response.getStatusCode(), shouldRetry);
        }

        /**
         * Constructors without an explicit flag mark the exception as retryable.
         */
        public InvalidResponseException(String message, byte[] payload, int status) {
            this(message, payload, status, true);
        }

        public InvalidResponseException(String message, byte[] payload, int status, boolean shouldRetry) {
            super(message);
            // Stored as a copy, so later changes to the caller's array don't affect it; a null
            // payload stays null.
            this.payload = ArrayUtils.clone(payload);
            this.status = status;
            this.shouldRetry = shouldRetry;
        }

        public InvalidResponseException(Throwable cause, byte[] payload, int status) {
            this(cause, payload, status, true);
        }

        public InvalidResponseException(Throwable cause, byte[] payload, int status, boolean shouldRetry) {
            super(cause);
            this.payload = ArrayUtils.clone(payload);
            this.status = status;
            this.shouldRetry = shouldRetry;
        }

        public InvalidResponseException(RequestStatusException ex, boolean shouldRetry) {
            this(ex, ex.getPayload(), ex.getStatusCode(), shouldRetry);
        }

        /**
         * Defaults to retryable for every status, unlike checkFailure(Throwable), which retries
         * only status 442.
         */
        public InvalidResponseException(RequestStatusException ex) {
            this(ex, ex.getPayload(), ex.getStatusCode());
        }

        /**
         * Returns the size of payload received from server (invalid payload).
         * Can be zero.
         *
         * @return Size of payload
         */
        public int getPayloadSize() {
            return payload == null ? 0 : payload.length;
        }

        public byte[] getPayload() {
            // Returns a fresh copy each call, so callers can't alter the stored payload; null when
            // none was given.
            return ArrayUtils.clone(payload);
        }

        public int getStatus() {
            return status;
        }

        public boolean shouldRetry() {
            return shouldRetry;
        }
    }
}
