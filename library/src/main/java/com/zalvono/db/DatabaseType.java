package com.zalvono.db;

/**
 * The kinds of database the application runs on.
 */
public enum DatabaseType {
  MySQL,
  PostgreSQL
}
