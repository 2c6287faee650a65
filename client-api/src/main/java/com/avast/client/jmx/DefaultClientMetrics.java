/*
 * Creates or reuses meters and timers in a supplied Dropwizard MetricRegistry, building each
 * metric name with ClickMonPackageNameFactory.
 */
package com.avast.client.jmx;

import com.avast.utils.jmx.ClickMonPackageNameFactory;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

public class DefaultClientMetrics implements ClientMetrics {
    protected final MetricRegistry metrics;

    public DefaultClientMetrics(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public Meter newMeter(Class<?> clientLibraryClass, String scope, String action) {
        // MetricRegistry.meter returns the meter already registered under that name, so repeated
        // calls with equal arguments share one meter.
        return metrics.meter(ClickMonPackageNameFactory.name(clientLibraryClass, scope, action));
    }

    @Override
    public Meter newMeter(Class<?> clientLibraryClass, String type, String scope, String action) {
        // Gives the name factory only the package name of the class as a string, followed by the
        // type, instead of the class itself.
        return metrics.meter(ClickMonPackageNameFactory.name(clientLibraryClass.getPackage().getName(), type, scope, action));
    }

    @Override
    public Timer newTimer(Class<?> clientLibraryClass, String scope, String action) {
        // Named the same way as the three-argument newMeter, so equal arguments give a timer the
        // same name a meter would get, which the registry refuses for a second metric type.
        return metrics.timer(ClickMonPackageNameFactory.name(clientLibraryClass, scope, action));
    }

    @Override
    public Timer newTimer(Class<?> clientLibraryClass, String type, String scope, String action) {
        return metrics.timer(ClickMonPackageNameFactory.name(clientLibraryClass.getPackage().getName(), type, scope, action));
    }
}
