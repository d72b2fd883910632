/*
 * Copies a Dropwizard histogram into a plain object of public fields. The constructor reads the
 * total count from the histogram and every distribution statistic from one snapshot. The
 * no-argument constructor leaves every field at zero.
 */
package com.zalvono.metrics;

import com.codahale.metrics.Snapshot;

/**
 * The count and distribution of a histogram, copied from the registry's histogram.
 */
public class Histogram {
  public long count;

  public long max;

  public double mean;

  public double median;

  public long min;

  public double p75;

  public double p95;

  public double p99;

  public double stdDev;

  public Histogram() {}

  public Histogram(com.codahale.metrics.Histogram histogram) {
    // Taking the snapshot once makes all the statistics describe the same set of samples.
    Snapshot snapshot = histogram.getSnapshot();
    this.count = histogram.getCount();
    this.max = snapshot.getMax();
    this.mean = snapshot.getMean();
    this.median = snapshot.getMedian();
    this.min = snapshot.getMin();
    this.p75 = snapshot.get75thPercentile();
    this.p95 = snapshot.get95thPercentile();
    this.p99 = snapshot.get99thPercentile();
    this.stdDev = snapshot.getStdDev();
  }
}
