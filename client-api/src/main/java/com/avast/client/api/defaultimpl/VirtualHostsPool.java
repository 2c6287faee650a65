package com.avast.client.api.defaultimpl;

import com.avast.client.api.HostsPool;
import com.avast.client.helper.ClientHelper;
import com.avast.jmx.JMXOperation;
import com.google.common.base.Preconditions;
import com.google.common.collect.LinkedHashMultimap;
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
 * Maps lower-cased virtual host names to real host names. The addresses of those real names live
 * in internalPool under their own names, so a lookup goes virtual name, then real names, then
 * addresses.
 */
public class VirtualHostsPool implements HostsPool {
	protected static final Logger LOG = LoggerFactory.getLogger(VirtualHostsPool.class);

	protected final MemoryHostsPool internalPool;

	/**
	 * Real names per virtual host are sorted, and adding a name twice keeps one entry.
	 */
	protected final SetMultimap<String, String> hosts = TreeMultimap.create(Ordering.natural(), Ordering.natural());

	protected final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Only a pool created by this instance has entries removed or cleared from here. A pool passed
	 * in is never cleaned by remove or clear.
	 */
	protected boolean privateInternalPool = false;

	/**
	 * Creates a virtual host pool.
	 * 
	 * @param memoryHostsPool
	 *            Internal pool to be used
	 */
	public VirtualHostsPool(final MemoryHostsPool memoryHostsPool) {
		internalPool = memoryHostsPool;
	}

	/**
	 * Creates a virtual host pool with new internal pool.
	 */
	public VirtualHostsPool() {
		this(new MemoryHostsPool());
		privateInternalPool = true;
	}

	/**
	 * Adds new mapping into pool.
	 * 
	 * @param virtualHost
	 *            Virtual host
	 * @param realHosts
	 *            Real hosts
	 * @throws UnknownHostException
	 *             Host cannot be reached
	 */
	public synchronized VirtualHostsPool add(String virtualHost, final Collection<String> realHosts) throws UnknownHostException {
		Preconditions.checkArgument(StringUtils.isNotBlank(virtualHost), "Virtual host have to be specified");
		Preconditions.checkArgument(CollectionUtils.isNotEmpty(realHosts), "Some real hosts have to be specified");
		virtualHost = virtualHost.toLowerCase(ClientHelper.LOCALE_CZECH);

		// Real names are kept lower-cased, as internalPool keys them and remove looks them up.
		final List<String> lowerCasedHosts = new ArrayList<String>(realHosts.size());
		for (final String realHost : realHosts) {
			lowerCasedHosts.add(realHost.toLowerCase(ClientHelper.LOCALE_CZECH));
		}
		// putAll returns false when nothing changed, so re-adding an existing mapping throws. The
		// names are recorded before resolution, so a DNS failure below leaves them mapped without
		// addresses, and later lookups then throw UnknownHostException.
		if (!hosts.putAll(virtualHost, lowerCasedHosts)) {
			throw new RuntimeException("Content of this pool could not be changed from unknown reason");
		}
		try {
			// internalPool.add(Collection) keys each address by its own host name, which getByName
			// keeps as the looked-up name.
			internalPool.add(ClientHelper.transformCollection(realHosts, new ClientHelper.Transformer<String, InetAddress>() {
				@Override
				public InetAddress transform(final String original) throws UnknownHostException {
					return InetAddress.getByName(original.toLowerCase(ClientHelper.LOCALE_CZECH));
				}
			}));
		} catch (final UnknownHostException ex) {
			throw ex;
		} catch (final Exception e) {
			// Just double check, this should never happen
			throw new RuntimeException(e);
		}

		return this;
	}

	/**
	 * Adds new mapping into pool.
	 * 
	 * @param virtualHost
	 *            Virtual host
	 * @param realHosts
	 *            Real hosts
	 * @throws UnknownHostException
	 *             Host cannot be reached
	 */
	public synchronized VirtualHostsPool add(final String virtualHost, final String... realHosts) throws UnknownHostException {
		return add(virtualHost, Arrays.asList(realHosts));
	}

	/**
	 * Adds new mapping into pool.
	 * 
	 * @param virtualHost
	 *            Virtual host
	 * @param realHosts
	 *            Real hosts
	 * @throws UnknownHostException
	 *             Host cannot be reached
	 */
	public synchronized VirtualHostsPool add(String virtualHost, final InetAddress... realHosts) throws UnknownHostException {
		Preconditions.checkArgument(StringUtils.isNotBlank(virtualHost), "Virtual host have to be specified");
		Preconditions.checkArgument(ArrayUtils.isNotEmpty(realHosts), "Some real hosts have to be specified");
		virtualHost = virtualHost.toLowerCase(ClientHelper.LOCALE_CZECH);

		List<String> list;
		try {
			list = ClientHelper.transformCollection(Arrays.asList(realHosts), new ClientHelper.Transformer<InetAddress, String>() {
				@Override
				public String transform(final InetAddress original) throws Exception {
					// getHostName may do a reverse DNS lookup for an address created without a
					// name.
					return original.getHostName().toLowerCase(ClientHelper.LOCALE_CZECH);
				}
			});
		} catch (final Exception e) {
			// Just double check
			throw new RuntimeException(e);
		}
		// Same rule as for the string overload: a mapping that adds nothing throws.
		if (!hosts.putAll(virtualHost, list)) {
			throw new RuntimeException("Content of this pool could not be changed from unknown reason");
		}
		internalPool.add(realHosts);

		return this;
	}

	/**
	 * Returns all mappings between virtual and real hosts.
	 * 
	 * @return Mapping
	 */
	public synchronized SetMultimap<String, InetAddress> getAll() {
		// LinkedHashMultimap keeps the sorted order of getKnownHosts. A virtual host whose real
		// names are missing from internalPool is logged and left out.
		final SetMultimap<String, InetAddress> multimap = LinkedHashMultimap.create(8, 2);
		for (final String host : getKnownHosts()) {
			try {
				multimap.putAll(host, get(host));
			} catch (final UnknownHostException e) {
				LOG.warn("Unexpected internal error while resolving hosts", e);
			}
		}
		return multimap;
	}

	/**
	 * Reads hosts for given virtual host.
	 * 
	 * @param virtualHost
	 *            Virtual host
	 * @return All IP addresses for given virtual host
	 * @throws UnknownHostException
	 *             When internal host for given virtual host cannot be resolved
	 */
	@Override
	public synchronized SortedSet<InetAddress> get(final String virtualHost) throws UnknownHostException {
		Preconditions.checkArgument(StringUtils.isNotBlank(virtualHost), "Virtual host has to be specified");
		return get0(virtualHost, new TreeSet<InetAddress>(ClientHelper.INET_ADDRESS_COMPARATOR));
	}

	/**
	 * Reads hosts for given host (domain name). In contrast to {@link #get}
	 * method retrieves list.
	 * 
	 * @param virtualHost
	 *            Host
	 * @return IP address
	 * @throws UnknownHostException
	 *             When mapping do not exist in this pool
	 */
	@Override
	public synchronized List<InetAddress> getAsList(final String virtualHost) throws UnknownHostException {
		// Unlike get, the result can hold the same address twice when two real hosts share it.
		return get0(virtualHost, new ArrayList<InetAddress>());
	}

	/**
	 * Retrieves mapped addresses for given host to given collection.
	 * 
	 * @param virtualHost
	 *            Virtual host
	 * @param addresses
	 *            Collection to fill
	 * @return All IP addresses for given host
	 * @throws UnknownHostException
	 *             When internal host for given virtual host cannot be resolved
	 */
	private <T extends Collection<InetAddress>> T get0(String virtualHost, final T addresses) throws UnknownHostException {
		virtualHost = virtualHost.toLowerCase(ClientHelper.LOCALE_CZECH);

		final Set<String> realHosts = getRealHosts0(virtualHost);
		LOG.debug("Translating virtual host '" + virtualHost + "' to real hosts: "
				+ Arrays.toString(realHosts.toArray(new String[realHosts.size()])));
		// Any real host missing from internalPool aborts the whole lookup with
		// UnknownHostException.
		for (final String host : realHosts) {
			addresses.addAll(internalPool.get(host));
		}

		return addresses;
	}

	/**
	 * Retrieve real hosts mapped to given virtual host.
	 * 
	 * @param virtualHost
	 *            Virtual host
	 * @return Real host
	 * @throws UnknownHostException
	 *             Unknown host
	 */
	@JMXOperation
	public synchronized SortedSet<String> getRealHosts(final String virtualHost) throws UnknownHostException {
		return new TreeSet<String>(getRealHosts0(virtualHost.toLowerCase(ClientHelper.LOCALE_CZECH)));
	}

	/**
	 * Retrieve real hosts mapped to given virtual host.
	 * 
	 * @param virtualHost
	 *            Virtual host
	 * @return Real host
	 * @throws UnknownHostException
	 *             Unknown host
	 */
	private Set<String> getRealHosts0(final String virtualHost) throws UnknownHostException {
		if (!hosts.containsKey(virtualHost)) {
			throw new UnknownHostException(virtualHost);
		}

		// This is a live view of the multimap; getRealHosts copies it before handing it out.
		return hosts.get(virtualHost);
	}

	@JMXOperation
	@Override
	public synchronized SortedSet<String> getAddresses(final String virtualHost) throws UnknownHostException {
		Preconditions.checkArgument(StringUtils.isNotBlank(virtualHost), "Virtual host has to be specified");
		SortedSet<InetAddress> inetAddresses = get(virtualHost.toLowerCase(ClientHelper.LOCALE_CZECH));

		SortedSet<String> addrs = new TreeSet<String>();

		for (InetAddress address : inetAddresses) {
			addrs.add(address.getHostAddress());
		}

		return addrs;
	}

	/**
	 * Removes real host for given virtual host.
	 * 
	 * @param virtualHost
	 *            Virtual host
	 * @param host
	 *            Host
	 * @return Rest of real hosts for given virtual host
	 */
	public synchronized SortedSet<String> remove(String virtualHost, final String host) {
		Preconditions.checkArgument(StringUtils.isNotBlank(virtualHost), "Virtual host has to be specified");
		Preconditions.checkArgument(StringUtils.isNotBlank(host), "Host has to be specified");

		virtualHost = virtualHost.toLowerCase(ClientHelper.LOCALE_CZECH);
		final String lowerCasedHost = host.toLowerCase(ClientHelper.LOCALE_CZECH);

		// Remove mapping
		hosts.remove(virtualHost, lowerCasedHost);

		// Addresses are dropped only when no other virtual host still maps this real name.
		if (privateInternalPool && !hosts.containsValue(lowerCasedHost)) {
			internalPool.remove(lowerCasedHost);
		}

		try {
			// After the last real host is removed the key disappears, so an empty set is returned.
			return hosts.containsKey(virtualHost) ? getRealHosts(virtualHost) : new TreeSet<String>();
		} catch (final UnknownHostException e) {
			// This never happen
			LOG.error("Unexpected error", e);
			return new TreeSet<String>();
		}
	}

	/**
	 * Removes all real hosts for given virtual host.
	 * 
	 * @param virtualHost
	 *            Virtual host name
	 * @return True when some real host was removed for virtual host
	 */
	public synchronized boolean remove(final String virtualHost) {
		// This only logs for dotted names; its result is ignored.
		checkVirtualHost(virtualHost);
		SortedSet<String> realHosts;
		try {
			// Real hosts are captured before removal because afterwards the key is gone.
			realHosts = privateInternalPool ? getRealHosts(virtualHost) : null;
		} catch (final UnknownHostException e) {
			// Unknown virtual host
			realHosts = null;
		}

		final boolean res = hosts.removeAll(virtualHost.toLowerCase(ClientHelper.LOCALE_CZECH)).size() > 0;

		if (res && privateInternalPool && realHosts != null) {
			for (final String h : realHosts) {
				// Keep real hosts still mapped by other virtual hosts
				if (!hosts.containsValue(h)) {
					internalPool.remove(h.toLowerCase(ClientHelper.LOCALE_CZECH));
				}
			}
		}

		return res;
	}

	/**
	 * Removes all mappings.
	 */
	public synchronized VirtualHostsPool clear() {
		hosts.clear();
		// Remove also internal pool
		if (privateInternalPool) {
			internalPool.clear();
		}

		return this;
	}

	/**
	 * Removes all hosts from pool.
	 */
	public synchronized VirtualHostsPool removeAll() {
		return clear();
	}

	/**
	 * Gets all known virtual hosts.
	 * 
	 * @return Copy of the set of known virtual hosts
	 */
	@Override
	public synchronized SortedSet<String> getKnownHosts() {
		return new TreeSet<String>(hosts.keySet());
	}

	/**
	 * Gets amount of entries in this hosts pool (not count of hosts and
	 * addresses).
	 * 
	 * @return Amount of entries
	 */
	@Override
	public synchronized int size() {
		// Counts virtual-to-real pairs; one virtual host with three real hosts gives 3.
		return hosts.size();
	}

	protected boolean checkVirtualHost(final String virtualHost) {
		Preconditions.checkArgument(StringUtils.isNotBlank(virtualHost), "Virtual host has to be specified");
		// Throw at least warn if some domain-like host is used (it's usually
		// correct, but it can lead to create mapping only between domain and
		// pool, not source host and pool
		if (virtualHost.matches("\\S+\\.\\S+")) {
			LOG.info("Warning: domain-like virtual host '" + virtualHost + "' used, may lead to confusion");
			return false;
		}

		return true;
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
			if (!closed.get()) {
				closed.set(true);
				// The internal pool is closed even when it was passed in and may be shared.
				internalPool.close();
			}
		}
	}
}
