package com.avast.utils;

import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's com.avast.utils.TimeConverter, a library that can't be had here:
 * turns durations in nanoseconds into figures of a unit, with the unit's name.
 */
public final class TimeConverter {

    private TimeConverter() {
    }

    public static double convertNanos(long nanos, TimeUnit unit) {
        return (double) nanos / unit.toNanos(1);
    }

    /**
     * Picks the largest unit in which the duration is at least one.
     */
    public static String convertNanosWithUnit(long nanos) {
        TimeUnit unit = TimeUnit.NANOSECONDS;
        for (TimeUnit candidate : new TimeUnit[]{TimeUnit.SECONDS, TimeUnit.MILLISECONDS, TimeUnit.MICROSECONDS}) {
            if (Math.abs(nanos) >= candidate.toNanos(1)) {
                unit = candidate;
                break;
            }
        }
        return convertNanosWithUnit(nanos, unit);
    }

    public static String convertNanosWithUnit(long nanos, TimeUnit unit) {
        return String.format("%.3f %s", convertNanos(nanos, unit), unit.name().toLowerCase());
    }

    public static String convertNanosWithUnit(Stopwatch stopwatch) {
        return convertNanosWithUnit(stopwatch.elapsed(TimeUnit.NANOSECONDS));
    }

    public static String convertNanosWithUnit(Stopwatch stopwatch, TimeUnit unit) {
        return convertNanosWithUnit(stopwatch.elapsed(TimeUnit.NANOSECONDS), unit);
    }
}
