/*
 * Builds a status snapshot by running every registered health check, converting the registry's
 * metrics with timers in milliseconds, and storing a caller-supplied version string.
 */
package com.zalvono.metrics;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;

import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.TreeMap;

/**
 * The status response object.
 */
public class StatusResponse {
  public Map<String, HealthCheckResult> healthChecks;
  public Metrics metrics;
  public String version;

  /**
   * Metrics and version stay null; only the health-check map is created.
   */
  public StatusResponse() {
    this.healthChecks = new TreeMap<>();
  }

  public StatusResponse(HealthCheckRegistry healthCheckRegistry, MetricRegistry metricRegistry, String version) {
    this.metrics = new Metrics(metricRegistry, ChronoUnit.MILLIS);

    this.healthChecks = new TreeMap<>();
    // Runs every check now, so building this object takes as long as the checks do.
    Map<String, HealthCheck.Result> rawChecks = healthCheckRegistry.runHealthChecks();
    rawChecks.forEach((k, v) -> healthChecks.put(k, new HealthCheckResult(v)));

    this.version = version;
  }
}
