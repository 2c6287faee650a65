package com.avast.client.api;

import com.avast.client.api.exceptions.ClientException;
import com.avast.client.jmx.ClientMetrics;
import com.google.protobuf.MessageLite;

import java.io.Closeable;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * T is what each execute call returns: HttpResponse in SyncHttpClient and
 * ChainableFuture<HttpResponse> in AsyncHttpClient. Payloads may be raw bytes, an InputStream or
 * any protobuf MessageLite, so generated protobuf messages can be passed without serializing them
 * first. Overloads without chunked or a FailureDetector leave those choices to the client.
 * Closeable, so it fits try-with-resources.
 */
public interface HttpClient<T> extends Closeable {

    /**
     * Executes HTTP request - {@link HttpRequest}
     *
     * @param request
     * @return An HttpResponse or a future of the response, if the
     * client is async. It can fail in case of (unexpected) failure.
     * If you receive the HttpResponse or future, it doesn't mean
     * that the server returned OK response. It just means you
     * communicated with the server. If you want to check the
     * http status, use {@link FailureDetector#checkFailure(HttpResponse)}
     * @throws ClientException This exception is thrown from request
     *                         processing (before request processing).
     */
    T execute(HttpRequest request) throws ClientException;

    /**
     * Executes HTTP request - {@link HttpRequest} - checked by the given {@link FailureDetector}
     *
     * @param request
     * @param failureDetector {@link FailureDetector}
     * @return An HttpResponse or a future of the response, if the
     * client is async. It can fail in case of (unexpected) failure.
     * If you receive the HttpResponse or future, it doesn't mean
     * that the server returned OK response. It just means you
     * communicated with the server.
     * @throws ClientException This exception is thrown from request
     *                         processing (before request processing).
     */
    T execute(HttpRequest request, FailureDetector failureDetector) throws ClientException;

    /**
     * Executes HTTP request
     *
     * @param uri     this can be relative URI. in case it doesn't start with protocol or doesn't contain host+port
     *                Library takes the address from baseHost + " :" + basePort + URI.
     *                EXAMPLE: When you ran library with "my-server.example" : "4096" we will call my-server.example:4096 +
     *                whatEverYouReturned
     * @param payload body of the request
     * @return An HttpResponse or a future of the response, if the
     * client is async. It can fail in case of (unexpected) failure.
     * If you receive the HttpResponse or future, it doesn't mean
     * that the server returned OK response.
     * @throws ClientException This exception is thrown from request
     *                         processing (before request processing).
     */
    T execute(String uri, byte[] payload) throws ClientException;

    /**
     * Executes HTTP request
     *
     * @param uri     this can be relative URI. in case it doesn't start with protocol or doesn't contain host+port
     *                Library takes the address from baseHost + " :" + basePort + URI.
     *                EXAMPLE: When you ran library with "my-server.example" : "4096" we will call my-server.example:4096 +
     *                whatEverYouReturned
     * @param payload body of the request
     * @return An HttpResponse or a future of the response, if the
     * client is async. It can fail in case of (unexpected) failure.
     * If you receive the HttpResponse or future, it doesn't mean
     * that the server returned OK response.
     * @throws ClientException This exception is thrown from request
     *                         processing (before request processing).
     */
    T execute(String uri, byte[] payload, boolean chunked) throws ClientException;

    /**
     * Executes HTTP request
     *
     * @param uri             this can be relative URI. in case it doesn't start with protocol or doesn't contain host+port
     *                        Library takes the address from baseHost + " :" + basePort + URI.
     *                        EXAMPLE: When you ran library with "my-server.example" : "4096" we will call my-server.example:4096 +
     *                        whatEverYouReturned
     * @param payload         body of the request
     * @param failureDetector {@link FailureDetector}
     * @return An HttpResponse or a future of the response, if the
     * client is async. It can fail in case of (unexpected) failure.
     * If you receive the HttpResponse or future, it doesn't mean
     * that the server returned OK response.
     * @throws ClientException This exception is thrown from request
     *                         processing (before request processing).
     */
    T execute(String uri, byte[] payload, boolean chunked, FailureDetector failureDetector) throws ClientException;


    /**
     * Executes HTTP request
     *
     * @param uri     this can be relative URI. in case it doesn't start with protocol or doesn't contain host+port
     *                Library takes the address from baseHost + " :" + basePort + URI.
     *                EXAMPLE: When you ran library with "my-server.example" : "4096" we will call my-server.example:4096 +
     *                whatEverYouReturned
     * @param payload body of the request
     * @return An HttpResponse or a future of the response, if the
     * client is async. It can fail in case of (unexpected) failure.
     * If you receive the HttpResponse or future, it doesn't mean
     * that the server returned OK response.
     * @throws ClientException This exception is thrown from request
     *                         processing (before request processing).
     */
    T execute(String uri, MessageLite payload) throws ClientException;

    /**
     * Executes HTTP request
     *
     * @param uri     this can be relative URI. in case it doesn't start with protocol or doesn't contain host+port
     *                Library takes the address from baseHost + " :" + basePort + URI.
     *                EXAMPLE: When you ran library with "my-server.example" : "4096" we will call my-server.example:4096 +
     *                whatEverYouReturned
     * @param payload body of the request
     * @return An HttpResponse or a future of the response, if the
     * client is async. It can fail in case of (unexpected) failure.
     * If you receive the HttpResponse or future, it doesn't mean
     * that the server returned OK response.
     * @throws ClientException This exception is thrown from request
     *                         processing (before request processing).
     */
    T execute(String uri, MessageLite payload, boolean chunked) throws ClientException;

    /**
     * Executes HTTP request
     *
     * @param uri             this can be relative URI. in case it doesn't start with protocol or doesn't contain host+port
     *                        Library takes the address from baseHost + " :" + basePort + URI.
     *                        EXAMPLE: When you ran library with "my-server.example" : "4096" we will call my-server.example:4096 +
     *                        whatEverYouReturned
     * @param payload         body of the request
     * @param failureDetector {@link FailureDetector}
     * @return An HttpResponse or a future of the response, if the
     * client is async. It can fail in case of (unexpected) failure.
     * If you receive the HttpResponse or future, it doesn't mean
     * that the server returned OK response.
     * @throws ClientException This exception is thrown from request
     *                         processing (before request processing).
     */
    T execute(String uri, MessageLite payload, boolean chunked, FailureDetector failureDetector) throws ClientException;

    /**
     * Executes HTTP request
     *
     * @param uri     this can be relative URI. in case it doesn't start with protocol or doesn't contain host+port
     *                Library takes the address from baseHost + " :" + basePort + URI.
     *                EXAMPLE: When you ran library with "my-server.example" : "4096" we will call my-server.example:4096 +
     *                whatEverYouReturned
     * @param payload body of the request
     * @return An HttpResponse or a future of the response, if the
     * client is async. It can fail in case of (unexpected) failure.
     * If you receive the HttpResponse or future, it doesn't mean
     * that the server returned OK response.
     * @throws ClientException This exception is thrown from request
     *                         processing (before request processing).
     */
    T execute(String uri, InputStream payload) throws ClientException;

    /**
     * Executes HTTP request
     *
     * @param uri     this can be relative URI. in case it doesn't start with protocol or doesn't contain host+port
     *                Library takes the address from baseHost + " :" + basePort + URI.
     *                EXAMPLE: When you ran library with "my-server.example" : "4096" we will call my-server.example:4096 +
     *                whatEverYouReturned
     * @param payload body of the request
     * @return An HttpResponse or a future of the response, if the
     * client is async. It can fail in case of (unexpected) failure.
     * If you receive the HttpResponse or future, it doesn't mean
     * that the server returned OK response.
     * @throws ClientException This exception is thrown from request
     *                         processing (before request processing).
     */
    T execute(String uri, InputStream payload, boolean chunked) throws ClientException;

    /**
     * Executes HTTP request
     *
     * @param uri             this can be relative URI. in case it doesn't start with protocol or doesn't contain host+port
     *                        Library takes the address from baseHost + " :" + basePort + URI.
     *                        EXAMPLE: When you ran library with "my-server.example" : "4096" we will call my-server.example:4096 +
     *                        whatEverYouReturned
     * @param payload         body of the request
     * @param failureDetector {@link FailureDetector}
     * @return An HttpResponse or a future of the response, if the
     * client is async. It can fail in case of (unexpected) failure.
     * If you receive the HttpResponse or future, it doesn't mean
     * that the server returned OK response.
     * @throws ClientException This exception is thrown from request
     *                         processing (before request processing).
     */
    T execute(String uri, InputStream payload, boolean chunked, FailureDetector failureDetector) throws ClientException;


    /**
     * Returns true if it is not possible to execute a request with this client
     *
     * @return true if the client has been closed
     */
    boolean isClosed();

    /**
     * Retry count the client is configured with. The setters below return HttpClient<T>, so
     * configuration calls can be chained in one expression.
     */
    int getRetries();

    HttpClient<T> setRetries(int retries);

    /**
     * The handler is asked per failure with the current attempt number. Its own getMaxRetries is
     * separate from getRetries here, so the two values can differ.
     */
    RetryHandler getRetryHandler();

    HttpClient<T> setRetryHandler(RetryHandler retryHandler);

    /**
     * Codes are boxed Integers, so compare them with equals or unbox first: == is only reliable
     * for values from -128 to 127, and HTTP codes such as 404 fall outside that range.
     */
    List<Integer> getAllowedStatusCodes();

    /**
     * Each call takes one code; to change several, chain the calls.
     */
    HttpClient<T> allowStatusCode(int status);

    HttpClient<T> disallowStatusCode(int status);

    /**
     * One boolean switches status code checking as a whole.
     */
    HttpClient<T> allowStatusCodeChecking(boolean allow);

    /**
     * A Map holds one value per key, so the same header name cannot carry two values through the
     * global headers.
     */
    HttpClient<T> addGlobalHeader(String key, String value);

    /**
     * Removal needs only the key, since each key maps to one value.
     */
    HttpClient<T> removeGlobalHeader(String key);

    Map<String, String> getGlobalHeaders();

    /**
     * The parameter name calls this the default detector. Execute overloads that take a
     * FailureDetector supply one per call instead.
     */
    HttpClient<T> setFailureDetector(FailureDetector defaultChecker);

    FailureDetector getFailureDetector();

    /**
     * The resolver also records per-address success and failure, so host health can be tracked
     * alongside resolution.
     */
    MonitorableDnsResolver getDnsResolver();

    ClientMetrics getClientMetrics();

}
