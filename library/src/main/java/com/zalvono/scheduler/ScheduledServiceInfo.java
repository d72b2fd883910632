/*
 * Holds the types the scheduler resolves through Guice and the timing for a service, with interval
 * and timeUnit turned into milliseconds on request.
 */
package com.zalvono.scheduler;

import java.util.concurrent.TimeUnit;

/**
 * The information about a service that is hosted in the DefaultScheduler.
 */
public class ScheduledServiceInfo {

  public final Class<? extends FailureHandler> failureHandlerType;

  public final boolean runAtStart;

  public final Class<? extends Runnable> serviceType;

  /**
   * May be null, in which case no cleanup runs after the service.
   */
  public final Class<? extends Runnable> cleanupType;

  private final long interval;

  private final TimeUnit timeUnit;

  public ScheduledServiceInfo(Class<? extends Runnable> serviceType, Class<? extends Runnable> cleanupType, Class<? extends FailureHandler> failureHandlerType, long interval,
                              TimeUnit timeUnit, boolean runAtStart) {
    this.cleanupType = cleanupType;
    this.failureHandlerType = failureHandlerType;
    this.interval = interval;
    this.runAtStart = runAtStart;
    this.serviceType = serviceType;
    this.timeUnit = timeUnit;
  }

  /**
   * Equal to the period here; for example, 30 MINUTES gives 1,800,000 ms. The daily and weekly
   * subclasses override only this.
   */
  public long initialDelayMillis() {
    return timeUnit.toMillis(interval);
  }

  public long periodicDelayMillis() {
    return timeUnit.toMillis(interval);
  }
}
