/*
 * Computes the first run of a task that repeats every seven days at a given weekday and local
 * time.
 */
package com.zalvono.scheduler;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.concurrent.TimeUnit;

/**
 * The scheduled service info for weekly specific events.
 */
public class WeeklyScheduledServiceInfo extends ScheduledServiceInfo {

  public final DayOfWeek day;

  public final LocalTime startTime;

  public WeeklyScheduledServiceInfo(Class<? extends Runnable> serviceType, Class<? extends Runnable> cleanupType, Class<? extends FailureHandler> failureHandlerType, DayOfWeek day,
                                    LocalTime startTime) {
    super(serviceType, cleanupType, failureHandlerType, 7, TimeUnit.DAYS, false);
    this.startTime = startTime;
    this.day = day;
  }

  @Override
  public long initialDelayMillis() {
    LocalDateTime now = LocalDateTime.now();
    // Ordinals run from MONDAY 0 to SUNDAY 6. For day MONDAY on a WEDNESDAY the difference is -2,
    // and 7 - 2 = 5 days ahead lands on the next Monday.
    int diffInDays = this.day.ordinal() - now.getDayOfWeek().ordinal();

    LocalDateTime result;
    if (diffInDays >= 0) {
      result = LocalDateTime.now().plusDays(diffInDays);
    } else {
      result = LocalDateTime.now().plusDays(7 - Math.abs(diffInDays));
    }

    result = result.withHour(startTime.getHour())
                   .withMinute(startTime.getMinute())
                   .withSecond(startTime.getSecond())
                   .withNano(startTime.getNano());

    // Covers the case where the target day is today and the time has already passed, which pushes
    // the run a full week ahead.
    if (result.isBefore(now)) {
      result = result.plusDays(7);
    }

    return Duration.between(now, result).toMillis();
  }
}
