package com.zalvono.maintenance;

import com.google.inject.Injector;
import com.zalvono.maintenance.db.DatabaseStatus;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;
import com.zalvono.maintenance.search.SearchStatus;

import java.util.concurrent.ExecutorService;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to provide a single place to call the {@code synchronized} methods notifying and updating the {@link MaintenanceModeService} that the maintenance mode workflow
 * is complete.
 *
 */
public class MaintenanceModeThreadSafeHelper {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeThreadSafeHelper.class);

  /**
   * Static synchronized on the class, so this method and getStage never run concurrently across
   * poller and request threads. The injector is re-read on every call because done() replaces it.
   */
  public static synchronized boolean areWeDoneYet(ExecutorService executorService, ServletContext servletContext) {
    Injector injector = (Injector) servletContext.getAttribute("guiceInjector");

    // If we have a null stage, the workflow is done. Exit
    MaintenanceModeWorkflow workflow = injector.getInstance(MaintenanceModeWorkflow.class);
    String stage = workflow.getCurrentStage();
    // A null stage comes from workflows such as NonMaintenanceModeWorkflow.
    // DefaultMaintenanceModeWorkflow never returns null.
    if (stage == null) {
      logger.debug("Workflow returned a null stage, shutdown the executor service and return.");
      executorService.shutdownNow();
      return true;
    }

    // Find out where we are on the database status
    MaintenanceModeDatabaseService dbService = injector.getInstance(MaintenanceModeDatabaseService.class);
    MaintenanceModeDatabaseService.DatabaseStatusResult dbResult = dbService.determineDatabaseStatus(null, null, false);

    // If this service is not enabled, assume the status is active.
    MaintenanceModeSearchService searchService = injector.getInstance(MaintenanceModeSearchService.class);
    // Defaults to ACTIVE so that a disabled search service never blocks leaving maintenance mode.
    MaintenanceModeSearchService.SearchStatusResult searchResult = new MaintenanceModeSearchService.SearchStatusResult(null, SearchStatus.ACTIVE);
    if (searchService.isEnabled()) {
      searchResult = searchService.determineSearchStatus(false);
    }

    logger.debug("Database status [" + dbResult.status + "], Search status [" + searchResult.status + "]");
    // Both must be ACTIVE; any other combination leaves maintenance mode in place until the next
    // poll.
    if (dbResult.status == DatabaseStatus.ACTIVE && searchResult.status == SearchStatus.ACTIVE) {
      try {
        logger.debug("Maintenance mode has completed.");
        // Exit maintenance mode
        MaintenanceModeService service = injector.getInstance(MaintenanceModeService.class);
        service.done();
      } finally {
        logger.debug("Shutdown the executor service.");
        // Runs even if done() throws, so polling stops either way.
        executorService.shutdownNow();
      }
      return true;
    } else {
      logger.debug("Maintenance mode has not yet completed.");
    }

    return false;
  }

  public static synchronized String getStage(ServletContext servletContext) {
    Injector injector = (Injector) servletContext.getAttribute("guiceInjector");
    return injector.getInstance(MaintenanceModeWorkflow.class).getCurrentStage();
  }
}
