/*
 * Write side of a request context; both methods return the concrete DefaultRequestContext so calls
 * can be chained.
 */
package com.avast.client.api.context;

public interface WriteableRequestContext {
    DefaultRequestContext addProperty(String key, Object property) throws IllegalStateException;

    DefaultRequestContext removeProperty(String key);

}
