package com.avast.client.api.defaultimpl;

import com.avast.client.api.HostsPool;
import com.avast.client.helper.ClientHelper;
import com.avast.jmx.JMXOperation;
import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.TreeMultimap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory mapping from lower-cased host name to a set of addresses. Keys are sorted naturally,
 * and the addresses of each key are ordered and deduplicated by
 * ClientHelper.INET_ADDRESS_COMPARATOR. Every reader and mutator synchronizes on this instance.
 */
public class MemoryHostsPool implements HostsPool {
	protected static final Logger LOG = LoggerFactory.getLogger(MemoryHostsPool.class);

	protected final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Per key, an address that the comparator considers equal to one already stored is not added
	 * again. size() counts key-address pairs, not keys.
	 */
	private final SetMultimap<String, InetAddress> hosts = TreeMultimap.create(Ordering.natural(),
			ClientHelper.INET_ADDRESS_COMPARATOR);

	/**
	 * Creates new empty pool.
	 */
	public MemoryHostsPool() {
		// Every constructor delegates here, so every pool is exposed over JMX.
		MyDynamicBean.exposeAndRegisterSilently(this);
	}

	/**
	 * Creates new pool and fill it with specified hosts.
	 * 
	 * @param hosts
	 *            Hosts
	 */
	public MemoryHostsPool(final Multimap<String, InetAddress> hosts) {
		this();
		this.hosts.putAll(hosts);
	}

	/**
	 * Creates new pool and fill it with specified mapping.
	 * 
	 * @param host
	 *            Host
	 * @param addresses
	 *            Addresses for the host
	 */
	public MemoryHostsPool(final String host, final InetAddress... addresses) {
		this();
		add(host, addresses);
	}

	/**
	 * Adds mapping between host and given addresses. Note: all addresses will
	 * be added for host in format "resolved.hostname". For host by name use
	 * {@link #add(String, InetAddress...)}.
	 * 
	 * @param addresses
	 *            Mapped hosts
	 * @return This pool
	 */
	public synchronized MemoryHostsPool add(final Collection<InetAddress> addresses) {
		Preconditions.checkArgument(CollectionUtils.isNotEmpty(addresses), "Some addresses have to be specified");

		for (final InetAddress address : addresses) {
			// The key is the address's host name, or its textual IP when the name is blank.
			// InetAddress.getHostName may do a reverse DNS lookup for an address created without a
			// name. The fixed locale makes lower-casing independent of the JVM default locale.
			hosts.put((StringUtils.isNotBlank(address.getHostName()) ? address.getHostName() : address.getHostAddress())
					.toLowerCase(ClientHelper.LOCALE_CZECH), address);
		}

		return this;
	}

	/**
	 * Adds mapping between host and given addresses.
	 * 
	 * @param addresses
	 *            Mapped hosts
	 * @return This pool
	 */
	public synchronized MemoryHostsPool add(final InetAddress... addresses) {
		return add(Arrays.asList(addresses));
	}

	/**
	 * Adds mapping between host and given addresses.
	 * 
	 * @param host
	 *            Host
	 * @param addresses
	 *            Mapped hosts
	 * @return This pool
	 */
	public synchronized MemoryHostsPool add(final String host, final InetAddress... addresses) {
		Preconditions.checkArgument(StringUtils.isNotBlank(host), "Host has to be specified");
		Preconditions.checkArgument(ArrayUtils.isNotEmpty(addresses), "Some addresses have to be specified");

		// Bind each address to the given host name
		String lowerCasedHost = host.toLowerCase(ClientHelper.LOCALE_CZECH);
		if (addresses != null && addresses.length > 0) {
			List<InetAddress> list;
			try {
				list = ClientHelper.transformCollection(Arrays.asList(addresses),
						new ClientHelper.Transformer<InetAddress, InetAddress>() {
							@Override
							public InetAddress transform(InetAddress original) {
								try {
									return InetAddress.getByAddress(lowerCasedHost, original.getAddress());
								} catch (UnknownHostException e) {
									LOG.warn("Unexpected internal error while resolving hosts", e);
									return null;
								}
							}
						});
			} catch (final Exception e) {
				// Just double check
				throw new RuntimeException(e);
			}
			// add0 ignores an empty list.
			add0(lowerCasedHost, list);
		}

		return this;
	}

	/**
	 * Resolves hosts and adds created mapping between host and resolved hosts.
	 * 
	 * @param host
	 *            Host
	 * @param realHosts
	 *            Mapped hosts
	 * @return This pool
	 */
	public synchronized MemoryHostsPool add(final String host, final Collection<String> realHosts) throws UnknownHostException {
		Preconditions.checkArgument(StringUtils.isNotBlank(host), "Host has to be specified");
		Preconditions.checkArgument(CollectionUtils.isNotEmpty(realHosts), "Some real hosts have to be specified");

		try {
			// Each real host name is resolved by DNS, which can block. The first name that does
			// not resolve aborts the call with UnknownHostException and nothing is added. The
			// resolved addresses are stored under host, not under their own names.
			return add(
					host,
					ClientHelper.transformCollection(realHosts,
							new ClientHelper.Transformer<String, InetAddress>() {
								@Override
								public InetAddress transform(String original) throws UnknownHostException {
									return InetAddress.getByName(original.toLowerCase(ClientHelper.LOCALE_CZECH));
								}
							}).toArray(new InetAddress[realHosts.size()]));
		} catch (final UnknownHostException ex) {
			// Unchecked and UnknownHostException failures pass through unchanged; only other
			// checked exceptions are wrapped.
			throw ex;
		} catch (final RuntimeException ex) {
			throw ex;
		} catch (final Exception e) {
			// Just double check
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds new mapping into pool.
	 * 
	 * @param host
	 *            Host
	 * @param realHosts
	 *            Mapped hosts
	 */
	public synchronized MemoryHostsPool add(final String host, final String... realHosts) throws UnknownHostException {
		return add(host.toLowerCase(ClientHelper.LOCALE_CZECH), Arrays.asList(realHosts));
	}

	/**
	 * Executes real change in this pool.
	 * 
	 * @param host
	 *            Host
	 * @param addresses
	 *            Mapped addresses
	 * @return This pool
	 */
	protected synchronized MemoryHostsPool add0(final String host, final Collection<InetAddress> addresses) {
		// A null or empty collection leaves the pool unchanged.
		if (CollectionUtils.isNotEmpty(addresses)) {
			hosts.putAll(host.toLowerCase(ClientHelper.LOCALE_CZECH), addresses);
		}

		return this;
	}

	/**
	 * Reads hosts for given host (domain name).
	 * 
	 * @param host
	 *            Host
	 * @return IP address
	 * @throws UnknownHostException
	 *             When mapping do not exist in this pool
	 */
	@Override
	public synchronized SortedSet<InetAddress> get(String host) throws UnknownHostException {
		Preconditions.checkArgument(StringUtils.isNotBlank(host), "Host has to be specified");

		host = host.toLowerCase(ClientHelper.LOCALE_CZECH);

		// A multimap returns an empty collection for an absent key, so absence is checked
		// explicitly and reported as UnknownHostException.
		if (!hosts.containsKey(host)) {
			throw new UnknownHostException(host);
		}

		return ClientHelper.createAddressSet(hosts.get(host));
	}

	/**
	 * Reads hosts for given host (domain name). In contrast to {@link #get}
	 * method retrieves list.
	 * 
	 * @param host
	 *            Host
	 * @return IP address
	 * @throws UnknownHostException
	 *             When mapping do not exist in this pool
	 */
	@Override
	public synchronized List<InetAddress> getAsList(String host) throws UnknownHostException {
		Preconditions.checkArgument(StringUtils.isNotBlank(host), "Host has to be specified");

		host = host.toLowerCase(ClientHelper.LOCALE_CZECH);

		if (!hosts.containsKey(host)) {
			throw new UnknownHostException(host);
		}

		// The copy is in comparator order, and changes to it do not reach the pool.
		return new ArrayList<InetAddress>(hosts.get(host));
	}

	@JMXOperation
	@Override
	public synchronized SortedSet<String> getAddresses(final String host) throws UnknownHostException {
		Preconditions.checkArgument(StringUtils.isNotBlank(host), "Host has to be specified");
		Set<InetAddress> inetAddresses = get(host.toLowerCase(ClientHelper.LOCALE_CZECH));

		SortedSet<String> addrs = new TreeSet<String>();

		for (InetAddress address : inetAddresses) {
			addrs.add(address.getHostAddress());
		}

		return addrs;
	}

	/**
	 * Removes address from pool.
	 * 
	 * @param host
	 *            Hostname
	 * @param address
	 *            Address
	 * @return Rest of available hosts for given host
	 */
	public synchronized SortedSet<InetAddress> remove(final String host, final InetAddress address) {
		Preconditions.checkArgument(StringUtils.isNotBlank(host), "Host has to be specified");
		Preconditions.checkNotNull(address, "Address has to be specified");

		String lowerCasedHost = host.toLowerCase(ClientHelper.LOCALE_CZECH);
		synchronized (hosts) {
			// Remove mapping
			hosts.remove(lowerCasedHost, address);

			try {
				// Removing the last address drops the key from the multimap, so an empty set is
				// returned instead of get throwing.
				return hosts.containsKey(lowerCasedHost) && CollectionUtils.isNotEmpty(hosts.get(lowerCasedHost)) ? get(lowerCasedHost) : new TreeSet<InetAddress>();
			} catch (final UnknownHostException e) {
				// This never happen
				LOG.warn("Unexpected internal error while resolving hosts", e);
				return new TreeSet<InetAddress>();
			}
		}
	}

	/**
	 * Removes address from pool based on host name.
	 * 
	 * @param address
	 *            Address
	 * @return Rest of available hosts for given host
	 */
	public synchronized SortedSet<InetAddress> remove(final InetAddress address) {
		Preconditions.checkNotNull(address, "Address has to be specified");

		// The key comes from the address's host name. It matches keys made by add(host, addresses)
		// because those addresses carry the host name.
		return remove(address.getHostName().toLowerCase(ClientHelper.LOCALE_CZECH), address);
	}

	/**
	 * Gets all known hosts.
	 * 
	 * @return Copy of the set of known hosts
	 */
	@JMXProperty(name = "knownHosts")
	@Override
	public synchronized SortedSet<String> getKnownHosts() {
		return new TreeSet<String>(hosts.keySet());
	}

	/**
	 * Removes host from pool.
	 * 
	 * @param host
	 *            Host
	 */
	public synchronized boolean remove(final String host) {
		// Returns true only if the host had at least one address.
		return hosts.removeAll(host.toLowerCase(ClientHelper.LOCALE_CZECH)).size() > 0;
	}

	/**
	 * Removes all hosts from pool.
	 */
	public synchronized MemoryHostsPool clear() {
		hosts.clear();
		return this;
	}

	/**
	 * Removes all hosts from pool.
	 */
	public synchronized MemoryHostsPool removeAll() {
		return clear();
	}

	/**
	 * Gets amount of entries in this hosts pool (not count of hosts and
	 * addresses).
	 * 
	 * @return Amount of entries
	 */
	@Override
	public synchronized int size() {
		// Host a with two addresses and host b with one give 3.
		return hosts.size();
	}

	@Override
	public boolean isClosed() {
		synchronized (closed) {
			return closed.get();
		}
	}

	@Override
	public void close() throws IOException {
		// Closing only sets the flag; no other method of this class checks it.
		synchronized (closed) {
			if (!closed.get()) {
				closed.set(true);
			}
		}
	}
}
