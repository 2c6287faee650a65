/*
 * Static helpers for the HTTP client: they turn Apache HttpClient responses and headers into the
 * client's own response type, build requests, fill in default ports, compute SHA-1 hashes, map
 * collections while dropping nulls and build ordered address sets. They also load key stores and
 * build an SSLContext whose key and trust managers combine a given key store with the JVM
 * defaults. Another helper picks the connection keep-alive strategy.
 */
package com.avast.client.helper;

import com.avast.client.api.HttpRequest;
import com.avast.client.api.context.ReadableRequestContext;
import com.avast.client.api.defaultimpl.DefaultHttpRequest;
import com.avast.client.api.defaultimpl.HttpResponseWithContext;
import com.avast.client.api.defaultimpl.InetAddressComparator;
import com.avast.client.encryption.CompositeX509KeyManager;
import com.avast.client.encryption.CompositeX509TrustManager;
import com.avast.client.failover.InternalTimerContext;
import com.avast.utils.TimeConverter;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientHelper {

    private ClientHelper() {

    }

    public static final Locale LOCALE_CZECH = new Locale("cs", "CZ");

    public static final InetAddressComparator INET_ADDRESS_COMPARATOR = new InetAddressComparator();

    /**
     * transform may throw checked exceptions, which transformCollection passes straight to its
     * caller.
     */
    public static interface Transformer<T, R> {
        R transform(T ele) throws Exception;
    }

    public static final ConnectionKeepAliveStrategy NO_KEEPALIVE_STRATEGY = new ConnectionKeepAliveStrategy() {
        public long getKeepAliveDuration(final HttpResponse response, final HttpContext context) {
            return 0;
        }
    };

    protected static final Logger LOG = LoggerFactory.getLogger(ClientHelper.class);

    /**
     * The body is read fully into memory. If reading fails, the error is logged and the body
     * becomes empty, so the caller sees the same result as an empty reply. The constructor flag is
     * true when the scheme contains "https", and nanos is passed on as the duration.
     */
    public static HttpResponseWithContext toHttpResponse(final URI uri, final InetAddress address, String requestId, long nanos, Map<String, ReadableRequestContext> requestContexts, HttpResponse apacheResponse) {
        LOG.trace("Converting Apache http response to HttpResponse");
        final int status = apacheResponse.getStatusLine().getStatusCode();
        final Map<String, String> headers = toHeadersMap(apacheResponse.getAllHeaders());

        byte[] data;
        try {
            data = apacheResponse.getEntity() != null ? EntityUtils.toByteArray(apacheResponse.getEntity()) : new byte[0];
        } catch (IOException e) {
            LOG.warn("Error while reading response content", e);
            data = new byte[0];
        }
        return new HttpResponseWithContext(uri, address, requestId, status, data, uri.getScheme().contains("https"), headers, nanos, requestContexts);
    }

    public static HttpRequest toRequest(final HttpRequest.Type requestType, final String url, final byte[] payload) {
        HttpRequest request = new DefaultHttpRequest(URI.create(url), requestType);
        // A null or empty payload is never set, so the request keeps the payload
        // DefaultHttpRequest starts with.
        if (payload != null && payload.length > 0) {
            request.setPayload(payload);
        }
        return request;
    }

    /**
     * Keys keep the server's case, and HashMap lookups are case-sensitive. For a repeated name the
     * later header in the array wins, so "Set-Cookie: a" followed by "Set-Cookie: b" leaves only
     * "b".
     */
    public static Map<String, String> toHeadersMap(Header[] headers) {
        final Map<String, String> map = new HashMap<String, String>(headers.length);
        for (Header header : headers) {
            map.put(header.getName(), header.getValue());
        }

        return map;
    }

    /**
     * CREATE_NEW makes this throw an IOException instead of overwriting an existing file. Only the
     * output stream is closed here; the input stream stays open.
     */
    public static void toFile(InputStream is, File file) throws IOException {
        try (OutputStream os = Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE_NEW)) {
            ByteStreams.copy(is, os);
        }
    }

    /**
     * These converters each read the timer's duration in nanoseconds and leave the conversion to
     * TimeConverter.
     */
    public static double convertNanos(InternalTimerContext tc, TimeUnit finalUnit) {
        return TimeConverter.convertNanos(tc.getDuration(), finalUnit);
    }

    public static String convertNanosWithUnit(InternalTimerContext tc, TimeUnit finalUnit) {
        return TimeConverter.convertNanosWithUnit(tc.getDuration(), finalUnit);
    }

    public static String convertNanosWithUnit(InternalTimerContext tc) {
        return TimeConverter.convertNanosWithUnit(tc.getDuration());
    }

    public static void insertHeaders(final HttpRequest request, final Map<String, String> globalHeaders) {
        for (Map.Entry<String, String> header : globalHeaders.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
    }

    public static int getPort(URI requestUri) {
        int port = requestUri.getPort();
        if (port == -1) {
            if (requestUri.getScheme().equalsIgnoreCase("http")) {
                port = 80;
            } else if (requestUri.getScheme().equalsIgnoreCase("https")) {
                port = 443;
            }
        }
        return port;
    }

    /**
     * Returns SHA-1 as 40 lowercase hex characters; this overload hashes the UTF-8 bytes of the
     * text.
     */
    public static String hash(String data) {
        return DigestUtils.sha1Hex(data);
    }

    public static String hash(byte[] data) {
        return DigestUtils.sha1Hex(data);
    }

    /**
     * Keeps iteration order and drops null results, so ["1", "x", "2"] with a transformer
     * returning null for non-numbers gives [1, 2]. The first exception ends the loop and is
     * rethrown.
     */
    public static <T, R> List<R> transformCollection(Collection<T> collection, Transformer<T, R> transformer) throws Exception {
        ArrayList<R> tmpList = new ArrayList<R>(collection.size());
        R transformed;
        for (T elem : collection) {
            transformed = transformer.transform(elem);
            if (transformed != null) {
                tmpList.add(transformed);
            }
        }

        return tmpList;
    }

    /**
     * Addresses that INET_ADDRESS_COMPARATOR ranks equal are kept only once.
     */
    public static SortedSet<InetAddress> createAddressSet(Collection<InetAddress> addresses) {
        TreeSet<InetAddress> tmp = new TreeSet<InetAddress>(INET_ADDRESS_COMPARATOR);
        tmp.addAll(addresses);

        return tmp;
    }

    /**
     * The password must not be null, because it is turned into a char array before loading.
     */
    public static KeyStore openKeyStore(final InputStream inputStream, String password, String type) throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException {
        KeyStore ks = KeyStore.getInstance(type);
        ks.load(inputStream, password.toCharArray());

        return ks;
    }

    public static KeyStore openKeyStore(final InputStream inputStream, String password) throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException {
        return openKeyStore(inputStream, password, "JKS");
    }

    public static KeyStore openKeyStore(Path certFile, String password, String type) throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException {
        return openKeyStore(java.nio.file.Files.newInputStream(certFile), password, type);
    }

    public static KeyStore openKeyStore(Path certFile, String password) throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException {
        return openKeyStore(certFile, password, "JKS");
    }

    /**
     * Appends to the caller's lists instead of copying them: first a key manager and a trust
     * manager built with SunX509 from the given key store, then a pair built with the JVM's
     * default algorithm. A list that starts empty therefore ends with exactly these two entries,
     * and the composite managers receive them in that order.
     */
    public static SSLContext createSSLContext(KeyStore keystore, char[] keyPassword, List<X509KeyManager> keyManagers, List<X509TrustManager> trustManagers)
            throws NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, KeyStoreException {
        Preconditions.checkArgument(keystore != null, "KeyStore must NOT be null");
        Preconditions.checkArgument(keyPassword != null, "keyPassword must NOT be null");
        Preconditions.checkArgument(keyManagers != null, "keyManagers must NOT be null");
        Preconditions.checkArgument(trustManagers != null, "trustManagers must NOT be null");

        String defaultAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
        X509KeyManager customKeyManager = getKeyManager("SunX509", keystore, keyPassword);
        X509TrustManager customTrustManager = getTrustManager("SunX509", keystore);

        keyManagers.add(customKeyManager);
        trustManagers.add(customTrustManager);

        X509KeyManager jvmKeyManager = getKeyManager(defaultAlgorithm, null, null);
        // With a null key store, the trust factory uses the JVM's default trust material.
        X509TrustManager jvmTrustManager = getTrustManager(defaultAlgorithm, null);

        keyManagers.add(jvmKeyManager);
        trustManagers.add(jvmTrustManager);

        // A null SecureRandom lets the platform choose its default randomness source.
        SSLContext context = SSLContext.getInstance("SSL");
        context.init(new X509KeyManager[]{new CompositeX509KeyManager(keyManagers)}, new X509TrustManager[]{new CompositeX509TrustManager(trustManagers)}, null);

        return context;
    }

    public static SSLContext createSSLContext(KeyStore keystore, char[] keyPassword, List<X509TrustManager> trustManagers) throws NoSuchAlgorithmException,
            KeyManagementException, UnrecoverableKeyException, KeyStoreException {
        // A fresh list of capacity 2 fits the two key managers the main overload appends.
        return createSSLContext(keystore, keyPassword, new ArrayList<X509KeyManager>(2), trustManagers);
    }

    public static SSLContext createSSLContext(KeyStore keystore, char[] keyPassword) throws NoSuchAlgorithmException, KeyManagementException,
            UnrecoverableKeyException, KeyStoreException {
        return createSSLContext(keystore, keyPassword, new ArrayList<X509KeyManager>(2), new ArrayList<X509TrustManager>(2));
    }

    /**
     * Returns the first X509KeyManager the factory produces, or null if it produces none.
     */
    private static X509KeyManager getKeyManager(String algorithm, KeyStore keystore, char[] keyPassword) throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithm);
        factory.init(keystore, keyPassword);

        return Iterables.getFirst(Iterables.filter(Arrays.asList(factory.getKeyManagers()), X509KeyManager.class), null);
    }

    private static X509TrustManager getTrustManager(String algorithm, KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);
        factory.init(keystore);

        return Iterables.getFirst(Iterables.filter(Arrays.asList(factory.getTrustManagers()), X509TrustManager.class), null);
    }

    /**
     * true selects HttpClient's default strategy, which follows the timeout a server sends in its
     * Keep-Alive header. false selects NO_KEEPALIVE_STRATEGY, which returns 0 for every response.
     */
    public static ConnectionKeepAliveStrategy getKeepAliveStrategy(final boolean keepalive) {
        return keepalive ? DefaultConnectionKeepAliveStrategy.INSTANCE : NO_KEEPALIVE_STRATEGY;
    }
}
