/*
 * Declares, for any client kind, the setters that choose FFL or SSL. Each returns an
 * EncryptedClientBuilder with the same four type parameters, so choosing one moves a chain from
 * the basic to the encrypted view. The parameters carry the interceptor type, the Java and Scala
 * client types, and the underlying library builder. The async interfaces narrow these to the
 * Apache async types.
 */
package com.avast.client;

import com.avast.client.api.HttpClient;
import com.avast.client.api.ffl.v1.KeyStorage;
import com.avast.client.api.ffl.v2.AuthStorage;
import com.avast.client.api.interceptors.RequestInterceptor;
import com.avast.client.encryption.SSLBuilder;
import com.avast.client.encryption.ffl.FFLEncryptorBuilder;
import com.avast.client.encryption.ffl.v1.FFLv1Interceptor;
import com.avast.client.encryption.ffl.v2.FFLv2Interceptor;
import com.avast.ffl.auth.proto.AuthProto;
import com.avast.ffl.v1.proto.FFLV1Proto;

import java.nio.file.Path;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * CLIENTBUILDERTYPE has no bound; AsyncClientBuilder binds it to HttpAsyncClientBuilder, the type
 * its buildWithClientBuilder receives.
 */
public interface BasicClientBuilder<INTERCEPTORSTYPE extends RequestInterceptor,
                            JAVACLIENTTYPE extends HttpClient,
                            SCALACLIENTTYPE extends HttpClient,
                            CLIENTBUILDERTYPE>
        extends GeneralClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> {

    /**
     * The FFL setters accept an encryptor builder, a ready v1 or v2 interceptor, or an identity
     * plus its storage for that version. The implementing class decides what it stores.
     */
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFFL(FFLEncryptorBuilder builder);

    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFFLv1(FFLv1Interceptor fflEncryptor);

    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFFLv1(FFLV1Proto.Identity identity, KeyStorage keyStorage);

    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFFLv2(FFLv2Interceptor fflEncryptor);

    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withFFLv2(AuthProto.Identity identity, AuthStorage keyStorage);


    /**
     * withOwnSSLContext takes a ready context and declares no checked exception, whereas each
     * withSSL overload declares SSLContextCreateException for the caller to handle.
     */
    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withOwnSSLContext(
            SSLContext sslContext, X509HostnameVerifier hostnameVerifier);

    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withOwnSSLContext(SSLContext sslContext);


    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withSSL(
            SSLBuilder sslBuilder) throws SSLBuilder.SSLContextCreateException;

    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withSSL() throws SSLBuilder.SSLContextCreateException;

    EncryptedClientBuilder<INTERCEPTORSTYPE, JAVACLIENTTYPE, SCALACLIENTTYPE, CLIENTBUILDERTYPE> withSSL(Path trustStore, String trustStorePass) throws SSLBuilder.SSLContextCreateException;
}
