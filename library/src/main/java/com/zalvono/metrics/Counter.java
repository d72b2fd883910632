package com.zalvono.metrics;

/**
 * The value of a counter, copied from the registry's counter.
 */
public class Counter {
  public long count;

  public Counter() {}

  public Counter(com.codahale.metrics.Counter counter) {
    this.count = counter.getCount();
  }
}
