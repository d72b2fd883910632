/*
 * Runs JDBCMaintenanceModeDatabaseService against local PostgreSQL and MariaDB servers through
 * DatabaseFixture. It walks a fresh database through each status from NOT_CONFIGURED to ACTIVE,
 * with the page the interactive task picks at each stage. It also checks that the database lock
 * waits on PostgreSQL and fails on MariaDB, and that the silent workflow tasks reach ACTIVE only
 * when a root user is configured. Each fixture drops its database and user on close.
 */
package com.zalvono.maintenance.db;

import com.zalvono.maintenance.db.MaintenanceModeDatabaseService.DatabaseLock;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import static com.zalvono.maintenance.db.DatabaseStatus.*;
import static org.junit.jupiter.api.Assertions.*;

class JDBCMaintenanceModeDatabaseServiceTest {
  @TempDir
  Path folder;

  /**
   * Runs once for PostgreSQL (false) and once for MariaDB (true).
   */
  @ParameterizedTest(name = "mysql={0}")
  @ValueSource(booleans = {false, true})
  void statusWalksAFreshServerToActive(boolean mysql) throws Exception {
    try (DatabaseFixture db = new DatabaseFixture(mysql, folder, true)) {
      // Maps the current status to the maintenance page path it shows, or null when no page is
      // needed.
      DatabaseInteractiveWorkflowTask pages = new DatabaseInteractiveWorkflowTask(db.service);
      // Map.of rejects null values, so singletonMap is used; a null value leaves no URL, which
      // reads as NOT_CONFIGURED.
      db.configuration.update(Collections.singletonMap("database.url", null));
      assertEquals(NOT_CONFIGURED, db.status());
      // A URL with no host or database cannot be parsed, which gives BAD_URL.
      db.configuration.update(Map.of("database.url", "jdbc:postgresql"));
      assertEquals(BAD_URL, db.status());
      // A port bound and released at once has no listener, so the server reads as DOWN.
      int closedPort;
      try (ServerSocket socket = new ServerSocket(0)) {
        closedPort = socket.getLocalPort();
      }
      db.configuration.update(Map.of("database.url", db.url.replaceFirst(":\\d+/", ":" + closedPort + "/")));
      assertEquals(DOWN, db.status());
      // Restores the fixture URL; the fixture creates nothing up front, so the database does not
      // exist yet.
      db.configuration.update(Map.of("database.url", db.url));

      assertEquals(NO_DATABASE, db.status());
      assertEquals("/maintenance-mode-database-configuration", pages.perform(false));
      // A null return means success; the second call returns an error because the database now
      // exists.
      assertNull(db.service.createDatabase("root", null));
      assertNotNull(db.service.createDatabase("root", null), "the database exists");
      assertEquals(ORDINARY_USER_MISSING, db.status());
      assertNull(db.service.createOrdinaryUser("root", null));
      // PostgreSQL lets every role connect to a new database; MariaDB waits for the grant.
      assertEquals(mysql ? ORDINARY_USER_CANNOT_CONNECT : NO_SCHEMA, db.status());
      // After the grant, both servers agree that only the schema is missing.
      assertNull(db.service.grantOrdinaryUser("root", null));
      assertEquals(NO_SCHEMA, db.status());
      assertEquals("/maintenance-mode-database-configuration", pages.perform(false));
      assertNull(db.service.createSchema());
      assertEquals(ACTIVE, db.status());
      // A database left at an earlier version waits for the migrations.
      assertNull(SQLExecutor.executeStatementWithError(db.url, "UPDATE version SET version = '1.0.0'", "root", null, null));
      assertEquals(OLD_VERSION, db.status());
      assertEquals("/maintenance-mode-upgrade", pages.perform(false));
      assertNull(db.service.upgrade());
      assertEquals(ACTIVE, db.status());
      // At ACTIVE the task needs no page and returns null.
      assertNull(pages.perform(false));
      // The upgrade leaves the version table at 1.1.0, the latest version of the schema jar.
      assertEquals("1.1.0", db.query("select version from version"));
      assertTrue(db.service.testRootConnection("root", null));
    }
  }

  /**
   * Attribute values holding slashes must survive; only the database segment before the query is
   * replaced.
   */
  @Test
  void urlKeepsAttributesThatHoldSlashes() {
    JDBCURL url = JDBCURL.create("jdbc:mysql://db:3306/app?serverTimezone=Europe/Berlin&sslCert=/etc/ssl/db.pem");
    assertEquals("jdbc:mysql://db:3306/mysql?serverTimezone=Europe/Berlin&sslCert=/etc/ssl/db.pem", url.rootDatabaseURL());
    assertEquals("jdbc:mysql://db:3306/app?serverTimezone=Europe/Berlin&sslCert=/etc/ssl/db.pem", url.toString());
  }

  @Test
  void lockWaitsOnPostgreSQLAndIsRefusedByMariaDB() throws Exception {
    try (DatabaseFixture postgresql = new DatabaseFixture(false, folder, true);
         DatabaseFixture mariadb = new DatabaseFixture(true, folder, true)) {
      DatabaseLock first = postgresql.service.lockDatabase("root", null, true);
      // The second request runs on another thread so the test can watch it block.
      CompletableFuture<DatabaseLock> second = CompletableFuture.supplyAsync(() -> postgresql.service.lockDatabase("root", null, true));
      // A one-second pause gives the second lock time to be taken if it were not blocked.
      Thread.sleep(1000);
      assertFalse(second.isDone(), "the second lock waits");
      first.close();
      // Releasing the first lock must free the second within the bounded wait.
      second.get(30, TimeUnit.SECONDS).close();

      // MariaDB answers GET_LOCK(name, -1) with NULL.
      assertThrows(IllegalStateException.class, () -> mariadb.service.lockDatabase("root", null, true));
    }
  }

  /**
   * Three fixtures: two are given root credentials and the third has no database.root.username, so
   * both silent tasks must fail for it and create nothing.
   */
  @Test
  void silentTasksTakePostgreSQLToActiveOnlyWithRootCredentials() throws Exception {
    try (DatabaseFixture mode = new DatabaseFixture(false, folder, true);
         DatabaseFixture configuration = new DatabaseFixture(false, folder, true);
         DatabaseFixture noRoot = new DatabaseFixture(false, folder, false)) {
      // The silent-mode task alone must take a fresh database all the way to ACTIVE.
      assertTrue(new DatabaseSilentModeWorkflowTask(mode.configuration, mode.service).perform());
      assertEquals(ACTIVE, mode.status());
      // The configuration task does the same on its own separate database.
      assertTrue(new DatabaseSilentConfigurationWorkflowTask(configuration.configuration, configuration.service).perform());
      assertEquals(ACTIVE, configuration.status());

      assertFalse(new DatabaseSilentModeWorkflowTask(noRoot.configuration, noRoot.service).perform());
      assertFalse(new DatabaseSilentConfigurationWorkflowTask(noRoot.configuration, noRoot.service).perform());
      // Without root, even the database was not created.
      assertEquals(NO_DATABASE, noRoot.status());
    }
  }
}
