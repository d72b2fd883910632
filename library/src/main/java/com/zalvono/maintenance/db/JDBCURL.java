/*
 * Parses a MySQL or PostgreSQL JDBC URL into host, port, database name, type and query attributes,
 * and builds URLs back from those parts. create returns null for any string it cannot take apart.
 * rootDatabaseURL keeps host, port and attributes but swaps the database for the server's system
 * database, while toString rebuilds the application database URL.
 */
package com.zalvono.maintenance.db;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCURL {

  private static final Logger logger = LoggerFactory.getLogger(JDBCURL.class);

  public final String host;

  public final Integer port;

  public final String database;

  public final String dbType;

  public final String attributes;

  private JDBCURL(String host, Integer port, String dbType, String database, String attributes) {
    this.host = host;
    this.port = port;
    this.database = database;
    // Lower-cased so that isMysql and isPostgresql match jdbc:MySQL: as well as jdbc:mysql:.
    this.dbType = dbType.toLowerCase();
    this.attributes = attributes;
  }

  public static JDBCURL create(String jdbcString) {
    // jdbc:mysql://localhost:3306/db_name?attributes
    try {
      jdbcString = jdbcString.trim();
      // At most 4 parts, so slashes in the attributes (a file path, a time zone) stay in them.
      String[] parts = jdbcString.split("/", 4);
      String[] hostParts = parts[2].split(":");
      if (hostParts[0] == null || hostParts[0].trim().length() == 0) {
        hostParts[0] = "localhost";
      }

      String attributes = null;
      String database = parts[3];
      if (database.contains("?")) {
        String[] databaseParts = database.split("\\?");
        database = databaseParts[0];
        // Text after the ? is kept as the attributes, useSSL=false in the example, and both URL
        // builders put it back unchanged.
        attributes = databaseParts[1];
      }

      // The second colon-separated piece of the scheme, mysql in the example.
      String dbType = parts[0].split(":")[1];
      // Without an explicit port, the type's default is used: 3306 for mysql, 5432 for anything
      // else.
      int port = (hostParts.length == 1) ? (dbType.equalsIgnoreCase("mysql") ? 3306 : 5432) : Integer.parseInt(hostParts[1]);
      return new JDBCURL(hostParts[0], port, dbType, database, attributes);
    } catch (Exception e) {
      logger.error("Could not parse jdbcString [" + jdbcString + "].", e);
    }

    // Any exception while parsing, such as a missing piece or a non-numeric port, ends here with
    // null.
    return null;
  }

  public boolean isMysql() {
    return dbType.equals("mysql");
  }

  public boolean isPostgresql() {
    return dbType.equals("postgresql");
  }

  public String rootDatabaseURL() {
    // If mysql, then use `mysql`, else: use `postgres`
    StringBuilder jdbcURL = new StringBuilder("jdbc:")
        .append(dbType).append("://")
        .append(host);

    if (port != null) {
      jdbcURL.append(":").append(port);
    }

    jdbcURL.append("/");

    if (isMysql()) {
      jdbcURL.append("mysql");
    } else {
      jdbcURL.append("postgres");
    }

    if (attributes != null) {
      jdbcURL.append("?").append(attributes);
    }

    return jdbcURL.toString();
  }

  @Override
  public String toString() {
    StringBuilder jdbcURL = new StringBuilder("jdbc:")
        .append(dbType).append("://")
        .append(host);

    if (port != null) {
      jdbcURL.append(":").append(port);
    }

    jdbcURL.append("/");
    jdbcURL.append(database);

    if (attributes != null) {
      jdbcURL.append("?").append(attributes);
    }

    return jdbcURL.toString();
  }
}
