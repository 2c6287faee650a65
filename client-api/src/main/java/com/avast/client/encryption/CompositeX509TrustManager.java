/*
 * Accepts a certificate chain as soon as one of the wrapped trust managers accepts it, trying them
 * in list order through checkAny. getAcceptedIssuers joins the issuers of every manager.
 */
package com.avast.client.encryption;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a chain when any of its managers trusts it; null entries are skipped.
 */
public class CompositeX509TrustManager implements X509TrustManager {

    private final List<X509TrustManager> trustManagers;

    public CompositeX509TrustManager(List<X509TrustManager> trustManagers) {
        // Null entries are dropped here so that checkAny and getAcceptedIssuers can call every
        // element.
        this.trustManagers = trustManagers.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Lets a lambda throw the checked CertificateException, which the java.util.function types
     * cannot declare.
     */
    private interface Check {
        void check(X509TrustManager manager) throws CertificateException;
    }

    /**
     * Rethrows the exception of the last manager tried. With managers A then B both rejecting, the
     * caller sees B's reason; with no managers at all, the generic exception built up front is
     * thrown.
     */
    private void checkAny(Check check) throws CertificateException {
        CertificateException last = new CertificateException("None of the trust managers trusts the certificate chain");
        for (X509TrustManager manager : trustManagers) {
            try {
                check.check(manager);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkAny(manager -> manager.checkClientTrusted(chain, authType));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkAny(manager -> manager.checkServerTrusted(chain, authType));
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager manager : trustManagers) {
            issuers.addAll(List.of(manager.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
