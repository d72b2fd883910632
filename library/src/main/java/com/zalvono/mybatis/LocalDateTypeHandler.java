/*
 * Maps LocalDate to and from a SQL DATE for MyBatis. Writes go through Date.valueOf. All three
 * read overloads pass the driver's java.sql.Date to toLocalDate, so SQL NULL and a date are
 * handled the same way on every read path.
 */
package com.zalvono.mybatis;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a {@link LocalDate} in a DATE column.
 */
public class LocalDateTypeHandler extends BaseTypeHandler<LocalDate> {
  /**
   * MyBatis's BaseTypeHandler routes null parameters elsewhere, so the parameter here is never
   * null.
   */
  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, LocalDate parameter, JdbcType jdbcType) throws SQLException {
    ps.setDate(i, Date.valueOf(parameter));
  }

  @Override
  public LocalDate getNullableResult(ResultSet rs, String columnName) throws SQLException {
    return toLocalDate(rs.getDate(columnName));
  }

  @Override
  public LocalDate getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    return toLocalDate(rs.getDate(columnIndex));
  }

  @Override
  public LocalDate getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    return toLocalDate(cs.getDate(columnIndex));
  }

  /**
   * getDate yields null for SQL NULL, so the null check returns null instead of throwing on the
   * conversion.
   */
  private static LocalDate toLocalDate(Date date) {
    return date == null ? null : date.toLocalDate();
  }
}
