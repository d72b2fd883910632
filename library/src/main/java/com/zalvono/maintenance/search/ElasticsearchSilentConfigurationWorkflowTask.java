/*
 * Decides whether silent configuration can finish without entering maintenance mode by checking
 * the search service. When search is enabled it polls the status through waitForIt. An ACTIVE
 * status succeeds at once, MISSING_INDEX or SERVER_RUNNING leads to index creation, and any other
 * status becomes an error. If the final result carries an error message, it is logged and perform
 * returns false.
 */
package com.zalvono.maintenance.search;

import com.google.inject.Inject;
import com.zalvono.maintenance.MaintenanceModeSilentConfigurationWorkflowTask;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchSilentConfigurationWorkflowTask implements MaintenanceModeSilentConfigurationWorkflowTask {
  private static final Logger logger = LoggerFactory.getLogger(ElasticsearchSilentConfigurationWorkflowTask.class);

  private final MaintenanceModeSearchService searchService;

  @Inject
  public ElasticsearchSilentConfigurationWorkflowTask(MaintenanceModeSearchService searchService) {
    this.searchService = searchService;
  }

  @Override
  public boolean perform() {
    // Defaults to ACTIVE, so a disabled search service skips polling and perform returns true.
    MaintenanceModeSearchService.SearchStatusResult searchStatusResult = new MaintenanceModeSearchService.SearchStatusResult(null, SearchStatus.ACTIVE);
    if (searchService.isEnabled()) {
      searchStatusResult = waitForIt(() -> searchService.determineSearchStatus(true));
    }

    if (searchStatusResult.status == SearchStatus.ACTIVE) {
      return true;
    }

    // SERVER_DOWN reaches here only when all retries ran out or the wait was interrupted, so it
    // fails like any other unexpected status.
    if (searchStatusResult.status != SearchStatus.MISSING_INDEX && searchStatusResult.status != SearchStatus.SERVER_RUNNING) {
      searchStatusResult.errorMessage = "Silent configuration was unable to complete search configuration. Entering maintenance mode. State [" + searchStatusResult.status + "]";
    } else {
      // The initializer's result replaces the polled one, so its error message alone decides the
      // return value.
      searchStatusResult = searchService.initializeIndex();
    }

    if (searchStatusResult.errorMessage != null) {
      logger.error(searchStatusResult.errorMessage);
      return false;
    }

    return true;
  }

  /**
   * Retries only while the status is SERVER_DOWN, up to 100 attempts 10 s apart, about 1000 s in
   * all. It returns the first other result, or else the last SERVER_DOWN result, at once when the
   * thread is interrupted (the interrupt stays set).
   */
  private MaintenanceModeSearchService.SearchStatusResult waitForIt(Supplier<MaintenanceModeSearchService.SearchStatusResult> supplier) {
    // The loop always runs at least once, so this null start value is never returned.
    MaintenanceModeSearchService.SearchStatusResult statusResult = null;
    int attempts = 100;
    for (int i = 0; i < attempts; i++) {
      statusResult = supplier.get();
      if (statusResult.status != SearchStatus.SERVER_DOWN) {
        return statusResult;
      }

      if (statusResult.errorMessage == null) {
        logger.info("Attempt {} of {}. Waiting for search to become available [{}].", i + 1, attempts, statusResult.status);
      } else {
        logger.info("Attempt {} of {}. Waiting for search to become available [{}]. Error [{}].", i + 1, attempts, statusResult.status, statusResult.errorMessage);
      }

      try {
        Thread.sleep(10_000L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return statusResult;
      }
    }

    return statusResult;
  }

}
