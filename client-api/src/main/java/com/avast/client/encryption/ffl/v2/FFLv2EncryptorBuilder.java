/*
 * Builds an FFLv2Interceptor from an application identity and an auth storage, plus the auth
 * server and SSL context fields inherited from FFLEncryptorBuilder. The static create method
 * simply calls the constructor, and each build() call returns a new interceptor.
 */
package com.avast.client.encryption.ffl.v2;

import com.avast.client.api.ffl.v2.AuthStorage;
import com.avast.client.encryption.ffl.FFLEncryptorBuilder;
import com.avast.ffl.auth.proto.AuthProto;

/**
 * Builder for new instances of {@link FFLv2Interceptor} which is able to encrypt and decrypt requests
 */
public class FFLv2EncryptorBuilder extends FFLEncryptorBuilder {
    protected final AuthProto.Identity appIdentity;
    protected final AuthStorage authStorage;

    public FFLv2EncryptorBuilder(AuthProto.Identity appIdentity, AuthStorage authStorage) {
        this.appIdentity = appIdentity;
        this.authStorage = authStorage;
    }

    public static FFLv2EncryptorBuilder create(AuthProto.Identity appIdentity, AuthStorage authStorage) {
        return new FFLv2EncryptorBuilder(appIdentity, authStorage);
    }

    public FFLv2Interceptor build() {
        return new FFLv2Interceptor(authServer, appIdentity, authStorage, sslContext);
    }
}
