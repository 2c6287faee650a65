package com.avast.client.failover;

import com.avast.client.helper.ClientHelper;
import com.avast.client.jmx.ClientMetrics;
import com.avast.jmx.JMXOperation;
import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.codahale.metrics.Timer;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statistics of one HostScore.
 */
public class HostScore implements Closeable {

	/** Logger. */
	protected final static Logger LOG = LoggerFactory.getLogger(HostScore.class);

	/** Shared ScheduledExecutorService. */
	protected final static ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(Runtime.getRuntime()
			.availableProcessors(), new ThreadFactoryBuilder().setDaemon(true).build());

	/** Metrics timer to measure request response time. */
	protected final Timer timer;

	/** Name of the host. */
	@JMXProperty
	protected final String host;

	/** Address, IP of the host. */
	protected final InetAddress address;

	/** Total number of all requests made during last minute. */
	protected final AtomicInteger lastMinuteTotal = new AtomicInteger(0);

	/** Total number of failed requests made during last minute. */
	protected final AtomicInteger lastMinuteFailuresTotal = new AtomicInteger(0);

	/** Array with total count of made requests for last 60 seconds. */
	protected final AtomicIntegerArray lastMinute = new AtomicIntegerArray(60);

	/** Array with total count of failed requests made during last minute. */
	protected final AtomicIntegerArray lastMinuteFailures = new AtomicIntegerArray(60);

	/** Value of last request made. True if the request succeeded, false otherwise. */
	@JMXProperty
	protected final AtomicBoolean lastSuccess = new AtomicBoolean(true);

	/** Determines if the host is marked as down. */
	@JMXProperty
	protected final AtomicBoolean down = new AtomicBoolean(false);

	/** Total number of all requests made from start. */
	protected final AtomicLong requestsTotal = new AtomicLong(0);

	/** Total number of failed requests made from start. */
	protected final AtomicLong failuresTotal = new AtomicLong(0);

	/** Number of requests made since the last reset. */
	@JMXProperty
	protected final AtomicLong operationsFromLastDownState = new AtomicLong(0);

	/** Metrics. */
	protected final ClientMetrics clientMetrics;

	/** The per-second task that empties the oldest slot, cancelled on close. */
	protected final ScheduledFuture<?> slotCleaner;

	/** Determines if HostScore is closed. */
	protected final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Initializes of class.
	 * 
	 * @param host Name of the host.
	 * @param address Address, IP of the host.
	 * @param clientMetrics Metrics.
	 */
	public HostScore(String host, InetAddress address, ClientMetrics clientMetrics) {
		this.clientMetrics = clientMetrics;
		this.host = host.toLowerCase(ClientHelper.LOCALE_CZECH);
		this.address = address;
		if (scheduledExecutorService.isShutdown()) {
			throw new IllegalStateException("Shared executor of HostScore must not be stopped!");
		}
		// Each second the next second's slot, the oldest, is emptied and its counts are subtracted
		// from the totals before new requests reuse it. This is skipped while down, so counts
		// freeze until reset clears them. The slot is read and emptied in one step, so a request
		// marked meanwhile is not lost from it.
		slotCleaner = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				if (isDown()) {
					return;
				}
				int oldestSecond = (currentSecond() + 1) % 60;
				int lastFailures = lastMinuteFailures.getAndSet(oldestSecond, 0);
				int lastRequests = lastMinute.getAndSet(oldestSecond, 0);
				lastMinuteTotal.addAndGet(0 - lastRequests);
				lastMinuteFailuresTotal.addAndGet(0 - lastFailures);
			}
		}, 1l, 1l, TimeUnit.SECONDS);
		try {
			// The address is rebuilt with its own text as the name, so getHostName returns that
			// text and no reverse lookup is made.
			final InetAddress a = InetAddress.getByAddress(address.getHostAddress(), address.getAddress());
			final String hostName = a.getHostName();
			final String hostAddress = a.getHostAddress();
			final String realHost = (StringUtils.isNotBlank(hostName) && !hostName.equals(hostAddress) ? hostName + "/" : "") +
					hostAddress.replace(':', '-');
			final String group = getClass().getPackage().getName();
			this.timer = clientMetrics.newTimer(getClass(), "HostTimer", realHost, host);
			MyDynamicBean.exposeAndRegisterSilently(group + ":type=HostScore,scope=" + host + ",name=" + realHost, this);
		}
		catch (Exception e) {
			LOG.error("Unexpected error happened while initialization of HostScore for " + address.getHostAddress(), e);
			// Any failure here propagates out of the constructor, and so out of
			// FailoverDnsResolver.getHostScore.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns index of which second in a minute is going on.
	 * 
	 * @return second
	 */
	protected int currentSecond() {
		// nanoTime has an arbitrary origin, so slots do not follow wall-clock seconds. For
		// example, 125.3e9 ns gives slot 125 % 60 = 5.
		return (int) (System.nanoTime() / 1000000000 % 60);
	}

	/**
	 * Start of counting response time for a request.
	 */
	public InternalTimerContext markStart() {
		return new InternalTimerContext(timer);
	}

	/**
	 * Marks that a request ended successfully.
	 */
	public HostScore markSuccess(InternalTimerContext tc) {
		// A stopped context is not stopped again, because stop throws in that case. A null context
		// is allowed.
		if (tc != null && !tc.isStopped()) {
			tc.stop();
		}
		LOG.debug("Request to " + host + "/" + address.getHostAddress() + " has SUCCEEDED" + (tc != null ? " after " +
				ClientHelper.convertNanosWithUnit(tc, TimeUnit.MILLISECONDS) : ""));
		lastSuccess.set(true);
		operationsFromLastDownState.incrementAndGet();
		requestsTotal.incrementAndGet();
		lastMinuteTotal.incrementAndGet();
		lastMinute.incrementAndGet(currentSecond());
		return this;
	}

	/**
	 * Marks that a request ended with error.
	 */
	public HostScore markFailure(InternalTimerContext tc) {
		if (tc != null && !tc.isStopped()) {
			tc.stop();
		}
		LOG.debug("Request to " + host + "/" + address.getHostAddress() + " has FAILED" + (tc != null ? " after " +
				ClientHelper.convertNanosWithUnit(tc, TimeUnit.MILLISECONDS) : ""));
		lastSuccess.set(false);
		operationsFromLastDownState.incrementAndGet();
		requestsTotal.incrementAndGet();
		lastMinuteTotal.incrementAndGet();
		lastMinute.incrementAndGet(currentSecond());
		lastMinuteFailuresTotal.incrementAndGet();
		lastMinuteFailures.incrementAndGet(currentSecond());
		failuresTotal.incrementAndGet();
		return this;
	}

	/**
	 * Reset of counters in class.
	 */
	@JMXOperation
	public HostScore reset() {
		LOG.debug("Reseting counters for host " + host + "/" + address.getHostAddress());
		// Only the rolling window and the down-state count are cleared. The lifetime requestsTotal
		// and failuresTotal are kept.
		lastSuccess.set(true);
		operationsFromLastDownState.set(0);
		lastMinuteTotal.set(0);
		lastMinuteFailuresTotal.set(0);
		for (int i = 0; i <= 59; i++) {
			lastMinuteFailures.set(i, 0);
			lastMinute.set(i, 0);
		}
		return this;
	}

	/**
	 * Returns error rate, 1 when the host is down.
	 */
	public double getErrorRate() {
		// A down address reports 1, so it meets any threshold up to 1.
		return isDown() ? 1 : getRealErrorRate();
	}

	/**
	 * Returns error rate.
	 */
	@JMXProperty(name = "errorRate")
	public double getRealErrorRate() {
		// Below 10 requests in the window the rate is 0, so low traffic can never mark an address
		// down. 3 failures out of 15 give 0.2.
		if (lastMinuteTotal.get() < 10) {
			return 0;
		}
		return (double) lastMinuteFailuresTotal.get() / lastMinuteTotal.get();
	}

	/**
	 * Determines if the HostScore is down.
	 */
	public boolean isDown() {
		return down.get();
	}

	/**
	 * Marking HostScore as down or up.
	 */
	public HostScore setDown(boolean isDown) {
		down.set(isDown);
		LOG.debug("Marking " + host + "/" + address.getHostAddress() + " as" + (isDown ? "" : " NOT") + " down");
		return this;
	}

	/**
	 * Value of last request made.
	 * 
	 * @return true if the request succeeded, false otherwise.
	 */
	public boolean wasLastSuccess() {
		return lastSuccess.get();
	}

	/**
	 * The name of the host.
	 * 
	 * @return Name of the host.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Address (IP).
	 */
	public InetAddress getAddress() {
		return address;
	}

	/**
	 * Address (IP) in String format.
	 */
	@JMXProperty(name = "address")
	public String getHostAddress() {
		return address.getHostAddress();
	}

	public Timer getTimer() {
		return timer;
	}

	@JMXProperty(name = "totalRequests")
	public long getRequestsTotal() {
		return requestsTotal.get();
	}

	@JMXProperty(name = "totalFailures")
	public long getFailuresTotal() {
		return failuresTotal.get();
	}

	@JMXProperty(name = "lastMinuteRequests")
	public int getLastMinuteTotal() {
		return lastMinuteTotal.get();
	}

	@JMXProperty(name = "lastMinuteFailures")
	public int getLastMinuteFailuresTotal() {
		return lastMinuteFailuresTotal.get();
	}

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
				slotCleaner.cancel(false);
			}
		}
	}
}
