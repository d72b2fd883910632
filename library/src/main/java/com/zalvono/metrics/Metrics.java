/*
 * Copies every counter, gauge, histogram, meter and timer from a Codahale registry into five
 * name-keyed maps, converting each raw metric through its matching response class. Timers also
 * receive a caller-chosen time unit.
 */
package com.zalvono.metrics;

import com.codahale.metrics.MetricRegistry;

import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.TreeMap;

/**
 * Containing object for the various metrics that are reported.
 */
public class Metrics {
  public Map<String, Counter> counters;
  public Map<String, Gauge> gauges;
  public Map<String, Histogram> histograms;
  public Map<String, Meter> meters;
  public Map<String, Timer> timers;

  /**
   * All five maps start empty but non-null.
   */
  public Metrics() {
    this.counters = new TreeMap<>();
    this.gauges = new TreeMap<>();
    this.histograms = new TreeMap<>();
    this.meters = new TreeMap<>();
    this.timers = new TreeMap<>();
  }

  public Metrics(MetricRegistry metricRegistry, ChronoUnit timerChronoUnit) {
    this.counters = new TreeMap<>();
    this.gauges = new TreeMap<>();
    this.histograms = new TreeMap<>();
    this.meters = new TreeMap<>();
    this.timers = new TreeMap<>();

    Map<String, com.codahale.metrics.Counter> rawCounters = metricRegistry.getCounters();
    Map<String, com.codahale.metrics.Gauge> rawGauges = metricRegistry.getGauges();
    Map<String, com.codahale.metrics.Histogram> rawHistograms = metricRegistry.getHistograms();
    Map<String, com.codahale.metrics.Meter> rawMeters = metricRegistry.getMeters();
    Map<String, com.codahale.metrics.Timer> rawTimers = metricRegistry.getTimers();

    // TreeMap keys sort in natural string order, so "a.y" comes before "b.x" whatever order the
    // registry returns.
    rawCounters.forEach((k, v) -> counters.put(k, new Counter(v)));
    // One gauge with a non-numeric reading throws here and aborts the whole constructor, so no
    // partial Metrics is returned.
    rawGauges.forEach((k, v) -> gauges.put(k, new Gauge(v)));
    rawHistograms.forEach((k, v) -> histograms.put(k, new Histogram(v)));
    rawMeters.forEach((k, v) -> meters.put(k, new Meter(v)));
    // Timers are the only metrics that take the unit argument.
    rawTimers.forEach((k, v) -> timers.put(k, new Timer(v, timerChronoUnit)));
  }
}
