/*
 * Runs SQL against a JDBC URL and reports failure as a returned message rather than an exception:
 * null means success, otherwise the driver's error text. Whole scripts go through ScriptRunner in
 * one send, with auto-commit and stop-on-error. Single statements run on a plain Statement, where
 * a caller-supplied predicate can turn chosen errors into success.
 */
package com.zalvono.maintenance.db;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Function;

import org.apache.ibatis.jdbc.RuntimeSqlException;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLExecutor {
  private static final Logger logger = LoggerFactory.getLogger(SQLExecutor.class);

  public static String executeSQLScriptWithError(String jdbcURL, String script, String username, String password) {
    if (jdbcURL.startsWith("jdbc:mysql")) {
      if (jdbcURL.contains("?")) {
        jdbcURL += "&allowMultiQueries=true";
      } else {
        jdbcURL += "?allowMultiQueries=true";
      }
    }

    try (Connection connection = DriverManager.getConnection(jdbcURL, username, password)) {
      ScriptRunner scriptRunner = new ScriptRunner(connection);
      scriptRunner.setAutoCommit(true);
      scriptRunner.setStopOnError(true);
      scriptRunner.setSendFullScript(true); // Send the whole script at once rather than line by line
      scriptRunner.setLogWriter(new PrintWriter(new NoOpOutputStream())); // disable output
      // The script is sanitized first, but the log message on failure shows the unsanitized text.
      scriptRunner.runScript(new StringReader(sanitize(script)));
    } catch (SQLException | RuntimeSqlException e) {
      // Return the error; the script runner reports a failed statement as RuntimeSqlException
      logger.debug("Could not execute SqlScript \n\n" + script + "\n\n", e);
      return e.getMessage();
    }

    // Null tells the caller that every statement of the script ran.
    return null;
  }

  public static String executeStatementWithError(String jdbcURL, String statement, String username, String password, Function<Exception, Boolean> ignoreErrorFunction) {
    try (Connection connection = DriverManager.getConnection(jdbcURL, username, password)) {
      connection.setAutoCommit(true);

      try (Statement s = connection.createStatement()) {
        s.execute(statement);
      }
    } catch (SQLException e) {
      // A predicate returning true turns the failure into success, e.g. a user that already exists
      // during creation; with a null predicate every error is returned.
      if (ignoreErrorFunction != null && ignoreErrorFunction.apply(e)) {
        return null;
      }

      // Return the error
      return e.getMessage();
    }

    return null;
  }

  private static String sanitize(String script) {
    // Removes the psql meta-command, which a JDBC driver cannot execute, and leaves all other text
    // unchanged.
    return script.replace("\\set ON_ERROR_STOP true", "");
  }

  private static class NoOpOutputStream extends OutputStream {
    @Override
    public void write(int b) {
    }
  }
}
