/*
 * Maps the search service's status to a maintenance page path. Configuration and server problems
 * lead to the search configuration page, and a missing index leads to the upgrade page. ACTIVE, or
 * a disabled service, gives null, meaning no page is shown.
 */
package com.zalvono.maintenance.search;

import com.google.inject.Inject;
import com.zalvono.maintenance.MaintenanceModeInteractiveWorkflowTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Determines the search status and returns the maintenance mode page to show, or null if search is ready.
 */
public class ElasticsearchInteractiveWorkflowTask implements MaintenanceModeInteractiveWorkflowTask {
    private static final Logger logger = LoggerFactory.getLogger(ElasticsearchInteractiveWorkflowTask.class);

    private final MaintenanceModeSearchService searchService;

    @Inject
    public ElasticsearchInteractiveWorkflowTask(MaintenanceModeSearchService searchService) {
        this.searchService = searchService;
    }

    @Override
    public String perform(boolean verbose) {

        if (searchService.isEnabled()) {
            // verbose is passed through, so the status check's diagnostic logging follows the
            // caller's choice.
            MaintenanceModeSearchService.SearchStatusResult result = searchService.determineSearchStatus(verbose);
            logger.debug("Determine search status : " + result.status + (result.errorMessage == null ? "" : (" [" + result.errorMessage + "]")));
            // ACTIVE has no case and drops to the final return null, as would any status added to
            // SearchStatus without a case here.
            switch (result.status) {
                case BAD_CONFIGURATION:
                case SERVER_DOWN:
                case SERVER_NOT_RUNNING:
                case SERVER_RUNNING:
                case INDEX_CREATE_FAILED:
                case NOT_CONFIGURED:
                case UNKNOWN:
                    return "/maintenance-mode-search-configuration";
                case MISSING_INDEX:
                    return "/maintenance-mode-search-upgrade";
            }
        }

        return null;
    }
}
