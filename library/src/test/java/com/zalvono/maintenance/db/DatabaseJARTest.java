/*
 * Tests JDBCURL parsing, default ports and the server's own database URL for MySQL and PostgreSQL.
 * It also tests DatabaseJAR, which reads the schema and migration scripts from the first schema
 * jar on java.class.path. A hand-built jar is put ahead of the real one to check version ordering,
 * text normalisation and failure when no schema is found.
 */
package com.zalvono.maintenance.db;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.*;

class DatabaseJARTest {
  @TempDir
  Path folder;

  @Test
  void jdbcURLsParseAndPointAtTheServersOwnDatabase() {
    // Surrounding spaces are trimmed, the missing port becomes 3306 and the query string is kept.
    JDBCURL mysql = JDBCURL.create(" jdbc:mysql://db.local/app?useSSL=false ");
    assertTrue(mysql.isMysql());
    assertEquals(3306, mysql.port);
    assertEquals("jdbc:mysql://db.local:3306/app?useSSL=false", mysql.toString());
    // Only the database part changes, to mysql, for the server's own database.
    assertEquals("jdbc:mysql://db.local:3306/mysql?useSSL=false", mysql.rootDatabaseURL());

    // An empty host becomes localhost and the PostgreSQL root database is postgres.
    JDBCURL postgresql = JDBCURL.create("jdbc:postgresql://:6543/app");
    assertTrue(postgresql.isPostgresql());
    assertEquals("jdbc:postgresql://localhost:6543/postgres", postgresql.rootDatabaseURL());
    // A PostgreSQL URL without a port gets 5432.
    assertEquals("jdbc:postgresql://localhost:5432/app", JDBCURL.create("jdbc:postgresql://localhost/app").toString());
    // No database path, or a port that is not a number, gives null rather than an exception.
    assertNull(JDBCURL.create("jdbc:postgresql://localhost"));
    assertNull(JDBCURL.create("jdbc:postgresql://localhost:port/app"));
  }

  @Test
  void readsTheFirstSchemaJarOnTheClassPath() throws IOException {
    // The schema jar already on the test class path is at version 1.1.0.
    DatabaseJAR schema = new DatabaseJAR();
    assertEquals("1.1.0", schema.latestVersion().toString());
    assertTrue(schema.mysqlScript.contains("CREATE TABLE version"));
    assertEquals("1.1.0", schema.mysqlMigrations.first().version.toString());

    Path jar = folder.resolve("schema.jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      // Migration names are deliberately out of string order: 1.10.0 sorts before 1.9.2 as text.
      // README is not a version, and the single mysql migration is 2.0.0.
      for (String name : List.of("db/postgresql.sql", "db/migrations/postgresql/1.10.0.sql", "db/migrations/postgresql/1.9.2.sql",
          "db/migrations/postgresql/1.2.0.sql", "db/migrations/mysql/2.0.0.sql", "db/migrations/postgresql/README")) {
        out.putNextEntry(new JarEntry(name));
        // Each script ends lines with CRLF and has a trailing newline, to show normalisation.
        out.write(("-- " + name + "\r\nselect 1;\n").getBytes(StandardCharsets.UTF_8));
      }
    }

    String classPath = System.getProperty("java.class.path");
    try {
      // The folder is first but holds no db entries of its own, so the hand-built jar is the first
      // schema source, ahead of the real one.
      System.setProperty("java.class.path", folder + File.pathSeparator + jar + File.pathSeparator + classPath);
      DatabaseJAR own = new DatabaseJAR();
      // Versions sort numerically, so 1.9.2 precedes 1.10.0 and README is left out.
      assertEquals(List.of("1.2.0", "1.9.2", "1.10.0"), own.postgresqlMigrations.stream().map(s -> s.version.toString()).toList());
      // Only PostgreSQL migrations decide the latest version.
      assertEquals("1.10.0", own.latestVersion().toString());
      // CRLF becomes LF and the trailing newline is trimmed.
      assertEquals("-- db/postgresql.sql\nselect 1;", own.postgresqlScript);
      // The jar has no db/mysql.sql, so the MySQL script is null even though a MySQL migration
      // exists.
      assertNull(own.mysqlScript);

      // With only the folder on the class path, no schema is found and the constructor throws
      // IOException.
      System.setProperty("java.class.path", folder.toString());
      assertThrows(IOException.class, DatabaseJAR::new);
    } finally {
      // Restores the class path so later tests see the real schema jar.
      System.setProperty("java.class.path", classPath);
    }
  }
}
