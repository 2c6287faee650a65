/*
 * Assembles an SSLContext from an optional keystore, given as a file or a stream, plus extra X509
 * key and trust managers. Setters store their values in fields and return this for chaining. build
 * then picks the keystore source, opening the file if no stream is set, and hands the loaded
 * keystore, the key password and the manager lists to ClientHelper. With no keystore at all it
 * returns the platform default context. The checked failures it catches come out as the unchecked
 * SSLContextCreateException.
 */
package com.avast.client.encryption;

import com.avast.client.helper.ClientHelper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLBuilder {
    protected static final Logger LOG = LoggerFactory.getLogger(SSLBuilder.class);

    /**
     * Default for both the keystore password and the key password when no setter replaces them.
     */
    public final static String DEFAULT_PASSWORD = "CanNotMakeJKSWithoutPass";

    /**
     * Appended in call order by addKeyManagers and passed as is to ClientHelper; 5 is only the
     * initial capacity, and duplicates are kept.
     */
    protected List<X509KeyManager> keyManagers = new ArrayList<>(5);
    protected List<X509TrustManager> trustManagers = new ArrayList<>(5);

    protected X509HostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();

    /**
     * A set stream wins over keyStoreFile in build; setKeyStoreFile clears the stream, but
     * setKeyStoreStream leaves any file in place.
     */
    protected InputStream keyStoreStream = null;
    protected Path keyStoreFile = null;
    protected String keyStorePass = DEFAULT_PASSWORD;
    protected String keyPass = DEFAULT_PASSWORD;

    public static SSLBuilder create() {
        return new SSLBuilder();
    }

    public SSLBuilder setKeyStore(Path keyStoreFile, String keyStorePass) {
        this.setKeyStoreFile(keyStoreFile);
        this.setKeyStorePass(keyStorePass);
        return this;
    }

    public SSLBuilder setKeyStore(InputStream keyStoreStream, String keyStorePass) {
        this.setKeyStoreStream(keyStoreStream);
        this.setKeyStorePass(keyStorePass);
        return this;
    }

    public SSLBuilder addKeyManagers(X509KeyManager... keyManagers) {
        this.keyManagers.addAll(Arrays.asList(keyManagers));
        return this;
    }

    public SSLBuilder addTrustManagers(X509TrustManager... trustManagers) {
        this.trustManagers.addAll(Arrays.asList(trustManagers));
        return this;
    }

    /**
     * Returns a copy, so changes made by the caller do not reach the list that build uses.
     */
    public List<X509KeyManager> getKeyManagers() {
        return new ArrayList<>(keyManagers);
    }

    public List<X509TrustManager> getTrustManagers() {
        return new ArrayList<>(trustManagers);
    }

    public X509HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    public SSLBuilder setHostnameVerifier(X509HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
        return this;
    }

    public InputStream getKeyStoreStream() {
        return keyStoreStream;
    }

    public SSLBuilder setKeyStoreStream(InputStream keyStoreStream) {
        this.keyStoreStream = keyStoreStream;
        return this;
    }

    public Path getKeyStoreFile() {
        return keyStoreFile;
    }

    public SSLBuilder setKeyStoreFile(Path keyStoreFile) {
        // Fails fast with IllegalArgumentException when the path does not exist, before any field
        // changes.
        Preconditions.checkArgument(Files.exists(keyStoreFile), "Given file doesn't exist");
        this.keyStoreFile = keyStoreFile;
        this.keyStoreStream = null;
        return this;
    }

    public String getKeyStorePass() {
        return keyStorePass;
    }

    public SSLBuilder setKeyStorePass(String keyStorePass) {
        this.keyStorePass = keyStorePass;
        return this;
    }

    public String getKeyPass() {
        return keyPass;
    }

    public SSLBuilder setKeyPass(String keyPass) {
        this.keyPass = keyPass;
        return this;
    }

    /**
     * A set stream is used first, then the file, which is opened here. Only when both are null is
     * SSLContext.getDefault returned, and in that case the added key and trust managers are not
     * applied. For example, setKeyStoreFile(p) followed by setKeyStoreStream(s) loads s.
     */
    public SSLContext build() throws SSLContextCreateException {
        try {
            if (keyStoreStream == null) {
                if (keyStoreFile == null) {
                    LOG.info("No keystore provided, creating default SSL context");
                    return SSLContext.getDefault();
                }
                keyStoreStream = Files.newInputStream(keyStoreFile);
            }

            return createSSLContext(keyStoreStream, this.keyStorePass, this.keyPass);
        } catch (
            CertificateException
            | NoSuchAlgorithmException
            | IOException
            | KeyStoreException
            | KeyManagementException
            | UnrecoverableKeyException
            | FileSystemNotFoundException e)
        {
            // FileSystemNotFoundException is unchecked but is caught as well, so every listed
            // failure reaches callers as this one type, with the original kept as the cause.
            throw new SSLContextCreateException(e);
        }
    }

    /**
     * Loads the keystore with certPass, then unlocks its keys with keyPass; it is protected, so
     * subclasses can change how the context is made.
     */
    protected SSLContext createSSLContext(InputStream inputStream, String certPass, String keyPass)
        throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException,
        UnrecoverableKeyException, KeyManagementException
    {
        return ClientHelper.createSSLContext(ClientHelper.openKeyStore(inputStream, certPass), keyPass.toCharArray(),
            keyManagers, trustManagers);
    }

    /**
     * Unchecked, so callers such as fluent builder chains need no try block around build.
     */
    public static class SSLContextCreateException extends RuntimeException {
        public SSLContextCreateException(String message) {
            super(message);
        }

        public SSLContextCreateException(String message, Throwable cause) {
            super(message, cause);
        }

        public SSLContextCreateException(Throwable cause) {
            super(cause);
        }
    }
}
