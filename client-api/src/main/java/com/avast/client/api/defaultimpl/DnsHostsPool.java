/*
 * Keeps DNS addresses per host name and hands out sorted copies. Hosts given to the constructor
 * are resolved at once; any other host is resolved on its first get and then stays in the pool.
 * One daemon thread re-resolves every known host each update period, the first time right away,
 * and keeps a host's old set if its lookup fails. close stops those refreshes, but stored
 * addresses stay readable.
 */
package com.avast.client.api.defaultimpl;

import com.avast.client.api.HostsPool;
import com.avast.client.helper.ClientHelper;
import com.avast.jmx.JMXOperation;
import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.TreeMultimap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.Duration;
import org.joda.time.ReadableDuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DnsHostsPool implements HostsPool {
    protected static final Logger LOG = LoggerFactory.getLogger(DnsHostsPool.class);
    /**
     * Host names sort naturally. The addresses under each host are kept sorted and deduplicated by
     * INET_ADDRESS_COMPARATOR. Each call locks the multimap itself, and so does iterating a view
     * of it, as the refresh changes it on its own thread.
     */
    protected final SetMultimap<String, InetAddress> hosts = Multimaps.synchronizedSetMultimap(
            TreeMultimap.<String, InetAddress>create(Ordering.natural(), ClientHelper.INET_ADDRESS_COMPARATOR));
    protected final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * A single daemon thread, so refreshes never overlap and don't keep the JVM alive; exceptions
     * that escape its threads are logged.
     */
    protected final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            LOG.error("Uncaught exception in DNS records processing", e);
        }
    }).setNameFormat("dnsupdate-" + System.currentTimeMillis() + "-%d").setDaemon(true).build());

    public DnsHostsPool(ReadableDuration updatePeriod, String... hosts) throws UnknownHostException {
        // A host that fails to resolve aborts construction with UnknownHostException before the
        // refresh is scheduled.
        for (String host : hosts) {
            //noinspection ResultOfMethodCallIgnored
            this.hosts.putAll(host, getFromDns(host));
        }
        // periodically refreshes the addresses of all known hosts
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Works on a copy of the host names, so no lock is held across the DNS lookups; a
                // host first added during this pass waits for the next one.
                final SortedSet<String> knownHosts = getKnownHosts();
                for (String host : knownHosts) {
                    try {
                        // replaceValues swaps the whole set, so addresses DNS no longer returns
                        // drop out.
                        DnsHostsPool.this.hosts.replaceValues(host, getFromDns(host));
                    } catch (UnknownHostException e) {
                        LOG.warn("Previously known host '" + host + "' is now UNKNOWN", e);
                    }
                }
            }
        }, 0, updatePeriod.getMillis(), TimeUnit.MILLISECONDS);

        MyDynamicBean.exposeAndRegisterSilently(this);
    }

    public DnsHostsPool(String... hosts) throws UnknownHostException {
        this(Duration.standardMinutes(5), hosts);
    }

    public static DnsHostsPool empty(ReadableDuration updatePeriod) {
        try {
            // No host is passed, so nothing is resolved here; if the constructor still throws
            // UnknownHostException, null is returned instead of a pool.
            return new DnsHostsPool(updatePeriod);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static DnsHostsPool empty() {
        try {
            return new DnsHostsPool();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    public SortedSet<InetAddress> get(String host) throws UnknownHostException {
        // Checks without the lock first, then rechecks under the multimap's own lock, so two
        // threads meeting a new host resolve it only once. The DNS lookup runs while that lock is
        // held, blocking every other use of the multimap until it answers.
        if (!hosts.containsKey(host)) {
            synchronized (hosts) {
                if (!hosts.containsKey(host)) {
                    LOG.info("Host '" + host + "' used first time, adding to the pool");
                    final SortedSet<InetAddress> fromDns = getFromDns(host);
                    hosts.putAll(host, fromDns);
                    return fromDns;
                } else {
                    return ClientHelper.createAddressSet(hosts.get(host));
                }
            }
        } else {
            synchronized (hosts) {
                //noinspection unchecked
                return ClientHelper.createAddressSet(hosts.get(host));
            }
        }
    }

    @Override
    public List<InetAddress> getAsList(String host) throws UnknownHostException {
        return new ArrayList<InetAddress>(get(host));
    }

    public DnsHostsPool load(String... hosts) throws UnknownHostException {
        // Resolves each host not yet in the pool. An unknown host throws and stops the loop, and
        // hosts before it stay added.
        for (String host : hosts) {
            //noinspection ResultOfMethodCallIgnored
            get(host);
        }

        return this;
    }

    @Override
    @JMXOperation
    public SortedSet<String> getAddresses(String host) throws UnknownHostException {
        final Set<InetAddress> inetAddresses = get(host);
        final SortedSet<String> addrs = new TreeSet<String>();
        for (InetAddress address : inetAddresses) {
            addrs.add(address.getHostAddress());
        }
        return addrs;
    }

    @Override
    @JMXProperty(name = "knownHosts")
    public SortedSet<String> getKnownHosts() {
        synchronized (hosts) {
            return new TreeSet<String>(hosts.keySet());
        }
    }

    @Override
    public int size() {
        // Counts host-address pairs, not hosts: two hosts with 3 and 2 addresses give 5.
        return hosts.size();
    }

    /**
     * Synchronized on the pool, so lookups from get and from the refresh thread run one at a time.
     * The TreeSet with INET_ADDRESS_COMPARATOR sorts the addresses and drops duplicates.
     */
    protected synchronized SortedSet<InetAddress> getFromDns(String host) throws UnknownHostException {
        final SortedSet<InetAddress> addrs = new TreeSet<InetAddress>(ClientHelper.INET_ADDRESS_COMPARATOR);
        addrs.addAll(Arrays.asList(InetAddress.getAllByName(host)));

        return addrs;
    }

    @Override
    public boolean isClosed() {
        synchronized (closed) {
            return closed.get();
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (closed) {
            // Only the first call shuts the executor down; later calls do nothing. Shutdown stops
            // further periodic refreshes, while get still resolves and stores new hosts.
            if (!closed.get()) {
                closed.set(true);
                executor.shutdown();
            }

        }
    }
}
