/*
 * Stores named values for one request in a map and refuses to overwrite a key through addProperty.
 * Both interfaces are served by the same map, so a value added on the writeable side is read back
 * on the readable side.
 */
package com.avast.client.api.context;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class DefaultRequestContext implements WriteableRequestContext, ReadableRequestContext {
    protected Map<String, Object> contextProperties = new HashMap<String, Object>(5);

    @Override
    public DefaultRequestContext addProperty(String key, Object property) {
        // A previous non-null value makes the call fail and stays stored.
        if (contextProperties.putIfAbsent(key, property) != null) {
            throw new IllegalStateException("Property with key '" + key + "' already exists in this context");
        }
        return this;
    }

    @Override
    public DefaultRequestContext removeProperty(String key) {
        contextProperties.remove(key);
        return this;
    }

    @Override
    public <V> V getProperty(String key) throws NoSuchElementException {
        if (!hasProperty(key))
            throw new NoSuchElementException("Property with key '" + key + "' wasn't found");
        // The cast is unchecked: V comes from the caller's assignment, so a mismatched type fails
        // there with ClassCastException. A key stored with a null value passes hasProperty and
        // returns null.
        return (V) contextProperties.get(key);
    }

    @Override
    public boolean hasProperty(String key) {
        return contextProperties.containsKey(key);
    }
}
