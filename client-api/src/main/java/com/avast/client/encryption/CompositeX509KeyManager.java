/*
 * Combines several X509 key managers into one for a TLS context. Single-answer queries (alias
 * choice, certificate chain, private key) go through first, which returns the earliest non-null
 * answer in list order. Alias listings go through all, which concatenates every manager's answer.
 * Null managers are dropped once in the constructor, so neither helper checks for them. Engine
 * alias choice is asked only of managers that are themselves X509ExtendedKeyManager; a plain
 * X509KeyManager yields null there and is passed over.
 */
package com.avast.client.encryption;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Answers from the first of its managers that has an answer; null entries are skipped. It is an
 * X509ExtendedKeyManager so that SSLEngine connections (the async client) also get an alias.
 */
public class CompositeX509KeyManager extends X509ExtendedKeyManager {

    private final List<X509KeyManager> keyManagers;

    public CompositeX509KeyManager(List<X509KeyManager> keyManagers) {
        // The stream collects into a new list, so later changes to the caller's list do not reach
        // this manager, and list order decides which manager wins.
        this.keyManagers = keyManagers.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Returns null when the list is empty or every manager answers null.
     */
    private <T> T first(Function<X509KeyManager, T> answer) {
        for (X509KeyManager manager : keyManagers) {
            T result = answer.apply(manager);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private String[] all(Function<X509KeyManager, String[]> answer) {
        List<String> aliases = new ArrayList<>();
        for (X509KeyManager manager : keyManagers) {
            String[] result = answer.apply(manager);
            if (result != null) {
                aliases.addAll(List.of(result));
            }
        }
        // Gives null rather than an empty array when nothing was listed. For example, one manager
        // answering null and another answering an empty array together give null.
        return aliases.isEmpty() ? null : aliases.toArray(new String[0]);
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return first(manager -> manager.chooseClientAlias(keyType, issuers, socket));
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return first(manager -> manager.chooseServerAlias(keyType, issuers, socket));
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        // A plain X509KeyManager has no engine method, so mapping it to null lets first move on to
        // the next manager.
        return first(manager -> manager instanceof X509ExtendedKeyManager
                ? ((X509ExtendedKeyManager) manager).chooseEngineClientAlias(keyType, issuers, engine) : null);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return first(manager -> manager instanceof X509ExtendedKeyManager
                ? ((X509ExtendedKeyManager) manager).chooseEngineServerAlias(keyType, issuers, engine) : null);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return first(manager -> manager.getCertificateChain(alias));
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return first(manager -> manager.getPrivateKey(alias));
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return all(manager -> manager.getClientAliases(keyType, issuers));
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return all(manager -> manager.getServerAliases(keyType, issuers));
    }
}
