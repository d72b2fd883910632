package com.zalvono.metrics;

/**
 * The count and rates (events per second) of a meter, copied from the registry's meter.
 */
public class Meter {
  public long count;

  public double fifteenMinuteRate;

  public double fiveMinuteRate;

  public double meanRate;

  public double oneMinuteRate;

  public Meter() {}

  public Meter(com.codahale.metrics.Meter meter) {
    this.count = meter.getCount();
    this.fifteenMinuteRate = meter.getFifteenMinuteRate();
    this.fiveMinuteRate = meter.getFiveMinuteRate();
    this.meanRate = meter.getMeanRate();
    this.oneMinuteRate = meter.getOneMinuteRate();
  }
}
