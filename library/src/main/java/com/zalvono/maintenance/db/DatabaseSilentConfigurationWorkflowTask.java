/*
 * Brings the maintenance-mode database to an active state without user interaction. perform()
 * takes a database lock and then polls the status through waitForIt until the database is no
 * longer DOWN. It then repeatedly applies the one repair step that matches the current status and
 * re-reads the status after each step that succeeds. A non-null message from any step ends the
 * loop and is logged as a failure. When root credentials are configured they are used for the lock
 * and for the privileged steps; without them, only schema creation and upgrade can proceed.
 */
package com.zalvono.maintenance.db;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeSilentConfigurationWorkflowTask;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow task designed to run silent configuration for a mysql/postgresql database configuration needed for maintenance mode.
 *
 */
public class DatabaseSilentConfigurationWorkflowTask implements MaintenanceModeSilentConfigurationWorkflowTask {
  private static final Logger logger = LoggerFactory.getLogger(DatabaseSilentConfigurationWorkflowTask.class);

  private final ZalvonoConfiguration configuration;
  
  private final MaintenanceModeDatabaseService databaseService;

  @Inject
  public DatabaseSilentConfigurationWorkflowTask(ZalvonoConfiguration configuration, MaintenanceModeDatabaseService databaseService) {
    this.configuration = configuration;
    this.databaseService = databaseService;
  }
  
  @Override
  public boolean perform() {
    // Obtain the database credentials of the regular db user
    String username = configuration.databaseUsername();
    String password = configuration.databasePassword();

    // Obtain the root db privileged credentials
    String rootUsername = configuration.databaseRootUsername();
    String rootPassword = configuration.databaseRootPassword();

    // Grab a lock so that the schema of the same database is not worked on concurrently while doing the updates.
    String lockUsername = rootUsername != null ? rootUsername : username;
    String lockPassword = rootUsername != null ? rootPassword : password;

    // try-with-resources releases the lock on every exit, including the early return false
    // branches and exceptions.
    try (var lock = databaseService.lockDatabase(lockUsername, lockPassword, rootUsername != null)) {
      // Query the database to determine its state.
      MaintenanceModeDatabaseService.DatabaseStatusResult databaseStatusResult = waitForIt(() -> databaseService.determineDatabaseStatus(rootUsername, rootPassword, true));
      String result = null;
      // The loop ends when the status is ACTIVE or when a step returns a message. A step that
      // returns null but leaves the status unchanged runs again on the next pass.
      while (result == null && databaseStatusResult.status != DatabaseStatus.ACTIVE) {
        switch (databaseStatusResult.status) {
          case NO_DATABASE:  // create database and schema
            if (rootUsername != null) {
              result = databaseService.createDatabase(rootUsername, rootPassword);
              if (result == null) {
                databaseStatusResult = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
              }
            } else {
              logger.error("Silent configuration was unable to complete db configuration. Current state [" + databaseStatusResult.status + "]");
              return false;
            }
            break;
          case NO_SCHEMA:  // create schema
            result = databaseService.createSchema();
            if (result == null) {
              databaseStatusResult = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
            }
            break;
          case OLD_VERSION:
            result = databaseService.upgrade();
            if (result == null) {
              databaseStatusResult = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
            }
            break;
          case ORDINARY_USER_MISSING:
            if (rootUsername != null) {
              result = databaseService.createOrdinaryUser(rootUsername, rootPassword);
              if (result == null) {
                databaseStatusResult = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
              }
            } else {
              logger.error("Silent configuration was unable to complete db configuration. Current state [" + databaseStatusResult.status + "]");
              return false;
            }
            break;
          case ORDINARY_USER_CANNOT_CONNECT:
            if (rootUsername != null) {
              result = databaseService.grantOrdinaryUser(rootUsername, rootPassword);
              if (result == null) {
                databaseStatusResult = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
                // A grant that reports success while the user still cannot connect is turned into
                // a failure message, which ends the loop instead of granting again.
                if (databaseStatusResult.status == DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT) {
                  result = "Unable to grant access to the configured user [" + configuration.databaseUsername() + "] perhaps the user already exists with other credentials or other database issues exist.";
                }
              }
            } else {
              logger.error("Silent configuration was unable to complete db configuration. Current state [" + databaseStatusResult.status + "]");
              return false;
            }
            break;
          // Statuses with no repair step here, such as DOWN after the initial wait, become a
          // message and end the loop.
          default:
            result = "Silent configuration was unable to complete db configuration. Current state [" + databaseStatusResult.status + "]";
            break;
        }
      }

      if (result != null) {
        logger.error(result);
        return false;
      }
      
    } catch (Exception e) {
      logger.error("Encountered an error while running silent mode", e);
      return false;
    }

    return true;
  }

  /**
   * Returns the first result that is not DOWN. For example, if the database answers on the third
   * attempt, there are two 10-second sleeps, about 20 seconds in total.
   */
  private MaintenanceModeDatabaseService.DatabaseStatusResult waitForIt(Supplier<MaintenanceModeDatabaseService.DatabaseStatusResult> supplier) {
    MaintenanceModeDatabaseService.DatabaseStatusResult result = null;
    // 100 attempts 10 seconds apart allow up to about 1,000 seconds (nearly 17 minutes) of
    // waiting. After that, or once the thread is interrupted, the last DOWN result is returned.
    int count = 100;
    for (int i = 0; i < count; i++) {
      result = supplier.get();
      if (result.status != DatabaseStatus.DOWN) {
        return result;
      }

      if (result.errorMessage == null) {
        logger.info("Attempt {} of {}. Patiently waiting for database to become available [{}].", i + 1, count, result.status);
      } else {
        logger.info("Attempt {} of {}. Patiently waiting for database to become available [{}]. Error [{}].", i + 1, count, result.status, result.errorMessage);
      }
      try {
        Thread.sleep(10_000);
      } catch (InterruptedException e) {
        // Restoring the interrupt flag lets callers see the interruption. The DOWN result returned
        // here then fails in perform's default branch.
        Thread.currentThread().interrupt();
        return result;
      }
    }

    return result;
  }

}
