/*
 * Declares a closeable DNS resolver that also tracks host health. Callers resolve a host, report
 * each attempt's outcome per hostname and address, and can ask whether an address is down.
 */
package com.avast.client.api;

import com.avast.client.failover.InternalTimerContext;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public interface MonitorableDnsResolver extends Closeable {

    InetAddress resolve(String host) throws UnknownHostException;

    boolean isHostDown(String address);

    MonitorableDnsResolver markSuccess(String hostname, InetAddress address, InternalTimerContext context);

    MonitorableDnsResolver markSuccess(String hostname, InetAddress address);

    MonitorableDnsResolver markFailure(String hostname, InetAddress address, InternalTimerContext context);

    MonitorableDnsResolver markFailure(String hostname, InetAddress address);

    /**
     * The returned context is what the context-taking markSuccess and markFailure overloads
     * accept, tying an attempt's timing to its outcome.
     */
    InternalTimerContext markStart(String hostname, InetAddress address);

    @Override
    void close() throws IOException;

}
