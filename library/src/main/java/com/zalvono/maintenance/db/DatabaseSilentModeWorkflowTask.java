/*
 * Brings the database to the ACTIVE state without user input. It takes a database lock, using root
 * credentials when a root username is configured and the ordinary ones otherwise. It then waits
 * for the database to stop reporting DOWN. After that it runs one repair action per status: create
 * the database, create the schema, upgrade, create the ordinary user, or grant it access. After
 * each successful action it checks the status again. It returns true only once ACTIVE is reached,
 * and false on an error message, missing root credentials or any exception; the lock is released
 * by try-with-resources in every case.
 */
package com.zalvono.maintenance.db;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeSilentModeWorkflowTask;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService.DatabaseLock;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService.DatabaseStatusResult;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configure the database during silent mode.
 *
 */
public class DatabaseSilentModeWorkflowTask implements MaintenanceModeSilentModeWorkflowTask {
  private static final Logger logger = LoggerFactory.getLogger(DatabaseSilentModeWorkflowTask.class);

  private final ZalvonoConfiguration configuration;

  private final MaintenanceModeDatabaseService databaseService;

  @Inject
  public DatabaseSilentModeWorkflowTask(ZalvonoConfiguration configuration, MaintenanceModeDatabaseService databaseService) {
    this.configuration = configuration;
    this.databaseService = databaseService;
  }

  @Override
  public boolean perform() {
    String ordinaryUsername = configuration.databaseUsername();
    String ordinaryPassword = configuration.databasePassword();
    String rootUsername = configuration.databaseRootUsername();
    String rootPassword = configuration.databaseRootPassword();
    // Root access is decided by the username alone; a configured root username with a null
    // password still counts as root.
    boolean hasRoot = rootUsername != null;

    String lockUsername = hasRoot ? rootUsername : ordinaryUsername;
    String lockPassword = hasRoot ? rootPassword : ordinaryPassword;
    try (DatabaseLock lock = databaseService.lockDatabase(lockUsername, lockPassword, hasRoot)) {
      // After the wait the result may still be DOWN, which the switch sends to the default branch
      // and so ends in failure.
      DatabaseStatusResult result = waitForIt(() -> databaseService.determineDatabaseStatus(rootUsername, rootPassword, true));

      String errorMessage = null;
      // Each pass either sets an error message, which stops the loop, or replaces result with a
      // fresh status check, so progress depends on each action changing the reported status.
      while (errorMessage == null && result.status != DatabaseStatus.ACTIVE) {
        switch (result.status) {
          case NO_DATABASE:
            // Creating a database needs root credentials, so without them the task gives up
            // instead of reporting a generic error.
            if (rootUsername == null) {
              logger.error("Silent configuration was unable to complete db configuration. Current state [" + result.status + "]");
              return false;
            }

            errorMessage = databaseService.createDatabase(rootUsername, rootPassword);
            if (errorMessage == null) {
              result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
            }
            break;
          case NO_SCHEMA:
            // Schema creation and upgrade take no credentials from here.
            errorMessage = databaseService.createSchema();
            if (errorMessage == null) {
              result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
            }
            break;
          case OLD_VERSION:
            errorMessage = databaseService.upgrade();
            if (errorMessage == null) {
              result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
            }
            break;
          case ORDINARY_USER_MISSING:
            if (rootUsername == null) {
              logger.error("Silent configuration was unable to complete db configuration. Current state [" + result.status + "]");
              return false;
            }

            errorMessage = databaseService.createOrdinaryUser(rootUsername, rootPassword);
            if (errorMessage == null) {
              result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
            }
            break;
          case ORDINARY_USER_CANNOT_CONNECT:
            if (rootUsername == null) {
              logger.error("Silent configuration was unable to complete db configuration. Current state [" + result.status + "]");
              return false;
            }

            errorMessage = databaseService.grantOrdinaryUser(rootUsername, rootPassword);
            if (errorMessage == null) {
              result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
              // A successful grant that still leaves the user unable to connect becomes an error,
              // so the grant is not retried endlessly.
              if (result.status == DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT) {
                errorMessage = "Unable to grant access to the configured user [" + configuration.databaseUsername() + "] perhaps the user already exists with other credentials or other database issues exist.";
              }
            }
            break;
          default:
            // Covers every status without its own repair action, such as BAD_URL, BAD_CONNECTION,
            // NOT_CONFIGURED, MYSQL_DRIVER_MISSING or a lingering DOWN, and ends the loop.
            errorMessage = "Silent configuration was unable to complete db configuration. Current state [" + result.status + "]";
            break;
        }
      }

      if (errorMessage != null) {
        logger.error(errorMessage);
        return false;
      }

      return true;
    } catch (Exception e) {
      // Also catches failures thrown while acquiring or closing the lock, which then yield false.
      logger.error("Encountered an error while running silent mode", e);
    }

    return false;
  }

  /**
   * Polls up to 100 times, sleeping 10 s after each DOWN, so at most 100 × 10 s = 1000 s. It
   * returns the last result, which may still be DOWN, at once when the thread is interrupted.
   */
  private DatabaseStatusResult waitForIt(Supplier<DatabaseStatusResult> statusLookup) {
    final int maxPatience = 100;

    DatabaseStatusResult result = null;
    for (int i = 0; i < maxPatience; i++) {
      result = statusLookup.get();
      // Any status other than DOWN, including error states, ends the polling at once; only DOWN is
      // worth waiting out.
      if (result.status != DatabaseStatus.DOWN) {
        break;
      }

      if (result.errorMessage == null) {
        logger.info("Attempt {} of {}. Patiently waiting for database to become available [{}].", i + 1, maxPatience, result.status);
      } else {
        logger.info("Attempt {} of {}. Patiently waiting for database to become available [{}]. Error [{}].", i + 1, maxPatience, result.status, result.errorMessage);
      }

      try {
        // An interrupt ends the polling and stays set for the caller.
        Thread.sleep(10_000L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }

    return result;
  }
}
