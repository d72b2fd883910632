package com.zalvono.maintenance.db;

import com.google.inject.Inject;
import com.zalvono.maintenance.MaintenanceModeInteractiveWorkflowTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs all of the database related checks for start up. The only items that this checks are:
 * <ul>
 *   <li>The Database is configured properly</li>
 *   <li>IF required, is MySQL driver available </li>
 *   <li>Is the database configuration valid</li>
 * </ul>
 * If all things are working, then this will return null;
 *
 */
public class DatabaseInteractiveWorkflowTask implements MaintenanceModeInteractiveWorkflowTask {
  private static final Logger logger = LoggerFactory.getLogger(DatabaseInteractiveWorkflowTask.class);

  private final MaintenanceModeDatabaseService databaseService;

  @Inject
  public DatabaseInteractiveWorkflowTask(MaintenanceModeDatabaseService databaseService) {
    this.databaseService = databaseService;
  }

  /**
   * Returns the path of the maintenance page that must handle the current database state, or null
   * when no page is needed.
   */
  @Override
  public String perform(boolean verbose) {
    // Status is checked without root credentials; only the verbose flag is passed through.
    MaintenanceModeDatabaseService.DatabaseStatusResult result = databaseService.determineDatabaseStatus(null, null, verbose);
    logger.debug("Determine database status : " + result.status + (result.errorMessage == null ? "" : " [" + result.errorMessage + "]"));

    switch (result.status) {
      case BAD_CONNECTION:
      case BAD_URL:
      case DOWN:
      case MYSQL_DRIVER_MISSING:
      case NO_DATABASE:
      case NO_SCHEMA:
      case NOT_CONFIGURED:
      case ORDINARY_USER_CANNOT_CONNECT:
      case ORDINARY_USER_MISSING:
        return "/maintenance-mode-database-configuration";
      case OLD_VERSION:
        return "/maintenance-mode-upgrade";
      // ACTIVE, and any constant later added to DatabaseStatus but not listed here, returns null.
      default:
        return null;
    }
  }
}
