/*
 * Shared base for builders of FFL request interceptors, holding settings common to protocol
 * versions: a URI decorator, the auth server address and an optional SSLContext. The static FFLv1
 * and FFLv2 factories hand off to the versioned builders. Each setter returns this, so subclasses
 * can narrow the return type.
 */
package com.avast.client.encryption.ffl;

import com.avast.client.api.ffl.v1.KeyStorage;
import com.avast.client.api.ffl.v2.AuthStorage;
import com.avast.client.encryption.SSLBuilder;
import com.avast.client.encryption.ffl.v1.FFLv1EncryptorBuilder;
import com.avast.client.encryption.ffl.v1.FFLv1Interceptor;
import com.avast.client.encryption.ffl.v2.FFLv2EncryptorBuilder;
import com.avast.ffl.auth.proto.AuthProto;
import com.avast.ffl.v1.proto.FFLV1Proto;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

public abstract class FFLEncryptorBuilder {
    /**
     * The default decorator returns the URI unchanged and ignores the sequence number and key id.
     */
    protected FFLv1Interceptor.URIDecorator uriDecorator = new FFLv1Interceptor.URIDecorator() {
        @Override
        public URI decorate(URI uri, long sequenceNumber, String keyId) {
            return uri;
        }
    };

    protected String authServer = "https://auth.example";
    /**
     * Stays null until setTrustStore or setSslContext is called; whichever of these runs last
     * wins.
     */
    protected SSLContext sslContext = null;

    public static FFLv1EncryptorBuilder FFLv1(FFLV1Proto.Identity identity, KeyStorage keyStorage) {
        return FFLv1EncryptorBuilder.create(identity, keyStorage);
    }

    public static FFLv2EncryptorBuilder FFLv2(AuthProto.Identity appIdentity, AuthStorage authStorage) {
        return FFLv2EncryptorBuilder.create(appIdentity, authStorage);
    }

    public FFLEncryptorBuilder setUriDecorator(FFLv1Interceptor.URIDecorator uriDecorator) {
        this.uriDecorator = uriDecorator;
        return this;
    }

    public FFLEncryptorBuilder setAuthServer(String authServer) {
        this.authServer = authServer;
        return this;
    }

    /**
     * Builds the context right away through SSLBuilder, so a missing file
     * (IllegalArgumentException) or a bad keystore (SSLContextCreateException) fails at this call
     * rather than at build.
     */
    public FFLEncryptorBuilder setTrustStore(Path keyStoreFile, String keyStorePass) {
        this.sslContext = SSLBuilder.create()
            .setKeyStore(keyStoreFile, keyStorePass)
            .build();

        return this;
    }

    public FFLEncryptorBuilder setTrustStore(InputStream keyStoreStream, String keyStorePass) {
        this.sslContext = SSLBuilder.create()
            .setKeyStore(keyStoreStream, keyStorePass)
            .build();

        return this;
    }

    public FFLEncryptorBuilder setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }

    public String getAuthServer() {
        return authServer;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }
}
