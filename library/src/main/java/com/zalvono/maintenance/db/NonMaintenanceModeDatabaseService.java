/*
 * Stands in for the JDBC service when maintenance mode is off: every operation does nothing and
 * reports success, with null errors, an ACTIVE status and a passing root connection test.
 * lockDatabase returns null rather than a DatabaseLock, so callers get no lock object to close.
 */
package com.zalvono.maintenance.db;

import java.sql.Connection;

/**
 * Non-maintenance mode implementation of the MaintenanceModeDatabaseService.
 *
 */
public class NonMaintenanceModeDatabaseService implements MaintenanceModeDatabaseService {
  @Override
  public DatabaseLock lockDatabase(String username, String password, boolean useRootDatabase) {
    return null;
  }

  @Override
  public void unlockDatabase(Connection connection) {
  }

  @Override
  public String createDatabase(String rootUsername, String rootPassword) {
    return null;
  }

  @Override
  public String createOrdinaryUser(String rootUsername, String rootPassword) {
    return null;
  }

  @Override
  public String createSchema() {
    return null;
  }

  @Override
  public DatabaseStatusResult determineDatabaseStatus(String rootUsername, String rootPassword, boolean verbose) {
    return new DatabaseStatusResult(null, DatabaseStatus.ACTIVE);
  }

  @Override
  public String grantOrdinaryUser(String rootUsername, String rootPassword) {
    return null;
  }

  @Override
  public boolean testRootConnection(String rootUsername, String rootPassword) {
    return true;
  }

  @Override
  public String upgrade() {
    return null;
  }
}
