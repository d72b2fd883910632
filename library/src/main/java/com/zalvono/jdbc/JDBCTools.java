package com.zalvono.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helpers for reading JDBC results.
 */
public class JDBCTools {
  /**
   * Reads a column of the current row.
   *
   * @param resultSet The result set, positioned on a row.
   * @param column    The column index, starting at 1.
   * @return The column's value, or null for SQL NULL.
   * @throws SQLException When the column cannot be read.
   */
  public static Object get(ResultSet resultSet, int column) throws SQLException {
    return resultSet.getObject(column);
  }
}
