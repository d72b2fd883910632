/*
 * Runs scripts through SQLExecutor.executeSQLScriptWithError against a database made by
 * DatabaseFixture: one test with MySQL-style DELIMITER blocks, one with a PostgreSQL script that
 * starts with a psql \set line. The method returns null when the whole script succeeds and an
 * error text otherwise, so each step checks that return value and then the rows the script left.
 */
package com.zalvono.maintenance.db;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.*;

class SQLExecutorTest {
  @TempDir
  Path folder;

  @Test
  void mysqlScriptsRunDelimiterBlocks() throws Exception {
    try (DatabaseFixture db = new DatabaseFixture(true, folder, true)) {
      // The database must exist before any script runs against db.url; null means createDatabase
      // reported no error.
      assertNull(db.service.createDatabase("root", null));
      String script = "CREATE TABLE t (n INT);\n" +
          "DELIMITER @@\n" +
          "CREATE PROCEDURE fill()\nBEGIN\n  INSERT INTO t VALUES (1);\n  INSERT INTO t VALUES (2);\nEND@@\n" +
          "DELIMITER ;\n" +
          "CALL fill();\n";
      assertNull(SQLExecutor.executeSQLScriptWithError(db.url, script, "root", null));
      // Two rows prove that the DELIMITER block became one CREATE PROCEDURE statement and that
      // CALL then ran it. The count is read as a Number because its boxed type depends on the
      // driver.
      assertEquals(2L, ((Number) db.query("select count(*) from t")).longValue());

      // Any delimiter other than @@ is refused, and the refusal comes back as this exact text
      // rather than as an exception.
      assertEquals("Unsupported DELIMITER value [$$]. Only @@ is supported.",
          SQLExecutor.executeSQLScriptWithError(db.url, "DELIMITER $$\nSELECT 1$$\nDELIMITER ;\n", "root", null));
      // A statement that fails on the server also yields a non-null error text.
      assertNotNull(SQLExecutor.executeSQLScriptWithError(db.url, "INSERT INTO missing VALUES (1);", "root", null));
    }
  }

  @Test
  void postgresqlScriptsLoseThePsqlSetLine() throws Exception {
    try (DatabaseFixture db = new DatabaseFixture(false, folder, true)) {
      assertNull(db.service.createDatabase("root", null));
      // The \set line is not SQL, so it must be dropped for the following CREATE and INSERT to run
      // and leave the value 7.
      assertNull(SQLExecutor.executeSQLScriptWithError(db.url, "\\set ON_ERROR_STOP true\nCREATE TABLE t (n INT);\nINSERT INTO t VALUES (7);\n", "root", null));
      assertEquals(7, db.query("select n from t"));
    }
  }
}
