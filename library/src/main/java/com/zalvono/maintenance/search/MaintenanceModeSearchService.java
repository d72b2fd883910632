package com.zalvono.maintenance.search;

/**
 * This service is used to implement search functionality required to support maintenance mode and configuration.
 */
public interface MaintenanceModeSearchService {

    /**
     * Determine if search is configured and available.
     *
     * @param verbose indicator that we should log verbose diagnostic messages.
     * @return A Search status result object {@link SearchStatusResult}
     */
    SearchStatusResult determineSearchStatus(boolean verbose);

    /**
     * Initialize the search indexes.
     *
     * @return A Search status result object {@link SearchStatusResult}
     */
    SearchStatusResult initializeIndex();

    /**
     * Is the search engine enabled.
     *
     * @return true if enabled false if not enabled
     */
    boolean isEnabled();

    /**
     * Mutable result with public fields; the silent task overwrites errorMessage. ACTIVE with a
     * null message means search is ready. SERVER_DOWN carries the unreachable URI as its message,
     * and MISSING_INDEX carries the comma-separated index names.
     */
    class SearchStatusResult {
        /**
         * An error message if relevant, otherwise null.
         */
        public String errorMessage;

        /**
         * @see com.zalvono.maintenance.search.SearchStatus
         */
        public SearchStatus status;

        public SearchStatusResult(String errorMessage, SearchStatus status) {

            this.errorMessage = errorMessage;
            this.status = status;
        }
    }
}
