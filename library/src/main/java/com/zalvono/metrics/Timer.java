package com.zalvono.metrics;

import com.codahale.metrics.Snapshot;

import java.time.temporal.ChronoUnit;

/**
 * The count, rates (events per second) and durations of a timer, copied from the registry's timer. The durations are
 * given in the unit passed to the constructor.
 */
public class Timer {
  public long count;

  public double fifteenMinuteRate;

  public double fiveMinuteRate;

  public double max;

  public double mean;

  public double meanRate;

  public double median;

  public double min;

  public double oneMinuteRate;

  public double p75;

  public double p95;

  public double p99;

  public double stdDev;

  public ChronoUnit unit;

  public Timer() {}

  public Timer(com.codahale.metrics.Timer timer, ChronoUnit unit) {
    // The registry records durations in nanoseconds.
    double nanosPerUnit = unit.getDuration().toNanos();
    Snapshot snapshot = timer.getSnapshot();
    this.count = timer.getCount();
    this.fifteenMinuteRate = timer.getFifteenMinuteRate();
    this.fiveMinuteRate = timer.getFiveMinuteRate();
    this.max = snapshot.getMax() / nanosPerUnit;
    this.mean = snapshot.getMean() / nanosPerUnit;
    this.meanRate = timer.getMeanRate();
    this.median = snapshot.getMedian() / nanosPerUnit;
    this.min = snapshot.getMin() / nanosPerUnit;
    this.oneMinuteRate = timer.getOneMinuteRate();
    this.p75 = snapshot.get75thPercentile() / nanosPerUnit;
    this.p95 = snapshot.get95thPercentile() / nanosPerUnit;
    this.p99 = snapshot.get99thPercentile() / nanosPerUnit;
    this.stdDev = snapshot.getStdDev() / nanosPerUnit;
    this.unit = unit;
  }
}
