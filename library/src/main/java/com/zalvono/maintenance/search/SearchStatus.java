/*
 * Stages of search readiness; ACTIVE is the only status that lets both search workflow tasks pass
 * immediately.
 */
package com.zalvono.maintenance.search;

/**
 * The search server status.
 */
public enum SearchStatus {
    ACTIVE,
    BAD_CONFIGURATION,
    SERVER_DOWN,
    SERVER_NOT_RUNNING,
    SERVER_RUNNING,
    INDEX_CREATE_FAILED,
    MISSING_INDEX,
    NOT_CONFIGURED,
    UNKNOWN
}
