/*
 * Declares how client libraries get Dropwizard meters and timers, named from a class, a scope and
 * an action, with an optional extra type part.
 */
package com.avast.client.jmx;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;

public interface ClientMetrics {

    Meter newMeter(Class<?> clientLibraryClass, String scope, String action);

    Meter newMeter(Class<?> clientLibraryClass, String type, String scope, String action);

    Timer newTimer(Class<?> clientLibraryClass, String scope, String action);

    Timer newTimer(Class<?> clientLibraryClass, String type, String scope, String action);
}
