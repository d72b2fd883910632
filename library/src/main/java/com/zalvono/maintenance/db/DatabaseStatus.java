package com.zalvono.maintenance.db;

/**
 * Enumeration defining the different states the database can be in while being checked.
 *
 */
public enum DatabaseStatus {
  /**
   * Only ACTIVE ends the silent-mode loop with success.
   */
  ACTIVE,
  BAD_CONNECTION,
  BAD_URL,
  DOWN,
  MYSQL_DRIVER_MISSING,
  NO_DATABASE,
  NO_SCHEMA,
  NOT_CONFIGURED,
  OLD_VERSION,
  ORDINARY_USER_CANNOT_CONNECT,
  ORDINARY_USER_MISSING
}
