/*
 * Maps URL to and from text for MyBatis. Writes store the URL's string form. Every read overload
 * sends the column text through toURL, which turns text that is not a URL into an SQLException.
 * Failures therefore surface as database errors that name the offending value.
 */
package com.zalvono.mybatis;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a {@link URL} as text.
 */
public class URLTypeHandler extends BaseTypeHandler<URL> {
  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, URL parameter, JdbcType jdbcType) throws SQLException {
    // URL.toString gives the full external form, which new URL in toURL parses back into an equal
    // URL.
    ps.setString(i, parameter.toString());
  }

  @Override
  public URL getNullableResult(ResultSet rs, String columnName) throws SQLException {
    return toURL(rs.getString(columnName));
  }

  @Override
  public URL getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    return toURL(rs.getString(columnIndex));
  }

  @Override
  public URL getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    return toURL(cs.getString(columnIndex));
  }

  /**
   * SQL NULL reads as null. Malformed text is wrapped with the value in the message and the parse
   * error as the cause.
   */
  private static URL toURL(String value) throws SQLException {
    if (value == null) {
      return null;
    }

    try {
      return new URL(value);
    } catch (MalformedURLException e) {
      throw new SQLException("The column value [" + value + "] is not a URL", e);
    }
  }
}
