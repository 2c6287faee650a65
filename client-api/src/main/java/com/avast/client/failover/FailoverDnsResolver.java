package com.avast.client.failover;

import com.avast.client.api.HostsPool;
import com.avast.client.api.MonitorableDnsResolver;
import com.avast.client.api.defaultimpl.DnsHostsPool;
import com.avast.client.helper.ClientHelper;
import com.avast.client.jmx.ClientMetrics;
import com.avast.client.jmx.DefaultClientMetricsWithJmx;
import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.avast.utils.TimeConverter;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.Duration;
import org.joda.time.ReadableDuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks one address per host name from the hosts pool and keeps a HostScore for each host/address
 * pair. An address is skipped once it is marked down, or once its error rate reaches downThreshold
 * while its last request failed. When nothing usable is left, the first address of the pool list
 * is returned.
 */
public class FailoverDnsResolver implements MonitorableDnsResolver {

	protected final static Logger LOG = LoggerFactory.getLogger(FailoverDnsResolver.class);

	protected final ClientMetrics clientMetrics;

	protected final HostsPool hostsPool;

	protected final ScheduledExecutorService executorService;

	protected final Map<String, Integer> hostIndexes;

	protected final Map<String, Map<Address, HostScore>> hostScores;

	protected final AtomicBoolean closed = new AtomicBoolean(false);

	protected HostSelectionStrategy selectionStrategy;

	@JMXProperty(setable = true)
	protected double downThreshold;

	protected ReadableDuration retryDelay;

	protected final AtomicLong resolves = new AtomicLong(0);

	/**
	 * Initializes of FailoverDnsResolver.
	 */
	public FailoverDnsResolver(HostsPool hostsPool, HostSelectionStrategy selectionStrategy, double downThreshold, ReadableDuration retryDelay,
			ClientMetrics clientMetrics) {
		this.hostsPool = hostsPool;
		this.selectionStrategy = selectionStrategy;
		this.downThreshold = downThreshold;
		this.retryDelay = retryDelay;
		this.clientMetrics = clientMetrics;
		hostIndexes = new ConcurrentHashMap<String, Integer>();
		hostScores = new ConcurrentHashMap<String, Map<Address, HostScore>>();
		// Two threads per pool entry, and at least one so an empty pool still gets an executor (3
		// entries give 6 threads). Daemon threads keep pending UP timers from holding the JVM
		// open.
		executorService = Executors.newScheduledThreadPool(Math.max(hostsPool.size(), 1) * 2, new ThreadFactoryBuilder().setDaemon(true).build());
		MyDynamicBean.exposeAndRegisterSilently(this);
	}

	/**
	 * Initializes of FailoverDnsResolver with DefaultClientMetricsWithJmx.
	 */
	public FailoverDnsResolver(HostsPool hostsPool, HostSelectionStrategy selectionStrategy, double downThreshold, ReadableDuration retryDelay) {
		this(hostsPool, selectionStrategy, downThreshold, retryDelay, DefaultClientMetricsWithJmx.INSTANCE);
	}

	/**
	 * Returns a new IP address of a machine identified by domain name.
	 * 
	 * @param host Requested domain name that will be IP address resolved.
	 * @return IP address of the machine that the domain name identifies.
	 */
	@Override
	public InetAddress resolve(String host) throws UnknownHostException {
		Stopwatch stopwatch = Stopwatch.createStarted();
		// Keys of hostIndexes and hostScores are lower case, so "Example.COM" and "example.com"
		// share indexes and scores. HostScore lowercases with the same locale.
		host = host.toLowerCase(ClientHelper.LOCALE_CZECH);
		LOG.debug("Resolving address for host '" + host + "'");

		List<InetAddress> hosts = hostsPool.getAsList(host);
		// A null or empty list ends here, which is what lets every strategy and getDownAddresses
		// call get(0) and nextInt(size) without checks.
		if (CollectionUtils.isEmpty(hosts)) {
			LOG.warn("Address pool for host '" + host + "' is empty, cannot resolve address");
			throw new UnknownHostException(host);
		}

		try {
			// When every address is already down or over the threshold, the strategy is skipped
			// and the first address is returned.
			if (!isHostDown(host)) {
				switch (selectionStrategy) {
					case RANDOM:
						return selectRandom(host, hosts);
					case ORDERED:
						return selectOrdered(host, hosts);
					case ROUND_ROBIN:
						return selectRoundRobin(host, hosts);
					default:
						LOG.warn("Unsupported selection strategy used");
						throw new IllegalArgumentException("Unsupported selection strategy used: " + selectionStrategy.name());
				}
			} else {
				return getDownAddresses(host, hosts);
			}
		}
		finally {
			// Runs on every path, including the thrown exceptions, so each call logs its time.
			LOG.debug("DNS record resolved in " + TimeConverter.convertNanosWithUnit(stopwatch));
		}
	}

	/**
	 * Select random IP address based on error rate.
	 * 
	 * @param host host name
	 * @param hosts list of IP addresses for given host
	 */
	protected InetAddress selectRandom(String host, List<InetAddress> hosts) {
		Random random = new Random();
		int retries = 0;
		while (true) {
			// Draws with replacement, so within hosts.size() draws one address can be tried twice
			// and another never.
			int index = random.nextInt(hosts.size());
			if (retries >= hosts.size()) {
				return getDownAddresses(host, hosts);
			}
			retries++;
			InetAddress address = hosts.get(index);
			HostScore hostScore = getHostScore(host, address);
			if (hostScore.isDown()) {
				continue;
			} else if (hostScore.getErrorRate() >= downThreshold && !hostScore.wasLastSuccess()) {
				markHostAsDown(hostScore);
				continue;
			} else {
				LOG.debug("Chosen address for host '" + host + "': " + address);
				return address;
			}
		}
	}

	/**
	 * Select ordered IP address based on error rate.
	 * 
	 * @param host host name
	 * @param hosts list of IP addresses for given host
	 */
	protected InetAddress selectOrdered(String host, List<InetAddress> hosts) {
		// Always starts from the first address, so traffic stays on it while it is usable.
		int index = 0, originalIndex = index;
		while (true) {
			InetAddress address = hosts.get(index);
			index++;
			// The index already points at the next candidate. A value of 0 here means the last
			// address was just checked, so one full pass is done.
			index %= hosts.size();
			HostScore hostScore = getHostScore(host, address);
			if (hostScore.isDown()) {
				if (index == 0) {
					break;
				}
				continue;
			} else if (hostScore.getErrorRate() >= downThreshold && !hostScore.wasLastSuccess()) {
				markHostAsDown(hostScore);
				if (index == originalIndex) {
					break;
				}
				continue;
			} else {
				LOG.debug("Chosen address for host '" + host + "': " + address);
				return address;
			}
		}
		return getDownAddresses(host, hosts);
	}

	/**
	 * Select IP address in round robin order based on error rate.
	 * 
	 * @param host host name
	 * @param hosts list of IP addresses for given host
	 */
	protected InetAddress selectRoundRobin(String host, List<InetAddress> hosts) {
		// The map is concurrent, but reading, advancing and storing the index must happen as one
		// step. This lock serializes round-robin selection for all hosts.
		synchronized (hostIndexes) {
			int index, originalIndex;
			if (!hostIndexes.containsKey(host)) {
				index = 0;
				originalIndex = 0;
				hostIndexes.put(host, 0);
			} else {
				index = hostIndexes.get(host);
				// The modulo also keeps a stored index in range if the pool list got shorter. With
				// 3 addresses and stored index 2, the next pass starts at 0.
				index = (index + 1) % hosts.size();
				originalIndex = index;
			}
			while (true) {
				InetAddress address = hosts.get(index);
				// The examined index is stored before the score check, so the next call starts
				// after it even if it turned out to be down.
				hostIndexes.put(host, index);
				index++;
				index %= hosts.size();
				HostScore hostScore = getHostScore(host, address);
				if (hostScore.isDown()) {
					// Reaching originalIndex again means every address was examined once.
					if (index == originalIndex) {
						break;
					}
					continue;
				} else if (hostScore.getErrorRate() >= downThreshold && !hostScore.wasLastSuccess()) {
					markHostAsDown(hostScore);
					if (index == originalIndex) {
						break;
					}
					continue;
				} else {
					LOG.debug("Chosen address for host '" + host + "': " + address);
					return address;
				}
			}
			return getDownAddresses(host, hosts);
		}
	}

	/**
	 * Returns the first address when all addresses are down.
	 * 
	 * @param host host name
	 * @param hosts list of IP addresses for given host
	 */
	protected InetAddress getDownAddresses(String host, List<InetAddress> hosts) {
		// Callers only get here with a non-empty list, checked in resolve.
		InetAddress addr = hosts.get(0);
		LOG.warn("All addresses for host '" + host + "' are down, returning the first one (" + addr + ")");
		return addr;
	}

	/**
	 * A host is marked DOWN.
	 */
	protected void markHostAsDown(final HostScore hostScore) {
		// Down is set first, so concurrent selections skip the address at once. retryDelay is read
		// now, so a later change only affects later marks.
		hostScore.setDown(true);
		LOG.info("Marking address " + hostScore.getHostAddress() + " (host '" + hostScore.getHost() + "') as DOWN (errorRate: " +
				hostScore.getErrorRate() + ")");
		// Once closed, the executor is shut down and the address stays down.
		if (closed.get()) {
			return;
		}
		executorService.schedule(new Runnable() {
			@Override
			public void run() {
				LOG.info("Marking address " + hostScore.getHostAddress() + " (host '" + hostScore.getHost() + "') as UP after timeout");
				// Counters are cleared before the flag drops, so when the address is seen as up
				// again it starts with no failure history and a rate of 0.
				hostScore.reset();
				hostScore.setDown(false);
			}
		}, retryDelay.getMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Tests if a host is DOWN.
	 * 
	 * @param host host name
	 * @return true if host is down, else false
	 */
	@Override
	public boolean isHostDown(String host) {
		Map<Address, HostScore> addresses;
		// A host with no scores yet counts as up, and so does one whose pool has an address with
		// no score yet.
		synchronized (hostScores) {
			if (!hostScores.containsKey(host)) {
				return false;
			}
			// A copy, as getHostScore adds to the map under this lock while it is read below.
			addresses = new HashMap<Address, HostScore>(hostScores.get(host));
		}
		for (HostScore score : addresses.values()) {
			if (score.isDown()) {
				continue;
			}
			// Returns at the first usable address. Addresses checked before it that are over the
			// threshold are marked down as a side effect.
			if (score.getErrorRate() < downThreshold || score.wasLastSuccess()) {
				return false;
			}
			markHostAsDown(score);
		}
		try {
			for (InetAddress address : hostsPool.getAsList(host)) {
				if (!addresses.containsKey(new Address(address))) {
					return false;
				}
			}
		} catch (UnknownHostException e) {
			// A host the pool no longer knows is judged by its scored addresses alone.
		}
		return true;
	}

	/**
	 * Returns error rate for a host.
	 * 
	 * @return error rate
	 */
	public double getErrorRate(String host, InetAddress address) {
		return getHostScore(host, address).getErrorRate();
	}

	@Override
	public MonitorableDnsResolver markSuccess(String host, InetAddress address, InternalTimerContext tc) {
		getHostScore(host, address).markSuccess(tc);
		return this;
	}

	@Override
	public MonitorableDnsResolver markSuccess(String host, InetAddress address) {
		markSuccess(host, address, null);
		return this;
	}

	@Override
	public MonitorableDnsResolver markFailure(String host, InetAddress address, InternalTimerContext tc) {
		getHostScore(host, address).markFailure(tc);
		return this;
	}

	@Override
	public MonitorableDnsResolver markFailure(String host, InetAddress address) {
		markFailure(host, address, null);
		return this;
	}

	@Override
	public InternalTimerContext markStart(String host, InetAddress address) {
		return getHostScore(host, address).markStart();
	}

	/**
	 * Unknown pairs get a new HostScore here, which starts its per-second task and registers an
	 * MBean. getErrorRate and markStart create scores this way too.
	 */
	public HostScore getHostScore(String host, InetAddress address) {
		host = host.toLowerCase(ClientHelper.LOCALE_CZECH);
		synchronized (hostScores) {
			if (hostScores.containsKey(host) && hostScores.get(host).containsKey(new Address(address))) {
				return hostScores.get(host).get(new Address(address));
			} else {
				if (!hostScores.containsKey(host)) {
					hostScores.put(host, new HashMap<Address, HostScore>());
				}
				HostScore hostScore = new HostScore(host, address, clientMetrics);
				hostScores.get(host).put(new Address(address), hostScore);
				return hostScore;
			}
		}
	}

	/**
	 * After this, each host's next round-robin pass starts at its first address.
	 */
	public MonitorableDnsResolver resetIndexes() {
		LOG.info("Reset of indexes for all hosts");
		hostIndexes.clear();
		return this;
	}

	@JMXProperty(name = "hostStates")
	public Map<String, String> getHostStates() {
		// Calling this can mark addresses down, because isHostDown does.
		Map<String, String> states = new HashMap<String, String>();
		for (String host : hostsPool.getKnownHosts()) {
			states.put(host, isHostDown(host) ? "DOWN" : "UP");
		}
		return states;
	}

	public HostsPool getHostsPool() {
		return hostsPool;
	}

	public HostSelectionStrategy getSelectionStrategy() {
		return selectionStrategy;
	}

	public void setSelectionStrategy(HostSelectionStrategy selectionStrategy) {
		this.selectionStrategy = selectionStrategy;
	}

	public double getDownThreshold() {
		return downThreshold;
	}

	public MonitorableDnsResolver setDownThreshold(double downThreshold) {
		this.downThreshold = downThreshold;
		return this;
	}

	public ReadableDuration getRetryDelay() {
		return retryDelay;
	}

	public MonitorableDnsResolver setRetryDelay(ReadableDuration retryDelay) {
		this.retryDelay = retryDelay;
		return this;
	}

	/**
	 * Converts from single address to array of addresses.
	 * 
	 * @param address IP address
	 * @return array containing one IP address
	 */
	protected InetAddress[] toArray(InetAddress address) {
		return new InetAddress[] { address };
	}

	public boolean isClosed() {
		synchronized (closed) {
			return closed.get();
		}
	}

	@Override
	public void close() throws IOException {
		synchronized (closed) {
			// Repeated calls do nothing. A failing pool or score close is logged and does not stop
			// the others.
			if (!closed.get()) {
				closed.set(true);
				// Pending UP timers are dropped with their threads.
				executorService.shutdownNow();
				try {
					hostsPool.close();
				}
				catch (IOException e) {
					LOG.warn("Error while closing hostspool", e);
				}
				for (Map<Address, HostScore> m : hostScores.values()) {
					for (HostScore h : m.values()) {
						try {
							h.close();
						}
						catch (IOException e) {
							LOG.warn("Error while closing host score for" + h.getHost() + "(" + h.getAddress() + ")", e);
						}
					}
				}
			}
		}
	}

	/**
	 * Defaults are an empty pool, ROUND_ROBIN, a threshold of 0.1 and a retry delay of 2 minutes.
	 * At 0.1, 2 failures out of 15 requests in the last minute (0.133) are enough to mark an
	 * address down.
	 */
	public static class Builder {

		/**
		 * HostsPool pro ziskani IP adres pro dane domenove jmeno.
		 */
		private HostsPool hostsPool = DnsHostsPool.empty();

		/**
		 * Vybrany strategie vyberu IP adresy pro dane domenove jmeno.
		 */
		private HostSelectionStrategy hostSelectionStrategy = HostSelectionStrategy.ROUND_ROBIN;

		/**
		 * Maximalni povoleny chybovost zpozdena. Pokud jeji hodnota prekroci limit, tak bude adresa oznacena jako zamestnana.
		 */
		private double downThreshold = 0.1;

		/**
		 * Delka jak dlouho bude adresa posazena jako zamestnana. A po timeoutu bude oznacena jako volna.
		 */
		private ReadableDuration hostRetryDelay = Duration.standardMinutes(2);

		/**
		 * Metriky.
		 */
		protected ClientMetrics clientMetrics = DefaultClientMetricsWithJmx.INSTANCE;

		public static Builder create() {
			return new Builder();
		}

		public Builder setHostsPool(HostsPool hostsPool) {
			this.hostsPool = hostsPool;
			return this;
		}

		public Builder setHostSelectionStrategy(HostSelectionStrategy hostSelectionStrategy) {
			this.hostSelectionStrategy = hostSelectionStrategy;
			return this;
		}

		public Builder setDownThreshold(double downThreshold) {
			this.downThreshold = downThreshold;
			return this;
		}

		public Builder setHostRetry(ReadableDuration hostRetryDelay) {
			this.hostRetryDelay = hostRetryDelay;
			return this;
		}

		public Builder setClientMetrics(ClientMetrics clientMetrics) {
			this.clientMetrics = clientMetrics;
			return this;
		}

		public FailoverDnsResolver build() {
			return new FailoverDnsResolver(hostsPool, hostSelectionStrategy, downThreshold, hostRetryDelay, clientMetrics);
		}
	}
}
