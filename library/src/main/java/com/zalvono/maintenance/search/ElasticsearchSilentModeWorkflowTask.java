package com.zalvono.maintenance.search;

import com.google.inject.Inject;
import com.zalvono.maintenance.MaintenanceModeSilentModeWorkflowTask;
import com.zalvono.maintenance.search.MaintenanceModeSearchService.SearchStatusResult;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchSilentModeWorkflowTask implements MaintenanceModeSilentModeWorkflowTask {
    private static final Logger logger = LoggerFactory.getLogger(ElasticsearchSilentModeWorkflowTask.class);

    private final MaintenanceModeSearchService searchService;

    @Inject
    public ElasticsearchSilentModeWorkflowTask(MaintenanceModeSearchService searchService) {
        this.searchService = searchService;
    }

    @Override
    public boolean perform() {
        // Disabled search counts as ACTIVE, so the task succeeds without contacting any server.
        SearchStatusResult result = new SearchStatusResult(null, SearchStatus.ACTIVE);
        if (searchService.isEnabled()) {
            result = waitForIt(() -> searchService.determineSearchStatus(true));
        }

        if (result.status == SearchStatus.ACTIVE) {
            return true;
        }

        // A reachable server with missing indexes is handled by creating them. Any other status is
        // turned into an error, so silent setup stops.
        if (result.status == SearchStatus.MISSING_INDEX || result.status == SearchStatus.SERVER_RUNNING) {
            result = searchService.initializeIndex();
        } else {
            result.errorMessage = "Silent configuration was unable to complete search configuration. Entering maintenance mode. State [" + result.status + "]";
        }

        // initializeIndex signals success with a null message, so the message decides the outcome,
        // not the status.
        if (result.errorMessage != null) {
            logger.error(result.errorMessage);
            return false;
        }

        return true;
    }

    /**
     * Retries only while the status is SERVER_DOWN: up to 100 attempts, each followed by a 10
     * second sleep, which adds up to about 1000 seconds of waiting. It returns the last result,
     * which can still be SERVER_DOWN, at once when the thread is interrupted.
     */
    private SearchStatusResult waitForIt(Supplier<SearchStatusResult> supplier) {
        SearchStatusResult result = null;
        int attempts = 100;

        for (int i = 0; i < attempts; i++) {
            result = supplier.get();
            if (result.status != SearchStatus.SERVER_DOWN) {
                break;
            }

            if (result.errorMessage == null) {
                logger.info("Attempt {} of {}. Waiting for search to become available [{}].", i + 1, attempts, result.status);
            } else {
                logger.info("Attempt {} of {}. Waiting for search to become available [{}]. Error [{}].", i + 1, attempts, result.status, result.errorMessage);
            }

            // An interrupt ends the waiting, and the thread's interrupt flag is set again for the
            // caller.
            try {
                //noinspection BusyWait
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        return result;
    }
}
