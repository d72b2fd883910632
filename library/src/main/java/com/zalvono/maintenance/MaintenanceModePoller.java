/*
 * Polls for the end of interactive maintenance mode from a single daemon thread that starts on
 * construction. That thread calls MaintenanceModeThreadSafeHelper.areWeDoneYet on a fixed schedule
 * and passes it this poller's own executor, so the helper can stop the polling once the workflow
 * is finished. close stops any further checks.
 */
package com.zalvono.maintenance;

import com.google.inject.Inject;

import java.io.Closeable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the Maintenance Mode workflow during interactive mode to see if we can proceed.
 *
 */
public class MaintenanceModePoller implements Closeable {

  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModePoller.class);

  private final ScheduledExecutorService executorService;

  private final MaintenanceModeService maintenanceModeService;

  private final ServletContext servletContext;

  @Inject
  public MaintenanceModePoller(MaintenanceModeService maintenanceModeService, ServletContext servletContext) {
    this.maintenanceModeService = maintenanceModeService;
    this.servletContext = servletContext;

    // Start polling
    this.executorService = Executors.newSingleThreadScheduledExecutor(
        (runnable) -> {
          Thread thread = new Thread(runnable, "MaintenanceModeService State Poller");
          // A daemon thread does not keep the JVM from exiting while polling continues.
          thread.setDaemon(true);
          return thread;
        }
    );

    logger.info("Poller started to Wait for configuration to be completed.");
    // The first check comes 5 seconds after construction and then every 10 seconds; if a run
    // throws, the executor suppresses all later runs.
    this.executorService.scheduleAtFixedRate(() -> {
      logger.debug("Wake up and check status to see if maintenance mode can be exited.");
      MaintenanceModeThreadSafeHelper.areWeDoneYet(this.executorService, servletContext);
    }, 5, 10, TimeUnit.SECONDS);
  }

  @Override
  public void close() {
    // A check already running may finish, but later periodic runs are cancelled.
    executorService.shutdown();
  }
}
