/*
 * Adds ScheduledServiceInfo instances to a Guice set multibinding, which is the set
 * DefaultScheduler receives in its constructor. Each module creates its own ScheduleBinder from
 * its Binder, and Guice merges the contributions into one set.
 */
package com.zalvono.scheduler;

import com.google.inject.Binder;
import com.google.inject.multibindings.Multibinder;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.concurrent.TimeUnit;

/**
 * Convenience class to schedule a {@link Runnable}.
 */
public class ScheduleBinder {
  private Multibinder<ScheduledServiceInfo> binder;

  private ScheduleBinder(Multibinder<ScheduledServiceInfo> binder) {
    this.binder = binder;
  }

  public static ScheduleBinder newScheduleBinder(Binder binder) {
    Multibinder<ScheduledServiceInfo> mb = Multibinder.newSetBinder(binder, ScheduledServiceInfo.class);
    return new ScheduleBinder(mb);
  }

  /**
   * delay is used both as the first delay and as the period, so 30 MINUTES first runs after 30
   * minutes and then every 30 minutes.
   */
  public void schedule(Class<? extends Runnable> serviceType, Class<? extends Runnable> cleanupType, Class<? extends FailureHandler> failureHandlerType, long delay, TimeUnit timeUnit, boolean runAtStart) {
    binder.addBinding().toInstance(new ScheduledServiceInfo(serviceType, cleanupType, failureHandlerType, delay, timeUnit, runAtStart));
  }

  /**
   * Daily and weekly entries never run at start. Their first delay is computed from the clock when
   * the scheduler is built.
   */
  public void scheduleDaily(Class<? extends Runnable> serviceType, Class<? extends Runnable> cleanupType, Class<? extends FailureHandler> failureHandlerType, LocalTime startTime) {
    binder.addBinding().toInstance(new DailyScheduledServiceInfo(serviceType, cleanupType, failureHandlerType, startTime));
  }

  public void scheduleWeekly(Class<? extends Runnable> serviceType, Class<? extends Runnable> cleanupType, Class<? extends FailureHandler> failureHandlerType, DayOfWeek day, LocalTime startTime) {
    binder.addBinding().toInstance(new WeeklyScheduledServiceInfo(serviceType, cleanupType, failureHandlerType, day, startTime));
  }
}
