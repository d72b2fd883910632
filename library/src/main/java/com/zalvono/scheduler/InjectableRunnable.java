/*
 * Adapts a scheduled service to the executor. Each run resolves the service, cleanup and failure
 * handler from the Guice injector by type, so a new wrapper needs only the injector and the info.
 * run hands any throwable to the failure handler and then runs the cleanup if one is set, and
 * close closes the resolved service.
 */
package com.zalvono.scheduler;

import com.google.inject.Injector;

import java.io.Closeable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a runnable that is loaded by Guice.
 * <p>
 * Additionally, it catches errors thrown from the call to run().
 */
public class InjectableRunnable implements Closeable, Runnable {
  private static final Logger logger = LoggerFactory.getLogger(InjectableRunnable.class);

  private final ScheduledServiceInfo info;

  private final Injector injector;

  public InjectableRunnable(Injector injector, ScheduledServiceInfo info) {
    this.injector = injector;
    this.info = info;
  }

  @Override
  public void close() {
    Runnable service = injector.getInstance(info.serviceType);
    // Only services that implement Closeable are closed. A failure is logged and swallowed, so the
    // caller can go on to the next service.
    if (service instanceof Closeable) {
      Closeable c = (Closeable) service;
      try {
        if (logger.isDebugEnabled()) {
          logger.debug("Closing scheduled service [" + info.serviceType + "] by calling close.");
        }

        c.close();
      } catch (Throwable t) {
        // The error is logged with its cause and is not rethrown.
        logger.error("Scheduled service [" + info.serviceType + "] failed to close.", t);
      }
    }
  }

  @Override
  public void run() {
    // Stays null when getInstance itself fails, which is the case the handler's task parameter
    // allows for.
    Runnable runnable = null;
    try {
      runnable = injector.getInstance(info.serviceType);

      if (logger.isDebugEnabled()) {
        logger.debug("Running scheduled service [" + info.serviceType + "]");
      }

      runnable.run();

      if (logger.isDebugEnabled()) {
        logger.debug("Scheduled service [" + info.serviceType + "] completed normally");
      }
    } catch (Throwable cause) {
      FailureHandler failureHandler = injector.getInstance(info.failureHandlerType);
      boolean retain = failureHandler.handle(info, runnable, cause);
      if (!retain) {
        logger.error("Scheduled service [" + info.serviceType + "] failed and will be removed from the scheduler.");
        // Rethrowing makes the executor suppress later runs of this periodic task.
        throw new RuntimeException(cause);
      }

    } finally {
      if (info.cleanupType != null) {
        Runnable cleanup = injector.getInstance(info.cleanupType);
        cleanup.run();
      }
    }
  }
}
