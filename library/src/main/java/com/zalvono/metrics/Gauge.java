/*
 * Snapshots a Codahale gauge's current reading as a long, accepting only numeric readings.
 */
package com.zalvono.metrics;

/**
 * The response object for a Gauge.
 *
 */
public class Gauge {
  public long value;

  public Gauge() {}

  public Gauge(com.codahale.metrics.Gauge gauge) {
    Object val = gauge.getValue();
    if (val instanceof Number) {
      // Fractional readings are truncated, so 2.9 becomes 2.
      this.value = ((Number) val).longValue();
    } else {
      // A null reading also fails the instanceof check and lands here.
      throw new IllegalArgumentException("Invalid Gauge right now dude");
    }
  }
}
