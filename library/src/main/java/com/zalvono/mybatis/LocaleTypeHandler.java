/*
 * Maps Locale to and from its language tag in a text column for MyBatis. The write side calls
 * toLanguageTag, and every read overload passes the column text to toLocale. A round trip takes
 * Locale.CANADA_FRENCH to fr-CA and back.
 */
package com.zalvono.mybatis;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a {@link Locale} as its language tag (for example {@code fr-CA}) in a text column.
 */
public class LocaleTypeHandler extends BaseTypeHandler<Locale> {
  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, Locale parameter, JdbcType jdbcType) throws SQLException {
    // A language tag keeps the script and variant subtags, so it round-trips through
    // forLanguageTag.
    ps.setString(i, parameter.toLanguageTag());
  }

  @Override
  public Locale getNullableResult(ResultSet rs, String columnName) throws SQLException {
    return toLocale(rs.getString(columnName));
  }

  @Override
  public Locale getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    return toLocale(rs.getString(columnIndex));
  }

  @Override
  public Locale getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    return toLocale(cs.getString(columnIndex));
  }

  /**
   * Locale.forLanguageTag does not throw on bad text. It drops the first ill-formed subtag and
   * everything after it, so a corrupt column reads as a partial locale rather than failing.
   */
  private static Locale toLocale(String tag) {
    return tag == null ? null : Locale.forLanguageTag(tag);
  }
}
