package com.zalvono.maintenance.db;

import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.jdbc.JDBCTools;
import com.zalvono.jdbc.Select;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A database and an ordinary user of unique names on the local PostgreSQL or MariaDB server, configured in a file of
 * their own. Nothing is created up front; close() drops whatever was.
 */
final class DatabaseFixture implements AutoCloseable {
  final boolean mysql;

  final String database;

  final String username;

  final String url;

  final ZalvonoConfiguration configuration;

  final JDBCMaintenanceModeDatabaseService service;

  DatabaseFixture(boolean mysql, Path folder, boolean withRoot) throws IOException {
    String suffix = Long.toString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE, 36);
    this.mysql = mysql;
    this.database = "zt_" + suffix;
    this.username = "zu_" + suffix;
    this.url = mysql ? "jdbc:mysql://127.0.0.1:3306/" + database + "?serverTimezone=UTC&useSSL=false&allowPublicKeyRetrieval=true"
        : "jdbc:postgresql://127.0.0.1:5432/" + database;
    Map<String, String> values = new HashMap<>(Map.of("database.url", url, "database.username", username, "database.password", "pw" + suffix));
    if (withRoot) {
      values.put("database.root.username", "root");
    }
    this.configuration = new ZalvonoConfiguration(folder.resolve(suffix + ".properties"));
    configuration.update(values);
    this.service = new JDBCMaintenanceModeDatabaseService(configuration, "select version from version");
  }

  /** The status as root sees it. */
  DatabaseStatus status() {
    return service.determineDatabaseStatus("root", null, true).status;
  }

  /** The first column of the query's first row, run as root in the database. */
  Object query(String sql) throws SQLException {
    try (Connection connection = DriverManager.getConnection(url, "root", null)) {
      return new Select(connection, sql).singleResult(r -> JDBCTools.get(r, 1));
    }
  }

  @Override
  public void close() {
    String rootURL = JDBCURL.create(url).rootDatabaseURL();
    SQLExecutor.executeStatementWithError(rootURL, "DROP DATABASE IF EXISTS " + database + (mysql ? "" : " WITH (FORCE)"), "root", null, null);
    SQLExecutor.executeStatementWithError(rootURL, mysql ? "DROP USER IF EXISTS '" + username + "'@'%'" : "DROP ROLE IF EXISTS " + username, "root", null, null);
  }
}
