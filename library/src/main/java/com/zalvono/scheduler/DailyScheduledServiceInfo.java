/*
 * Computes the first run of a task that repeats every day at a fixed local time. The base class
 * supplies the one-day period, and the task does not run at start.
 */
package com.zalvono.scheduler;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.concurrent.TimeUnit;

public class DailyScheduledServiceInfo extends ScheduledServiceInfo {
  public final LocalTime startTime;

  public DailyScheduledServiceInfo(Class<? extends Runnable> serviceType, Class<? extends Runnable> cleanupType, Class<? extends FailureHandler> failureHandlerType, LocalTime startTime) {
    super(serviceType, cleanupType, failureHandlerType, 1, TimeUnit.DAYS, false);
    this.startTime = startTime;
  }

  @Override
  public long initialDelayMillis() {
    LocalDateTime now = LocalDateTime.now();
    LocalDateTime start = LocalDateTime.of(LocalDate.now(), startTime);
    // A time that has already passed today moves to tomorrow: at 10:00 with a startTime of 09:00,
    // the delay is 23 hours, or 82,800,000 ms.
    if (start.isBefore(now)) {
      start = start.plusDays(1);
    }

    return Duration.between(now, start).toMillis();
  }
}
