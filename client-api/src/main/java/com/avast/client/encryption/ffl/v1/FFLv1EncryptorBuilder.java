/*
 * Configures and creates FFLv1Interceptor instances for one client identity and key storage. The
 * fluent setters reuse the base builder logic and cast the result back to this type, so chains
 * keep access to v1 methods. build then passes the auth server, identity, key storage, URI
 * decorator and SSL context into a new interceptor.
 */
package com.avast.client.encryption.ffl.v1;

import com.avast.client.api.defaultimpl.MemoryKeyStorage;
import com.avast.client.api.ffl.v1.KeyStorage;
import com.avast.client.encryption.ffl.FFLEncryptorBuilder;
import com.avast.ffl.v1.proto.FFLV1Proto;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

public class FFLv1EncryptorBuilder extends FFLEncryptorBuilder {
    /**
     * Hides the base class field of the same name; setUriDecorator here and build both use this
     * field, not the inherited one.
     */
    protected FFLv1Interceptor.URIDecorator uriDecorator = new FFLv1Interceptor.URIDecorator() {
        @Override
        public URI decorate(URI uri, long sequenceNumber, String keyId) {
            return uri;
        }
    };

    protected final FFLV1Proto.Identity identity;
    protected final KeyStorage keyStorage;

    public FFLv1EncryptorBuilder(FFLV1Proto.Identity identity, KeyStorage keyStorage) {
        this.identity = identity;
        this.keyStorage = keyStorage;
    }

    public static FFLv1EncryptorBuilder create(FFLV1Proto.Identity identity, KeyStorage keyStorage) {
        return new FFLv1EncryptorBuilder(identity, keyStorage);
    }

    /**
     * Uses a fresh MemoryKeyStorage when the caller supplies no key storage.
     */
    public FFLv1EncryptorBuilder(FFLV1Proto.Identity identity) {
        this(identity, new MemoryKeyStorage());
    }

    @Override
    public FFLv1EncryptorBuilder setUriDecorator(FFLv1Interceptor.URIDecorator uriDecorator) {
        this.uriDecorator = uriDecorator;
        return this;
    }

    public FFLV1Proto.Identity getIdentity() {
        return identity;
    }

    public KeyStorage getKeyStorage() {
        return keyStorage;
    }

    @Override
    public FFLv1EncryptorBuilder setAuthServer(String authServer) {
        // The base setter returns this, so the cast always succeeds.
        return (FFLv1EncryptorBuilder) super.setAuthServer(authServer);
    }

    @Override
    public FFLv1EncryptorBuilder setTrustStore(Path keyStoreFile, String keyStorePass) {
        return (FFLv1EncryptorBuilder) super.setTrustStore(keyStoreFile, keyStorePass);
    }

    @Override
    public FFLv1EncryptorBuilder setTrustStore(InputStream keyStoreStream, String keyStorePass) {
        return (FFLv1EncryptorBuilder) super.setTrustStore(keyStoreStream, keyStorePass);
    }

    @Override
    public FFLv1EncryptorBuilder setSslContext(SSLContext sslContext) {
        return (FFLv1EncryptorBuilder) super.setSslContext(sslContext);
    }

    /**
     * Each call makes a new interceptor, but all of them share the same keyStorage object;
     * sslContext is passed as null when it was never set.
     */
    public FFLv1Interceptor build() {
        return new FFLv1Interceptor(authServer, identity, keyStorage, uriDecorator, sslContext);
    }
}
