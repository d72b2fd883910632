package com.zalvono.maintenance.db;

import java.sql.Connection;

/**
 * The service interface to interact with the database during maintenance mode.
 *
 */
public interface MaintenanceModeDatabaseService {

  /**
   * Create the database using the root database credentials.
   *
   * @param rootUsername The root username.
   * @param rootPassword The root password.
   * @return The error message if an error occurred or null.
   */
  String createDatabase(String rootUsername, String rootPassword);

  /**
   * Create the ordinary user using the root database credentials.
   *
   * @param rootUsername   The root username.
   * @param rootPassword   The root password.
   * @return The error message if an error occurred or null.
   */
  String createOrdinaryUser(String rootUsername, String rootPassword);

  /**
   * Create the schema using the database credentials from configuration.
   *
   * @return The error message if an error occurred or null.
   */
  String createSchema();

  /**
   * Determine the status of the database.
   *
   * @param rootUsername The root username.
   * @param rootPassword The root password.
   * @param verbose Extra output for searching logs.
   * @return The status.
   */
  DatabaseStatusResult determineDatabaseStatus(String rootUsername, String rootPassword, boolean verbose);

  /**
   * Grants to the ordinary user using the root database credentials.
   *
   * @param rootUsername   The root username.
   * @param rootPassword   The root password.
   * @return The error message if an error occurred or null.
   */
  String grantOrdinaryUser(String rootUsername, String rootPassword);

  /**
   * Locks the database.
   *
   * @param username The database account username.
   * @param password The database account password.
   * @param useRootDatabase Should we connect to the root database.
   * @return The lock object.
   */
  DatabaseLock lockDatabase(String username, String password, boolean useRootDatabase);

  /**
   * Tests the connection for the root database credentials.
   *
   * @param rootUsername   The root username.
   * @param rootPassword   The root password.
   * @return True if the connection could be made, false otherwise.
   */
  boolean testRootConnection(String rootUsername, String rootPassword);

  /**
   * Unlocks the locked database.
   *
   * @param connection The connection to unlock.
   */
  void unlockDatabase(Connection connection);

  /**
   * Bring the database up to date.
   *
   * @return The error message if an error occurred or null.
   */
  String upgrade();

  /**
   * Meant for try-with-resources: close() hands the held connection to the service's
   * unlockDatabase.
   */
  class DatabaseLock implements AutoCloseable {
    private final Connection connection;
    private final MaintenanceModeDatabaseService service;

    public DatabaseLock(Connection connection, MaintenanceModeDatabaseService service) {
      this.connection = connection;
      this.service = service;
    }

    @Override
    public void close() {
      service.unlockDatabase(connection);
    }
  }

  /**
   * errorMessage is the driver's message when a SQL failure set the status, and null otherwise.
   */
  class DatabaseStatusResult {
    public final String errorMessage;

    public final DatabaseStatus status;

    public DatabaseStatusResult(String errorMessage, DatabaseStatus status) {
      this.errorMessage = errorMessage;
      this.status = status;
    }
  }
}
