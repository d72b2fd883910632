package com.zalvono.maintenance.db;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.jdbc.RuntimeSqlException;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes SQL statements and scripts.
 */
public class SQLExecutor {
  private static final Logger logger = LoggerFactory.getLogger(SQLExecutor.class);

  /**
   * Executes the given SQL scripts.
   *
   * @param url      The URL to connect to.
   * @param script   The script.
   * @param username The username.
   * @param password The password.
   * @return An error message or null if the script was executed without error.
   */
  public static String executeSQLScriptWithError(String url, String script, String username, String password) {
    boolean isMySQL = (url.startsWith("jdbc:mysql:"));
    if (isMySQL) {
      if (url.contains("?")) {
        url = url + "&allowMultiQueries=true";
      } else {
        url = url + "?allowMultiQueries=true";
      }
    }

    try (Connection c = DriverManager.getConnection(url, username, password)) {
      ScriptRunner runner = new ScriptRunner(c);
      runner.setAutoCommit(true);
      runner.setStopOnError(true);
      runner.setSendFullScript(true);
      // Runner output is discarded. Errors reach the caller only through the returned message.
      runner.setLogWriter(new PrintWriter(new NoOpOutputStream()));

      // Sanitizing runs inside the try, so an unsupported DELIMITER becomes a returned message
      // rather than a thrown exception.
      runner.runScript(new StringReader(isMySQL ? sanitizeMySQL(script) : sanitizePostgres(script)));
    } catch (SQLException e) {
      logger.debug("Could not connect to database", e);
      return e.getMessage();
    } catch (RuntimeSqlException e) {
      logger.debug("Could not execute SqlScript \n\n" + script + "\n\n", e);
      return e.getMessage();
    } catch (IllegalArgumentException e) {
      logger.debug("Could not sanitize SQL script", e);
      return e.getMessage();
    }

    return null;
  }

  /**
   * Executes the given SQL statements.
   *
   * @param url              The URL to connect to.
   * @param statement        The statement to execute.
   * @param username         The username.
   * @param password         The password.
   * @param exceptionHandler The handler for handling exceptions. If this returns {@code true}, then this method returns without
   *                         error.
   * @return An error message or null if the statement was executed without error.
   */
  public static String executeStatementWithError(String url, String statement, String username, String password, Function<Exception, Boolean> exceptionHandler) {
    // Only SQLException is handled. When the handler returns true, the error is treated as
    // success. With a null handler, the message is always returned.
    try (Connection c = DriverManager.getConnection(url, username, password)) {
      c.setAutoCommit(true);
      try (Statement s = c.createStatement()) {
        s.execute(statement);
      }
    } catch (SQLException e) {
      if (exceptionHandler != null) {
        if (exceptionHandler.apply(e)) {
          return null;
        }
      }

      return e.getMessage();
    }

    return null;
  }

  /**
   * Removes the DELIMITER commands from a MySQL script. Only DELIMITER @@ and DELIMITER ; are supported. Every
   * DELIMITER @@ command is removed, and each @@ up to the next DELIMITER ; command (or the end of the script) is
   * replaced with ;. The DELIMITER ; command closing the block is removed as well.
   *
   * @param script The MySQL script to process
   * @return The processed script as a String
   * @throws IllegalArgumentException If the script uses an unsupported DELIMITER value.
   */
  static String sanitizeMySQL(String script) {
    // The whole script is checked up front, so an unsupported delimiter fails before any
    // rewriting.
    Matcher unsupportedMatcher = UnsupportedDelimiterPattern.matcher(script);
    if (unsupportedMatcher.find()) {
      throw new IllegalArgumentException("Unsupported DELIMITER value [" + unsupportedMatcher.group(1) + "]. Only @@ is supported.");
    }

    Matcher blockStartMatcher = BlockStartDelimiterPattern.matcher(script);
    Matcher blockEndMatcher = BlockEndDelimiterPattern.matcher(script);

    // With no "DELIMITER @@" line, the script is returned unchanged, including any "DELIMITER ;"
    // lines.
    if (!blockStartMatcher.find()) {
      return script;
    }

    StringBuilder builder = new StringBuilder();
    int position = 0;
    // The find above advanced the matcher, and the loop must start from the beginning again.
    blockStartMatcher.reset();

    while (blockStartMatcher.find()) {
      // Example: "DELIMITER @@\nCREATE ... END@@\nDELIMITER ;\n" becomes "\nCREATE ... END;\n\n".
      // The directives are removed, but their line breaks stay.
      builder.append(script, position, blockStartMatcher.start());
      position = blockStartMatcher.end(); // Move past DELIMITER @@ statement

      // Limits the search to text after the current block start, so an earlier "DELIMITER ;" is
      // never taken as this block's end.
      blockEndMatcher.region(position, script.length());
      if (blockEndMatcher.find()) {
        String scriptBlock = script.substring(position, blockEndMatcher.start());
        // Every "@@" inside the block is replaced, wherever it appears.
        builder.append(scriptBlock.replace("@@", ";"));
        position = blockEndMatcher.end(); // Move past the DELIMITER ; statement
      } else {
        // No closing DELIMITER ;, so convert the rest of the script
        String scriptBlock = script.substring(position);
        builder.append(scriptBlock.replace("@@", ";"));
        position = script.length(); // Move to the end
      }
    }

    // Append any final lines
    builder.append(script, position, script.length());
    return builder.toString();
  }

  /**
   * Removes the psql {@code \set ON_ERROR_STOP true} directive, which is not valid SQL.
   *
   * @param script The script.
   * @return The sanitized SQL script.
   */
  static String sanitizePostgres(String script) {
    // A plain text replace removes every occurrence but leaves the surrounding line breaks.
    return script.replace("\\set ON_ERROR_STOP true", "");
  }

  private static class NoOpOutputStream extends OutputStream {
    @Override
    public void write(int b) {
    }
  }

  private static final String BlockDelimiter = Pattern.quote("@@");

  private static final String DefaultDelimiter = Pattern.quote(";");

  /**
   * Directives must begin a line, ignoring leading spaces or tabs. MULTILINE makes ^ match at each
   * line start.
   */
  private static final Pattern BlockStartDelimiterPattern = Pattern.compile("^[ \\t]*DELIMITER\\s+" + BlockDelimiter, Pattern.MULTILINE);

  private static final Pattern BlockEndDelimiterPattern = Pattern.compile("^[ \\t]*DELIMITER\\s+" + DefaultDelimiter, Pattern.MULTILINE);

  /**
   * Captures the token after any DELIMITER that does not begin with "@@" or ";", e.g. "DELIMITER
   * $$" reports "$$".
   */
  private static final Pattern UnsupportedDelimiterPattern =
      Pattern.compile("^[ \\t]*DELIMITER\\s+(?!" + BlockDelimiter + "|" + DefaultDelimiter + ")(\\S+)", Pattern.MULTILINE);
}
