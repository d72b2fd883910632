package com.zalvono.mybatis.guice;

import com.google.inject.name.Names;
import com.zalvono.mybatis.LocalDateTypeHandler;
import com.zalvono.mybatis.LocaleTypeHandler;
import com.zalvono.mybatis.URLTypeHandler;
import com.zalvono.mybatis.UUIDTypeHandler;
import com.zalvono.mybatis.ZonedDateTimeTypeHandler;

import java.net.URL;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.ibatis.mapping.VendorDatabaseIdProvider;
import org.apache.ibatis.session.LocalCacheScope;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.mybatis.guice.MyBatisModule;

/**
 * Abstract MyBatisModule guice extension. Allowing the application developer to specify database connection configurations as well as type
 * handlers.
 */
public abstract class ZalvonoMyBatisModule extends MyBatisModule {
  /**
   * Subclasses supply only the DataSource binding. Type handlers, environment, transactions and
   * MyBatis settings are fixed here for every subclass.
   */
  @Override
  protected void initialize() {
    // Data Source provided by an extension of this class
    installDataSourceProvider();

    // Type Handlers
    // Zoned Date Time
    handleType(ZonedDateTime.class).with(ZonedDateTimeTypeHandler.class);

    // Locale
    handleType(Locale.class).with(LocaleTypeHandler.class);

    // LocalDate
    handleType(LocalDate.class).with(LocalDateTypeHandler.class);

    // UUID
    handleType(UUID.class).with(UUIDTypeHandler.class);

    // URL
    handleType(URL.class).with(URLTypeHandler.class);

    // Development environment is the default
    environmentId("development");

    // JDBC transactions commit and roll back directly on the connection.
    bindTransactionFactoryType(JdbcTransactionFactory.class);

    // MyBatis local caching lasts the lifetime of a statement
    localCacheScope(LocalCacheScope.STATEMENT);

    // Map underscore column names to camel case properties
    bindConstant().annotatedWith(Names.named("mybatis.configuration.mapUnderscoreToCamelCase")).to(true);

    // Map the database product names to the database ids used by the mappers
    bindDatabaseIdProvider(new VendorDatabaseIdProvider() {

      @Override
      public String getDatabaseId(DataSource dataSource) {
        // The product-name map is set on every call before delegating, so the parent always
        // resolves with these two names. A product name matching neither key gives no database id.
        Properties p = new Properties();
        p.setProperty("MySQL", "mysql");
        p.setProperty("PostgreSQL", "postgresql");
        setProperties(p);
        return super.getDatabaseId(dataSource);
      }
    });
  }

  /**
   * Install a data source provider that provides the database connection.
   */
  abstract protected void installDataSourceProvider();
}
