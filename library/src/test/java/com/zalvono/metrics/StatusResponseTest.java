package com.zalvono.metrics;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class StatusResponseTest {
  @Test
  public void carriesRegistryValues() {
    MetricRegistry metrics = new MetricRegistry();
    metrics.counter("requests").inc(3);
    metrics.register("queue", (com.codahale.metrics.Gauge<Double>) () -> 7.9);
    com.codahale.metrics.Histogram sizes = metrics.histogram("sizes");
    sizes.update(1);
    sizes.update(2);
    sizes.update(3);
    metrics.meter("logins").mark(5);
    metrics.timer("queries").update(1500, TimeUnit.MILLISECONDS);

    HealthCheckRegistry checks = new HealthCheckRegistry();
    checks.register("database", new HealthCheck() {
      protected Result check() {
        return Result.healthy("up");
      }
    });
    checks.register("search", new HealthCheck() {
      protected Result check() {
        throw new IllegalStateException("no nodes");
      }
    });

    StatusResponse response = new StatusResponse(checks, metrics, "1.2.3");
    assertEquals("1.2.3", response.version);
    assertEquals(3, response.metrics.counters.get("requests").count);
    assertEquals(7, response.metrics.gauges.get("queue").value);
    Histogram histogram = response.metrics.histograms.get("sizes");
    assertEquals(3, histogram.count);
    assertEquals(1, histogram.min);
    assertEquals(3, histogram.max);
    assertEquals(2.0, histogram.mean, 0.01);
    assertEquals(5, response.metrics.meters.get("logins").count);
    assertTrue(response.metrics.meters.get("logins").meanRate > 0);
    Timer timer = response.metrics.timers.get("queries");
    assertEquals(1, timer.count);
    assertEquals(ChronoUnit.MILLIS, timer.unit);
    assertEquals(1500.0, timer.max, 0.001);
    assertEquals(1500.0, timer.p99, 0.001);

    assertTrue(response.healthChecks.get("database").healthy);
    assertEquals("up", response.healthChecks.get("database").message);
    assertFalse(response.healthChecks.get("search").healthy);
    assertEquals("no nodes", response.healthChecks.get("search").message);
  }

  @Test
  public void nonNumericGaugeFails() {
    MetricRegistry metrics = new MetricRegistry();
    metrics.register("state", (com.codahale.metrics.Gauge<String>) () -> "green");
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> new StatusResponse(new HealthCheckRegistry(), metrics, "1"));
    assertEquals("Invalid Gauge right now dude", e.getMessage());
  }
}
