package com.zalvono.metrics;

import com.codahale.metrics.health.HealthCheck;

/**
 * The outcome of one health check, copied from its result.
 */
public class HealthCheckResult {
  public boolean healthy;

  public String message;

  public HealthCheckResult() {}

  public HealthCheckResult(HealthCheck.Result result) {
    this.healthy = result.isHealthy();
    // An unhealthy check that failed with an exception and no message reports the exception's message.
    this.message = result.getMessage() == null && result.getError() != null ? result.getError().getMessage() : result.getMessage();
  }
}
