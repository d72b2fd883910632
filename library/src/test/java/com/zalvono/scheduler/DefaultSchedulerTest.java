package com.zalvono.scheduler;

import com.google.inject.CreationException;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zalvono.scheduler.guice.SchedulerModule;
import java.io.Closeable;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DefaultSchedulerTest {
  public static class Ticker implements Runnable, Closeable {
    static final AtomicInteger runs = new AtomicInteger();

    static volatile boolean closed;

    public void run() {
      runs.incrementAndGet();
    }

    public void close() {
      closed = true;
    }
  }

  public static class Failing implements Runnable {
    static final AtomicInteger runs = new AtomicInteger();

    public void run() {
      runs.incrementAndGet();
      throw new IllegalStateException("broken");
    }
  }

  public static class Cleanup implements Runnable {
    static final AtomicInteger runs = new AtomicInteger();

    public void run() {
      runs.incrementAndGet();
    }
  }

  public static class Idle implements Runnable {
    static final AtomicInteger runs = new AtomicInteger();

    public void run() {
      runs.incrementAndGet();
    }
  }

  public static class DropFailureHandler implements FailureHandler {
    static volatile Runnable handled;

    public boolean handle(ScheduledServiceInfo info, Runnable task, Throwable cause) {
      handled = task;
      return false;
    }
  }

  private static Scheduler start(Class<? extends Runnable> service, Class<? extends FailureHandler> handler, long delay,
                                 TimeUnit unit, boolean runAtStart) {
    Injector injector = Guice.createInjector(new SchedulerModule(), binder -> ScheduleBinder.newScheduleBinder(binder)
        .schedule(service, service == Idle.class ? null : Cleanup.class, handler, delay, unit, runAtStart));
    assertSame(injector.getInstance(DefaultScheduler.class), injector.getInstance(Scheduler.class));
    return injector.getInstance(Scheduler.class);
  }

  private static void await(AtomicInteger runs, int count) throws InterruptedException {
    long end = System.currentTimeMillis() + 3000;
    while (runs.get() < count && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    assertTrue(runs.get() >= count, "expected " + count + " runs, got " + runs.get());
  }

  @Test
  public void runsAtStartAndOnPeriodThenCloses() throws Exception {
    Cleanup.runs.set(0);
    Scheduler scheduler = start(Ticker.class, LogAndRetainFailureHandler.class, 100, TimeUnit.MILLISECONDS, true);
    try {
      assertTrue(Ticker.runs.get() >= 1);
      assertTrue(Cleanup.runs.get() >= 1);
      await(Ticker.runs, 3);
      await(Cleanup.runs, 3);
      assertFalse(Ticker.closed);
    } finally {
      scheduler.close();
    }
    assertTrue(Ticker.closed);
    int runs = Ticker.runs.get();
    Thread.sleep(250);
    assertEquals(runs, Ticker.runs.get());
  }

  @Test
  public void failures() throws Exception {
    Cleanup.runs.set(0);
    Scheduler scheduler = start(Failing.class, LogAndRetainFailureHandler.class, 50, TimeUnit.MILLISECONDS, true);
    try {
      assertTrue(Failing.runs.get() >= 1);
      await(Failing.runs, 3);
      await(Cleanup.runs, 3);
    } finally {
      scheduler.close();
    }

    // A failure the handler does not retain is rethrown, so a run at start aborts the scheduler; cleanup still runs.
    Cleanup.runs.set(0);
    assertThrows(CreationException.class, () -> start(Failing.class, DropFailureHandler.class, 1, TimeUnit.HOURS, true));
    assertTrue(DropFailureHandler.handled instanceof Failing);
    assertTrue(Cleanup.runs.get() >= 1);
  }

  @Test
  public void updateTask() throws Exception {
    Scheduler scheduler = start(Idle.class, LogAndRetainFailureHandler.class, 1, TimeUnit.HOURS, false);
    try {
      assertEquals(0, Idle.runs.get());
      scheduler.updateTask(Idle.class, 50, TimeUnit.MILLISECONDS);
      await(Idle.runs, 2);
      RuntimeException e = assertThrows(RuntimeException.class, () -> scheduler.updateTask(Ticker.class, 1, TimeUnit.SECONDS));
      assertEquals("Invalid task [" + Ticker.class + "]", e.getMessage());
    } finally {
      scheduler.close();
    }
  }

  private static void assertDelay(LocalDateTime expected, ScheduledServiceInfo info) {
    long delay = info.initialDelayMillis();
    long wanted = Duration.between(LocalDateTime.now(), expected).toMillis();
    assertTrue(Math.abs(wanted - delay) < 2000, "expected about " + wanted + " ms, got " + delay);
  }

  @Test
  public void dailyAndWeeklyFirstDelays() {
    LocalDate today = LocalDate.now();
    DayOfWeek day = today.getDayOfWeek();
    LocalTime now = LocalTime.now();
    Class<LogAndRetainFailureHandler> handler = LogAndRetainFailureHandler.class;
    DailyScheduledServiceInfo daily = new DailyScheduledServiceInfo(Ticker.class, null, handler, now.plusHours(1));
    assertDelay(LocalDateTime.now().plusHours(1), daily);
    assertEquals(TimeUnit.DAYS.toMillis(1), daily.periodicDelayMillis());
    assertFalse(daily.runAtStart);
    assertDelay(LocalDateTime.now().plusHours(23), new DailyScheduledServiceInfo(Ticker.class, null, handler, now.minusHours(1)));
    assertDelay(today.plusDays(1).atStartOfDay(), new DailyScheduledServiceInfo(Ticker.class, null, handler, LocalTime.MIN));

    WeeklyScheduledServiceInfo weekly = new WeeklyScheduledServiceInfo(Ticker.class, null, handler, day.plus(2), LocalTime.NOON);
    assertDelay(today.plusDays(2).atTime(LocalTime.NOON), weekly);
    assertEquals(TimeUnit.DAYS.toMillis(7), weekly.periodicDelayMillis());
    assertDelay(today.plusDays(6).atTime(LocalTime.NOON), new WeeklyScheduledServiceInfo(Ticker.class, null, handler, day.minus(1), LocalTime.NOON));
    assertDelay(today.plusDays(7).atStartOfDay(), new WeeklyScheduledServiceInfo(Ticker.class, null, handler, day, LocalTime.MIN));
  }
}
