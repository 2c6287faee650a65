/*
 * Declares a closeable lookup from a host name to its addresses. The addresses come as a sorted
 * set of InetAddress objects, as a list, or as sorted strings, along with the set of host names it
 * knows.
 */
package com.avast.client.api;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.SortedSet;

public interface HostsPool extends Closeable {

    SortedSet<InetAddress> get(String host) throws UnknownHostException;

    List<InetAddress> getAsList(String host) throws UnknownHostException;

    SortedSet<String> getAddresses(String host) throws UnknownHostException;

    SortedSet<String> getKnownHosts();

    int size();

    boolean isClosed();

    @Override
    void close() throws IOException;

}
