package com.zalvono.maintenance.search;

/**
 * Search service that reports no status and performs no index initialization.
 */
public class NonMaintenanceModeSearchService implements MaintenanceModeSearchService {

    /**
     * No result object is produced: both the status call and the initialization call return null.
     */
    @Override
    public SearchStatusResult determineSearchStatus(boolean verbose) {
        return null;
    }

    @Override
    public SearchStatusResult initializeIndex() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

}
