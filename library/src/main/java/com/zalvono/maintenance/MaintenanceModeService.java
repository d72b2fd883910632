package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.primeframework.mvc.guice.GuiceBootstrap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MaintenanceModeService is responsible for transitioning out of maintenance mode. This is typically instantiated during the initial bootstrap of the application.
 *
 */
public class MaintenanceModeService {

  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeService.class);

  /**
   * Public and mutable so resetForTestsOnly can swap in a fresh executor; callers should read this
   * field at use time rather than keep a reference.
   */
  public static ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor((runnable) -> {
    Thread thread = new Thread(runnable, "Maintenance Mode Executor Thread");
    thread.setDaemon(true);
    return thread;
  });

  public static String MaintenanceModeFutures = "MaintenanceModeFutures";

  private final MaintenanceModeModules maintenanceModeModules;

  private final ServletContext servletContext;

  private Set<MaintenanceModeFinalizer> finalizers;

  @Inject
  public MaintenanceModeService(MaintenanceModeModules maintenanceModeModules, ServletContext servletContext) {
    this.maintenanceModeModules = maintenanceModeModules;
    this.servletContext = servletContext;
  }

  /**
   * This will shutdown the Executor service and re-initialize it so unit tests don't have a thread leak between tests. This should only be called by unit tests that initialize EXECUTOR_SERVICE
   */
  public static void resetForTestsOnly() throws InterruptedException {
    EXECUTOR_SERVICE.shutdown();
    EXECUTOR_SERVICE.awaitTermination(5, TimeUnit.SECONDS);
    EXECUTOR_SERVICE = Executors.newSingleThreadExecutor((runnable) -> {
      Thread thread = new Thread(runnable, "Maintenance Mode Executor Thread");
      thread.setDaemon(true);
      return thread;
    });
  }

  /**
   * This method should be invoked when the Maintenance Mode workflow has completed and the application is ready to exit Maintenance Mode and run the real application code.
   */
  public void done() {

    // Invoke finalizers
    if (finalizers != null) {
      // Finalizers run before the main injector is built. One failure is logged and skipped, so it
      // never blocks the transition.
      finalizers.forEach(this::runFinalizer);
    }

    logger.debug("Load the main Guice module, this should only occur once when exiting maintenance mode.");
    // Replacing the guiceInjector attribute makes later lookups, including
    // MaintenanceModeThreadSafeHelper's, see the main module instead of the maintenance one.
    Injector injector = GuiceBootstrap.initialize(maintenanceModeModules.mainModule());
    servletContext.setAttribute("guiceInjector", injector);

    // Clear any remaining futures
    logger.debug("Clear any remaining Maintenance Mode futures from the servlet context.");
    servletContext.removeAttribute(MaintenanceModeFutures);

    // Clear the resource bundle cache
    ResourceBundle.clearCache();

    logger.debug("Done and done.");
  }

  /**
   * Optional: if no MaintenanceModeFinalizer set is bound, this setter is never called and
   * finalizers stays null, hence the null check in done().
   */
  @Inject(optional = true)
  public void setFinalizers(Set<MaintenanceModeFinalizer> finalizers) {
    this.finalizers = finalizers;
  }

  private void runFinalizer(MaintenanceModeFinalizer finalizer) {
    try {
      finalizer.run();
    } catch (Exception e) {
      logger.error("Finalizer [" + finalizer.getClass().getName() + "] failed.", e);
    }
  }
}
