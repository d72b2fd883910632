/*
 * Runs each bound ScheduledServiceInfo on a shared scheduled executor whose threads are daemons.
 * The constructor first runs the services marked runAtStart inline. It then schedules every info
 * at a fixed rate and records its future and info under its serviceType. updateTask looks up that
 * future to cancel and replace it. close shuts the executor down, waits up to ten seconds, then
 * calls close on each recorded service.
 */
package com.zalvono.scheduler;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A scheduled class that is used to schedule work based on time.
 * <p>
 * Calling a service is a simple process which involves obtaining the instance from Guice, creating the
 * task which is Guice injected and Guice scoped and then scheduling it to run at the interval specified
 * in the ScheduledServiceInfo.
 */
@Singleton
public class DefaultScheduler implements Scheduler {
  private static final Logger logger = LoggerFactory.getLogger(DefaultScheduler.class);

  private final ScheduledThreadPoolExecutor executor;

  /**
   * Keyed by serviceType, so when two infos share a service type, both are scheduled but only the
   * last one iterated is kept here and can be updated or closed.
   */
  private final Map<Class<? extends Runnable>, ScheduledServiceInfo> infos = new HashMap<>();

  private final Injector injector;

  private final Map<Class<? extends Runnable>, ScheduledFuture<?>> tasks = new HashMap<>();

  @Inject
  public DefaultScheduler(Injector injector, Set<ScheduledServiceInfo> infos) {
    logger.info("Starting up scheduler");

    this.injector = injector;

    // Daemon threads, so pending scheduled work does not keep the JVM alive when the application
    // exits.
    this.executor = new ScheduledThreadPoolExecutor(1, r -> {
      Thread t = new Thread(r);
      t.setDaemon(true);

      return t;
    }, new ThreadPoolExecutor.AbortPolicy());

    // Once the executor is shut down, we do not allow scheduled tasks.
    executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
    executor.setMaximumPoolSize(10);

    if (executor.isShutdown() || executor.isTerminated() || executor.isTerminating()) {
      logger.error("Scheduler startup failed");
    } else {
      logger.info("Scheduler is running");
    }

    logger.debug("Scheduling tasks " + infos);

    // Call a few before hand where runAtStart is true
    for (ScheduledServiceInfo info : infos) {
      InjectableRunnable injectableRunnable = new InjectableRunnable(injector, info);
      if (info.runAtStart) {
        injectableRunnable.run();
      }
    }

    for (ScheduledServiceInfo info : infos) {
      InjectableRunnable injectableRunnable = new InjectableRunnable(injector, info);
      long initialDelay = info.initialDelayMillis();
      long periodicDelay = info.periodicDelayMillis();
      ScheduledFuture<?> future = executor.scheduleAtFixedRate(injectableRunnable, initialDelay, periodicDelay, TimeUnit.MILLISECONDS);
      tasks.put(info.serviceType, future);
      this.infos.put(info.serviceType, info);
    }
  }

  @Override
  public void close() {
    logger.info("Shutting down the scheduler and cleaning up scheduled tasks");
    executor.shutdown();

    boolean terminated = false;
    InterruptedException exception = null;
    try {
      terminated = executor.awaitTermination(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      exception = e;
    }

    if (!terminated && exception != null) {
      logger.error("Unable to cleanly shutdown the scheduler due to an exception", exception);
    } else if (!terminated) {
      logger.error("Unable to cleanly shutdown the scheduler after waiting 10 seconds");
    }

    infos.forEach((key, value) -> {
      logger.info("Closing scheduled task [" + key + "]");
      InjectableRunnable injectableRunnable = new InjectableRunnable(injector, value);
      try {
        injectableRunnable.close();
      } catch (Exception e) {
        logger.error("Failed to close scheduled task due to an exception", e);
      }
    });
  }

  @Override
  public void updateTask(Class<? extends Runnable> task, long initialDelay, TimeUnit timeUnit) {
    ScheduledFuture<?> future = tasks.get(task);
    if (future == null) {
      throw new RuntimeException("Invalid task [" + task + "]");
    }

    // cancel(false) lets a running execution finish. It returns false when the future is already
    // done, for example after a failure handler returned false and the executor stopped the
    // periodic task, which leads to the exception below.
    boolean cancelled = future.cancel(false);
    if (cancelled) {
      ScheduledServiceInfo info = infos.get(task);
      InjectableRunnable injectableRunnable = new InjectableRunnable(injector, info);
      // The new delay is also the period: updateTask(X, 5, MINUTES) runs X after five minutes and
      // then every five minutes. The stored info is left unchanged.
      ScheduledFuture<?> newFuture = executor.scheduleAtFixedRate(injectableRunnable, initialDelay, initialDelay, timeUnit);
      tasks.put(task, newFuture);
    } else {
      throw new RuntimeException("Unable to update task [" + task + "] because it couldn't be cancelled");
    }
  }
}
