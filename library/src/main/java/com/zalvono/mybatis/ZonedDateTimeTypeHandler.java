/*
 * Stores a ZonedDateTime as epoch milliseconds in a BIGINT column for MyBatis and reads it back as
 * a UTC ZonedDateTime. Only the instant survives the round trip. Every read overload checks
 * wasNull before converting.
 */
package com.zalvono.mybatis;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a {@link ZonedDateTime} as epoch milliseconds in a BIGINT column; it is read back in UTC.
 */
public class ZonedDateTimeTypeHandler extends BaseTypeHandler<ZonedDateTime> {
  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, ZonedDateTime parameter, JdbcType jdbcType) throws SQLException {
    // The zone and any sub-millisecond digits are dropped. A time written at +02:00 therefore
    // reads back as the same instant shown at UTC, two hours earlier on the clock.
    ps.setLong(i, parameter.toInstant().toEpochMilli());
  }

  @Override
  public ZonedDateTime getNullableResult(ResultSet rs, String columnName) throws SQLException {
    // getLong returns 0 for SQL NULL, so wasNull must be asked right after the read to tell NULL
    // apart from epoch millisecond 0.
    long value = rs.getLong(columnName);
    return rs.wasNull() ? null : toZonedDateTime(value);
  }

  @Override
  public ZonedDateTime getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    long value = rs.getLong(columnIndex);
    return rs.wasNull() ? null : toZonedDateTime(value);
  }

  @Override
  public ZonedDateTime getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    long value = cs.getLong(columnIndex);
    return cs.wasNull() ? null : toZonedDateTime(value);
  }

  /**
   * Every value read back is placed in UTC, whatever zone it was written with.
   */
  private static ZonedDateTime toZonedDateTime(long value) {
    return Instant.ofEpochMilli(value).atZone(ZoneOffset.UTC);
  }
}
