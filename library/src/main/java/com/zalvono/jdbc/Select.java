package com.zalvono.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A query run on a connection that the caller owns (it is left open).
 */
public class Select {
  private final Connection connection;

  private final String sql;

  /**
   * @param connection The connection to run the query on.
   * @param sql        The query.
   */
  public Select(Connection connection, String sql) {
    this.connection = connection;
    this.sql = sql;
  }

  /**
   * Runs the query and maps its first row.
   *
   * @param mapper Maps the row the result set is positioned on.
   * @param <T>    The mapped type.
   * @return The mapped row, or null when the query returns no row.
   * @throws SQLException When the query or the mapping fails.
   */
  public <T> T singleResult(RowMapper<T> mapper) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(sql);
         ResultSet resultSet = statement.executeQuery()) {
      return resultSet.next() ? mapper.map(resultSet) : null;
    }
  }

  /**
   * Maps the current row of a result set.
   *
   * @param <T> The mapped type.
   */
  @FunctionalInterface
  public interface RowMapper<T> {
    /**
     * @param resultSet The result set, positioned on the row.
     * @return The mapped value.
     * @throws SQLException When a column cannot be read.
     */
    T map(ResultSet resultSet) throws SQLException;
  }
}
