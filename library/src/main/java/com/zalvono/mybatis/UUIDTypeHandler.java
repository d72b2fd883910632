/*
 * Maps UUID to and from text for MyBatis. The write side stores the canonical string. Every read
 * overload passes the column text to toUUID, which returns null for SQL NULL.
 */
package com.zalvono.mybatis;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a {@link UUID} as text.
 */
public class UUIDTypeHandler extends BaseTypeHandler<UUID> {
  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, UUID parameter, JdbcType jdbcType) throws SQLException {
    // UUID.toString gives the 36-character form of five hyphen-separated hex groups (8-4-4-4-12).
    ps.setString(i, parameter.toString());
  }

  @Override
  public UUID getNullableResult(ResultSet rs, String columnName) throws SQLException {
    return toUUID(rs.getString(columnName));
  }

  @Override
  public UUID getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    return toUUID(rs.getString(columnIndex));
  }

  @Override
  public UUID getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    return toUUID(cs.getString(columnIndex));
  }

  /**
   * UUID.fromString throws an unchecked IllegalArgumentException on malformed text; it is not
   * wrapped in an SQLException.
   */
  private static UUID toUUID(String value) {
    return value == null ? null : UUID.fromString(value);
  }
}
