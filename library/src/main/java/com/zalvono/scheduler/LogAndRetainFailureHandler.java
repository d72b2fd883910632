/*
 * Counts failures per service type in a static map shared by all handler instances, so counts
 * survive new handler instances from the injector.
 */
package com.zalvono.scheduler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the error and retains the failed task.
 */
public class LogAndRetainFailureHandler implements FailureHandler {
  private static final Logger logger = LoggerFactory.getLogger(LogAndRetainFailureHandler.class);

  private static final ConcurrentMap<Class<? extends Runnable>, AtomicInteger> failureCounts = new ConcurrentHashMap<>();

  @Override
  public boolean handle(ScheduledServiceInfo info, Runnable task, Throwable cause) {
    AtomicInteger count = failureCounts.computeIfAbsent(info.serviceType, (k) -> new AtomicInteger(0));

    int current = count.get();

    // Counts 0 to 4 log with the cause. Count 5 logs one final notice without the cause and moves
    // to 6, and from 6 on nothing is logged or counted. The method returns true in every case.
    if (current == 5) {
      logger.error("The scheduled service [" + info.serviceType + "] failed AGAIN! " +
          "The service will still continue to run, but we are going to stop logging the errors.");
      count.incrementAndGet();
    } else if (current < 5) {
      logger.error("The scheduled service [" + info.serviceType + "] failed but will be re-run.", cause);
      count.incrementAndGet();
    }

    return true;
  }
}
