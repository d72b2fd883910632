package com.zalvono.mybatis.guice;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.UUID;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.LocalCacheScope;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

public class ZalvonoMyBatisModuleTest {
  static final String DB = "zalvono_mybatis_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

  public static class Row {
    public int id;
    public ZonedDateTime createdAt;
    public Locale locale;
    public LocalDate birthDate;
    public UUID uniqueId;
    public URL homePage;
  }

  public interface RowMapper {
    @Insert("INSERT INTO rows (id, created_at, locale, birth_date, unique_id, home_page) VALUES (#{id}, #{createdAt}, #{locale}, #{birthDate}, #{uniqueId}, #{homePage})")
    void insert(Row row);

    @Select("SELECT * FROM rows WHERE id = #{id}")
    Row find(int id);

    @Select("SELECT created_at || ' ' || locale FROM rows WHERE id = #{id}")
    String raw(int id);
  }

  static Connection admin() throws Exception {
    return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "root", "");
  }

  @BeforeAll
  static void createDatabase() throws Exception {
    try (Connection c = admin(); Statement s = c.createStatement()) {
      s.execute("CREATE DATABASE " + DB);
    }
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "root", "");
         Statement s = c.createStatement()) {
      s.execute("CREATE TABLE rows (id INT PRIMARY KEY, created_at BIGINT, locale TEXT, birth_date DATE, unique_id TEXT, home_page TEXT)");
    }
  }

  @AfterAll
  static void dropDatabase() throws Exception {
    try (Connection c = admin(); Statement s = c.createStatement()) {
      s.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
    }
  }

  @Test
  public void typeHandlersWriteAndReadBack() throws Exception {
    PGSimpleDataSource dataSource = new PGSimpleDataSource();
    dataSource.setUrl("jdbc:postgresql://127.0.0.1:5432/" + DB);
    dataSource.setUser("root");
    Injector injector = Guice.createInjector(new ZalvonoMyBatisModule() {
      @Override
      protected void installDataSourceProvider() {
        bindDataSourceProvider((com.google.inject.Provider<javax.sql.DataSource>) () -> dataSource);
        addMapperClass(RowMapper.class);
      }
    });
    assertEquals(LocalCacheScope.STATEMENT, injector.getInstance(Configuration.class).getLocalCacheScope());
    RowMapper mapper = injector.getInstance(RowMapper.class);

    Row row = new Row();
    row.id = 1;
    row.createdAt = ZonedDateTime.of(2024, 3, 9, 17, 30, 15, 123_000_000, ZoneId.of("America/Denver"));
    row.locale = Locale.CANADA_FRENCH;
    row.birthDate = LocalDate.of(1990, 12, 31);
    row.uniqueId = UUID.randomUUID();
    row.homePage = new URL("https://example.com/a?b=c");
    mapper.insert(row);

    Row read = mapper.find(1);
    assertEquals(row.createdAt.withZoneSameInstant(ZoneOffset.UTC), read.createdAt);
    assertEquals(row.locale, read.locale);
    assertEquals(row.birthDate, read.birthDate);
    assertEquals(row.uniqueId, read.uniqueId);
    assertEquals(row.homePage, read.homePage);
    // Column forms: epoch milliseconds and the language tag.
    assertEquals(row.createdAt.toInstant().toEpochMilli() + " fr-CA", mapper.raw(1));

    Row empty = new Row();
    empty.id = 2;
    mapper.insert(empty);
    read = mapper.find(2);
    assertNull(read.createdAt);
    assertNull(read.locale);
    assertNull(read.birthDate);
    assertNull(read.uniqueId);
    assertNull(read.homePage);
  }
}
