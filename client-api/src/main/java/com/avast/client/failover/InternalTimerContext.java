/*
 * Times one request from construction until stop and records the elapsed nanoseconds once into the
 * metrics timer; HostScore.markStart creates it, and markSuccess or markFailure stops it.
 */
package com.avast.client.failover;

import com.avast.utils.TimeConverter;
import com.codahale.metrics.Timer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class InternalTimerContext {

	protected final Timer timer;

	protected final long start;

	/**
	 * Stays -1 until stop; isStopped counts only values above zero as stopped, so the duration
	 * getters return -1 before then.
	 */
	protected final AtomicLong duration = new AtomicLong(-1);

	public InternalTimerContext(Timer timer) {
		this.timer = timer;
		this.start = System.nanoTime();
	}

	public Timer getTimer() {
		return timer;
	}

	public long getStart() {
		return start;
	}

	public double getDuration(TimeUnit timeUnit) {
		return isStopped() ? TimeConverter.convertNanos(duration.get(), timeUnit) : -1;
	}

	public String getDurationString(TimeUnit timeUnit) {
		return TimeConverter.convertNanosWithUnit(isStopped() ? duration.get() : -1, timeUnit);
	}

	public long getDuration() {
		return isStopped() ? duration.get() : -1;
	}

	public boolean isStopped() {
		synchronized (duration) {
			return duration.get() > 0;
		}
	}

	/**
	 * A second call throws, which is why HostScore checks isStopped first.
	 */
	public InternalTimerContext stop() {
		synchronized (duration) {
			if (!isStopped()) {
				long d = System.nanoTime() - start;
				duration.set(d);
				timer.update(d, TimeUnit.NANOSECONDS);
			} else {
				throw new IllegalStateException("The timer context is already stopped");
			}
		}
		return this;
	}
}
