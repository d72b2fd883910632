/*
 * Carries out database setup and upkeep for a MySQL or PostgreSQL server, picking the dialect from
 * the configured database URL as parsed by JDBCURL. Steps that run with root credentials connect
 * to the server's system database (mysql or postgres) through rootDatabaseURL, while schema
 * creation, version checks and upgrades use the configured ordinary user and URL. Most steps hand
 * their SQL to SQLExecutor and pass back its result, null on success or an error message.
 * determineDatabaseStatus stops at the first failing check and returns its status; lockDatabase
 * returns a DatabaseLock whose close calls unlockDatabase, which closes the held connection.
 */
package com.zalvono.maintenance.db;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.db.DatabaseType;
import com.zalvono.jdbc.JDBCTools;
import com.zalvono.jdbc.Select;
import com.zalvono.mysql.MySQLHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.function.Function;

import org.savantbuild.dep.domain.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JDBC version of the MaintenanceModeDatabaseService.
 *
 */
public class JDBCMaintenanceModeDatabaseService implements MaintenanceModeDatabaseService {

  /**
   * Random tag added to this class's log lines so that lines from different processes can be told
   * apart; 4 random bytes in Base64 without padding give a 6-character id, fixed for the life of
   * the class.
   */
  private static final String LocalId;

  private static final Logger logger = LoggerFactory.getLogger(JDBCMaintenanceModeDatabaseService.class);

  static {
    byte[] bytes = new byte[4];
    new SecureRandom().nextBytes(bytes);
    LocalId = Base64.getEncoder().withoutPadding().encodeToString(bytes);
  }

  private final ZalvonoConfiguration configuration;

  /**
   * Source of the schema creation scripts, the per-dialect migration lists and the latest
   * migration version used below.
   */
  private final DatabaseJAR databaseJAR;

  private final String versionSelect;

  @Inject
  public JDBCMaintenanceModeDatabaseService(ZalvonoConfiguration configuration, @VersionSelect String versionSelect) throws IOException {
    this.configuration = configuration;
    this.versionSelect = versionSelect;
    this.databaseJAR = new DatabaseJAR();
  }

  /**
   * Converts a file system Path back to a file path, returning the canonical path name.
   * @param path The file system Path
   * @return the canonical path name, or the path as is if it cannot be resolved
   */
  private static String getCanonicalPathName(Path path) {
    try {
      return path.toFile().getCanonicalPath();
    } catch(IOException e) {
      return path.toString();
    }
  }

  @Override
  public String createDatabase(String rootUsername, String rootPassword) {
    JDBCURL jdbcurl = JDBCURL.create(configuration.databaseURL());
    String createSql;

    if (jdbcurl.isMysql()) {
      // The database name comes unquoted from the URL path; MySQL gets utf8mb4 with binary
      // collation.
      createSql = String.format("CREATE DATABASE %s CHARACTER SET = 'utf8mb4' COLLATE = 'utf8mb4_bin'", jdbcurl.database);
    } else {
      // PostgreSQL requires TEMPLATE template0 when the encoding or locale may differ from the
      // default template's, so the statement names it.
      createSql = String.format("CREATE DATABASE %s ENCODING 'UTF-8' LC_CTYPE 'en_US.UTF-8' LC_COLLATE 'en_US.UTF-8' TEMPLATE template0",
          jdbcurl.database);
    }

    String rootDatabaseUrl = jdbcurl.rootDatabaseURL();
    String error = SQLExecutor.executeStatementWithError(rootDatabaseUrl, createSql, rootUsername, rootPassword, null);

    // Try to create using Windows params
    if (error != null && jdbcurl.isPostgresql()) {
      // Retried only for PostgreSQL, with the locale names Windows uses in place of en_US.UTF-8;
      // the retry's result replaces the first error, so null means the second form worked. A MySQL
      // failure is returned as is.
      error = SQLExecutor.executeStatementWithError(rootDatabaseUrl,
          String.format("CREATE DATABASE %s ENCODING 'UTF-8' LC_CTYPE 'English_United States' LC_COLLATE 'English_United States' TEMPLATE template0;",
              jdbcurl.database),
          rootUsername, rootPassword, null);
    }

    return error;
  }

  @Override
  public String createOrdinaryUser(String rootUsername, String rootPassword) {
    JDBCURL jdbcurl = JDBCURL.create(configuration.databaseURL());
    String rootDatabaseUrl = jdbcurl.rootDatabaseURL();

    String ordinaryUsername = configuration.databaseUsername();
    String ordinaryPassword = configuration.databasePassword();

    String createSql;
    // Same statement with the password masked, used for logging
    String loggedSql;
    Function<Exception, Boolean> exceptionHandler;

    // Errors are passed to exceptionHandler, and a true result from it makes SQLExecutor return
    // null as if the create had worked.
    if (jdbcurl.isMysql()) {
      // Define the CREATE USER statement for MySQL, the user name is not quoted.
      createSql = String.format("CREATE USER %s IDENTIFIED BY '%s'", ordinaryUsername, ordinaryPassword);
      loggedSql = String.format("CREATE USER %s IDENTIFIED BY '%s'", ordinaryUsername, "*****");
      exceptionHandler = e -> {
        // MySQL reports an existing user as a failed CREATE USER, so a cause message containing
        // "failed" is taken as the user already being there, and its password is left as it was.
        if (e.getCause() != null && e.getCause().getMessage().contains("failed")) {
          logger.debug("Role [{}] already exists. Use existing role, password will remain unchanged.", ordinaryUsername);
          return true;
        } else {
          logger.error("Exception caught executing [" + loggedSql + "]", e);
          return false;
        }
      };
    } else {
      // Define the CREATE ROLE statement for PostgreSQL, the role name is not quoted.
      createSql = String.format("CREATE ROLE %s WITH LOGIN PASSWORD '%s'", ordinaryUsername, ordinaryPassword);
      loggedSql = String.format("CREATE ROLE %s WITH LOGIN PASSWORD '%s'", ordinaryUsername, "*****");
      exceptionHandler = e -> {
        // isPostgreSQLUserExistsError matches the role-exists text for either the configured
        // spelling or its lower-cased form.
        if (isPostgreSQLUserExistsError(ordinaryUsername, e)) {
          return true;
        } else {
          logger.error("Exception caught executing [" + loggedSql + "]", e);
          return false;
        }
      };
    }

    // Null on success or on an error the handler accepted; any other error is logged by the
    // handler and comes back as its message.
    return SQLExecutor.executeStatementWithError(rootDatabaseUrl, createSql, rootUsername, rootPassword, exceptionHandler);
  }

  @Override
  public String createSchema() {
    JDBCURL jdbcurl = JDBCURL.create(configuration.databaseURL());
    String username = configuration.databaseUsername();
    String password = configuration.databasePassword();

    String error;
    // Runs as the ordinary user against the application database; toString rebuilds the URL with
    // the port filled in.
    if (jdbcurl.isMysql()) {
      error = SQLExecutor.executeSQLScriptWithError(jdbcurl.toString(), databaseJAR.mysqlScript, username, password);
    } else {
      error = SQLExecutor.executeSQLScriptWithError(jdbcurl.toString(), databaseJAR.postgresqlScript, username, password);
    }

    return error;
  }

  @Override
  public DatabaseStatusResult determineDatabaseStatus(String rootUsername, String rootPassword, boolean verbose) {
    // Bail if no database.url configured
    String databaseUrl = configuration.databaseURL();
    // Checks run in order and stop at the first failure: missing URL, unparseable URL, missing
    // driver, unreachable host, then the root checks, then the ordinary user's login and schema
    // version.
    if (databaseUrl == null) {
      logger.error("Configuration [database.url] is missing.");
      return new DatabaseStatusResult(null, DatabaseStatus.NOT_CONFIGURED);
    }

    // Bail if URL is not set up right
    JDBCURL jdbcurl = JDBCURL.create(databaseUrl);
    if (jdbcurl == null) {
      logger.error("Configuration [database.url] is invalid. It must begin with either jdbc:mysql: or jdbc:postgresql:");
      return new DatabaseStatusResult(null, DatabaseStatus.BAD_URL);
    }

    // loadDriver returns true when the driver class could not be loaded.
    if (loadDriver(jdbcurl)) {
      return new DatabaseStatusResult(null, DatabaseStatus.MYSQL_DRIVER_MISSING);
    }

    // A plain TCP probe with a one-second limit lets a stopped or unreachable server report DOWN
    // quickly, before any JDBC login is tried.
    if (!canConnectViaSocket(jdbcurl)) {
      return new DatabaseStatusResult(null, DatabaseStatus.DOWN);
    }

    // Determine if the database and the ordinary user exist
    if (rootUsername != null) {
      // Root checks run only when a root username is given; with null, the status comes from the
      // ordinary user's login alone.
      try {
        // Connects to the application database itself as root, so a failure here, such as the
        // database not existing, becomes NO_DATABASE with the driver's message.
        Connection connection = DriverManager.getConnection(databaseUrl, rootUsername, rootPassword);
        if (connection != null) {
          connection.close();
        }
      } catch (SQLException e) {
        logger.debug("Unable to connect to the application database using the root username [" + rootUsername + "] to the URL [" + databaseUrl + "]", e);
        return new DatabaseStatusResult(e.getMessage(), DatabaseStatus.NO_DATABASE);
      }

      String rootDatabaseUrl = jdbcurl.rootDatabaseURL();
      String selectSql;
      if (jdbcurl.isMysql()) {
        // The root URL points at the mysql system database, so the unqualified user table is its
        // account table; host '%' matches the account that grantOrdinaryUser grants to, and the
        // one CREATE USER makes when no host is named.
        selectSql = "SELECT User FROM user WHERE User = ? AND Host = ?";
      } else {
        selectSql = "SELECT rolname FROM pg_roles WHERE rolname = ?";
      }

      try (Connection connection = DriverManager.getConnection(rootDatabaseUrl, rootUsername, rootPassword);
           PreparedStatement statement = connection.prepareStatement(selectSql)) {

        statement.setString(1, configuration.databaseUsername());
        if (jdbcurl.isMysql()) {
          statement.setString(2, "%");
        }
        try (ResultSet resultSet = statement.executeQuery()) {
          // If no row exist, there is no ordinary user.
          if (!resultSet.next()) {
            // No matching row means the configured ordinary user has not been created yet.
            return new DatabaseStatusResult(null, DatabaseStatus.ORDINARY_USER_MISSING);
          }
        }
      } catch (SQLException e) {
        // Any failure of the root-database query, connecting included, is reported as
        // BAD_CONNECTION.
        return new DatabaseStatusResult(e.getMessage(), DatabaseStatus.BAD_CONNECTION);
      }
    }

    // Connect with the ordinary username and check version
    try (Connection connection = DriverManager.getConnection(databaseUrl, configuration.databaseUsername(), configuration.databasePassword())) {
      // Latest is the highest migration version from databaseJAR; e.g. a database at 1.2.0 with
      // latest 1.3.0 is OLD_VERSION, while one at 1.3.0 or above is ACTIVE.
      Version version = databaseJAR.latestVersion();
      Version dbVersion = getDbVersion(connection, versionSelect);
      // getDbVersion returns null when the version query fails, which is read as the schema never
      // having been created.
      if (dbVersion == null) {
        return new DatabaseStatusResult(null, DatabaseStatus.NO_SCHEMA);
      }
      if (verbose) {
        logger.info("[{}] Database Version [{}]", LocalId, dbVersion);
        logger.info("[{}] Latest Migration Version [{}]", LocalId, databaseJAR.postgresqlMigrations.isEmpty() ? "N/A" : version);
      }
      if (dbVersion.compareTo(version) < 0) {
        return new DatabaseStatusResult(null, DatabaseStatus.OLD_VERSION);
      } else {
        // We have everything!
        return new DatabaseStatusResult(null, DatabaseStatus.ACTIVE);
      }
    } catch (SQLException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Unable to connect to [" + databaseUrl + "] with user [" +
            configuration.databaseUsername() + "]. Either the [" + jdbcurl.database + "] does not exist, or the user does not have user does not have authority.", e);
      }

      // Any SQL failure with the ordinary credentials, whether a missing database or a user
      // without rights, maps to ORDINARY_USER_CANNOT_CONNECT.
      return new DatabaseStatusResult(e.getMessage(), DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT);
    }
  }

  @Override
  public String grantOrdinaryUser(String rootUsername, String rootPassword) {
    JDBCURL jdbcurl = JDBCURL.create(configuration.databaseURL());
    String rootDatabaseUrl = jdbcurl.rootDatabaseURL();
    String ordinaryUsername = configuration.databaseUsername();
    String ordinaryPassword = configuration.databasePassword();

    if (jdbcurl.isMysql()) {
      // Grants every privilege on the database's tables to the user at any host; '%%' is the
      // escaped '%' in the format string.
      return SQLExecutor.executeStatementWithError(rootDatabaseUrl,
          String.format("GRANT ALL ON %s.* TO '%s'@'%%';", jdbcurl.database, ordinaryUsername),
          rootUsername, rootPassword, null);
    } else {
      // PostgreSQL runs three statements and returns the first error. Making root a member of the
      // ordinary role comes first because ALTER DATABASE ... OWNER TO requires the issuing role to
      // be a member of the new owner unless it is a superuser.
      String grantRoleError = SQLExecutor.executeStatementWithError(rootDatabaseUrl, String.format("GRANT %s TO %s", ordinaryUsername, rootUsername), rootUsername, rootPassword, null);
      if (grantRoleError != null) {
        return grantRoleError;
      }

      String grantPrivilegesError = SQLExecutor.executeStatementWithError(rootDatabaseUrl,
          String.format("GRANT ALL PRIVILEGES ON DATABASE %s TO %s", jdbcurl.database, ordinaryUsername),
          rootUsername, rootPassword, null);
      if (grantPrivilegesError != null) {
        return grantPrivilegesError;
      }

      // Hands ownership of the application database to the ordinary user; null means all three
      // steps succeeded.
      return SQLExecutor.executeStatementWithError(rootDatabaseUrl,
          String.format("ALTER DATABASE %s OWNER TO %s", jdbcurl.database, ordinaryUsername),
          rootUsername, rootPassword, null);
    }
  }

  @Override
  public DatabaseLock lockDatabase(String username, String password, boolean useRootDatabase) {
    JDBCURL jdbcurl = JDBCURL.create(configuration.databaseURL());
    // Unlike the other operations here, an unparseable URL is thrown rather than returned as an
    // error.
    if (jdbcurl == null) {
      throw new IllegalStateException("Invalid database URL [" + configuration.databaseURL() + "]");
    }

    Connection connection = null;
    try {
      loadDriver(jdbcurl);
      // On success the connection stays open: the lock lasts as long as this session, and the
      // returned DatabaseLock holds the connection.
      connection = DriverManager.getConnection(useRootDatabase ? jdbcurl.rootDatabaseURL() : jdbcurl.toString(), username, password);
      logger.info("[{}] Attempting to lock database to prevent multi-node issues", LocalId);
      Statement statement = connection.createStatement();

      if (jdbcurl.isMysql()) {
        // GET_LOCK with a negative timeout waits without limit for the named lock and yields 1
        // once held; no row or any other value closes the connection and fails.
        statement.execute("SELECT GET_LOCK('melrozo-maintenance-mode', -1);");
        ResultSet resultSet = statement.getResultSet();
        if (!resultSet.next() || resultSet.getInt(1) != 1) {
          connection.close();
          throw new IllegalStateException("Unable to capture database lock. This indicates that the database either doesn't support locks or is misconfigured.");
        }
      } else {
        // Session-level advisory lock, held as long as the connection stays open
        statement.execute("SELECT PG_ADVISORY_LOCK(9833609);");
      }

      // Both dialects block until the lock is granted, so a second caller waits at the statement
      // above until the holder's connection closes; all callers use the same lock name or key,
      // which is what makes them contend.
      logger.info("[{}] Obtained a database lock", LocalId);
      // Closing the returned DatabaseLock calls unlockDatabase with this connection.
      return new DatabaseLock(connection, this);
    } catch (SQLException e) {
      // Closing the connection also closes its statement; a failed lock keeps neither open.
      try {
        // The connection is null when getConnection itself failed; a failure while closing is kept
        // as a suppressed exception on the original error.
        if (connection != null) {
          connection.close();
        }
      } catch (SQLException closeException) {
        e.addSuppressed(closeException);
      }
      throw new IllegalStateException("Unable to capture database lock. This indicates that the database either doesn't support locks or is misconfigured.", e);
    }
  }

  @Override
  public boolean testRootConnection(String rootUsername, String rootPassword) {
    JDBCURL jdbcurl = JDBCURL.create(configuration.databaseURL());
    if (jdbcurl == null) {
      return false;
    }

    // The return value is ignored; with no driver, getConnection fails and the method returns
    // false.
    loadDriver(jdbcurl);

    String rootDatabaseUrl = jdbcurl.rootDatabaseURL();
    try (Connection ignored = DriverManager.getConnection(rootDatabaseUrl, rootUsername, rootPassword)) {
      return true;
    } catch (SQLException e) {
      logger.debug("Unable to connect using the root username [" + rootUsername + "] to the URL [" + rootDatabaseUrl + "]", e);
      return false;
    }
  }

  @Override
  public void unlockDatabase(Connection connection) {
    JDBCURL.create(configuration.databaseURL()).rootDatabaseURL();

    try {
      logger.info("[{}] Attempting to unlock database to prevent multi-node issues", LocalId);

      // Closing the connection releases the session-level lock
      connection.close();
      logger.info("[{}] Unlock completed", LocalId);
    } catch (SQLException e) {
      throw new IllegalStateException("Unable to release database lock. This indicates that the database is misconfigured.", e);
    }
  }

  @Override
  public String upgrade() {
    String databaseUrl = configuration.databaseURL();
    String username = configuration.databaseUsername();
    String password = configuration.databasePassword();

    // Uses the configured URL string as is, not the rebuilt JDBCURL form, both for reading the
    // version and for every migration.
    try (Connection connection = DriverManager.getConnection(databaseUrl, username, password)) {
      Version dbVersion = getDbVersion(connection, versionSelect);
      if (dbVersion == null) {
        // This RuntimeException is not caught below, so it reaches the caller instead of becoming
        // a returned message.
        throw new RuntimeException("Unable to find the version table");
      }
      String error;
      // Loop through all the upgrades and execute.
      for (DatabaseJAR.Script script : databaseUrl.startsWith("jdbc:mysql") ? databaseJAR.mysqlMigrations : databaseJAR.postgresqlMigrations) {
        // Runs, in list order, each migration whose version is strictly above the stored one; e.g.
        // stored 1.2.0 with scripts 1.1.0, 1.2.0 and 1.3.0 runs only 1.3.0. dbVersion is read
        // once, and the list is picked by URL prefix: MySQL, otherwise PostgreSQL.
        if (script.version.compareTo(dbVersion) > 0) {
          logger.info("[{}] Execute migration script [{}]", LocalId, script.version);

          error = SQLExecutor.executeSQLScriptWithError(databaseUrl, script.script, username, password);
          // Stops at the first failing script and returns its message; scripts already run stay
          // applied, since each one runs with auto-commit on its own connection.
          if (error != null) {
            logger.info("[{}] An error was returned when executing migration script [{}]\n{}", LocalId, script.version, error);
            return error;
          }
        }
      }

      return null;
    } catch (SQLException e) {
      logger.error("Unable to reconnect to the database [{}] to perform the upgrade.", databaseUrl);
      return e.getMessage();
    }
  }

  /**
   * Check that we can talk to the DB via Socket.
   *
   * @param url The JDBC url that specifies the host and port.
   * @return True if we can connect. False otherwise.
   */
  private boolean canConnectViaSocket(JDBCURL url) {
    try {
      // A JDBCURL from create always has a port, but a null one falls back to the usual default,
      // 3306 for MySQL or 5432 for PostgreSQL.
      int port = (url.port == null) ? (url.isMysql() ? 3306 : 5432) : url.port;
      try (Socket socket = new Socket()) {
        // Don't wait any longer than 1 second to establish a connection.
        socket.connect(new InetSocketAddress(url.host, port), 1000);
        logger.debug("Connection established to [{}]", url.host + ":" + port);
      }

      return true;
    } catch (Exception e) {
      logger.debug("Cannot connect to database via URL [" + url + "]", e);
      return false;
    }
  }

  private Version getDbVersion(Connection connection, String versionSelect) {
    try {
      // Maps the first column of the single result row to a Version through its string form; any
      // exception becomes null, which callers read as no schema.
      return new Select(connection, versionSelect)
          .singleResult(r -> new Version(JDBCTools.get(r, 1).toString()));
    } catch (Exception e) {
      logger.debug("Could not get DB version. Likely that the database_version table does not exist", e);
    }

    return null;
  }

  private boolean isPostgreSQLUserExistsError(String username, Exception e) {
    // PostgreSQL will say: ERROR: role "%s" already exists
    if (e.getCause() == null) {
      // Without a cause, the error is never treated as an existing role.
      return false;
    }

    // PostgreSQL folds unquoted names to lower case, and CREATE ROLE leaves the name unquoted, so
    // a configured AppUser is reported as role "appuser"; both spellings are tried.
    String roleExistsMessage = "ERROR: role \"" + username + "\" already exists";
    String lowercaseRoleExistsMessage = "ERROR: role \"" + username.toLowerCase() + "\" already exists";

    // The message is checked in both e.getCause().getMessage() and e.getMessage()
    if (e.getCause().getMessage().contains(roleExistsMessage) || e.getMessage().contains(roleExistsMessage)) {
      logger.debug("Role [{}] already exists. Use existing role, password will remain unchanged.", username);
      return true;
    }

    if (e.getCause().getMessage().contains(lowercaseRoleExistsMessage) || e.getMessage().contains(lowercaseRoleExistsMessage)) {
      logger.debug("Role [{}] already exists. Use existing role, password will remain unchanged.", username);
      return true;
    }

    return false;
  }

  private boolean loadDriver(JDBCURL url) {
    // Returns true when loading failed and false when the driver class is present; for MySQL,
    // MySQLHelper.downloadMySQLConnector is called with the configuration before the class is
    // loaded.
    DatabaseType type = url.isMysql() ? DatabaseType.MySQL : DatabaseType.PostgreSQL;
    if (type == DatabaseType.MySQL) {
      MySQLHelper.downloadMySQLConnector(configuration);
    }

    try {
      if (type == DatabaseType.MySQL) {
        Class.forName("com.mysql.cj.jdbc.Driver");
      } else {
        Class.forName("org.postgresql.Driver");
      }
      return false;
    } catch (ClassNotFoundException ignored) {
      logger.error("No [{}] Driver found. The [{}] may be missing or not be accessible.", type, type == DatabaseType.MySQL ? "Connector/J jar" : "jar");
      return true;
    }
  }
}
