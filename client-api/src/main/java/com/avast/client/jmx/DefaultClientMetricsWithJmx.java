/*
 * Extends DefaultClientMetrics so every metric in its registry is also published over JMX;
 * INSTANCE shares one fresh registry.
 */
package com.avast.client.jmx;

import com.avast.utils.jmx.ClickMonPackageNameFactory;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;

import java.util.concurrent.TimeUnit;

public class DefaultClientMetricsWithJmx extends DefaultClientMetrics {

    protected final JmxReporter jmxReporter;
    /**
     * Built when the class initializes, so first use of INSTANCE starts its reporter.
     */
    public static final DefaultClientMetricsWithJmx INSTANCE = new DefaultClientMetricsWithJmx(new MetricRegistry());

    public DefaultClientMetricsWithJmx(MetricRegistry metrics) {
        super(metrics);

        jmxReporter = JmxReporter.forRegistry(metrics)
                .inDomain("com.avast.client")
                .createsObjectNamesWith(new ClickMonPackageNameFactory())
                .convertDurationsTo(TimeUnit.MILLISECONDS)
                .convertRatesTo(TimeUnit.SECONDS)
                .build();

        // Each instance publishes MBeans from construction on, until stopJmxReporter is called.
        jmxReporter.start();
    }

    public void stopJmxReporter() {
        jmxReporter.stop();
    }
}
