/*
 * Read side of a request context: a typed lookup by key, plus a presence test.
 */
package com.avast.client.api.context;

import java.util.NoSuchElementException;

public interface ReadableRequestContext {
    public abstract <V> V getProperty(String key) throws NoSuchElementException;

    public abstract boolean hasProperty(String key);

}
