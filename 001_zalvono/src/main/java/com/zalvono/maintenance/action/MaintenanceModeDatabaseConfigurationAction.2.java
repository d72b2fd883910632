package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;
import com.zalvono.maintenance.db.DatabaseStatus;
import com.zalvono.maintenance.db.JDBCURL;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.control.form.annotation.FormPrepareMethod;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Action(overridable = true)
public class MaintenanceModeDatabaseConfigurationAction extends BaseMaintenanceModeAction {

  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeDatabaseConfigurationAction.class);

  private final MaintenanceModeDatabaseService databaseService;

  @SuppressWarnings("unused")
  public DatabaseConfiguration database = new DatabaseConfiguration();

  public String rootPassword;

  public String rootUsername;

  @Inject
  public MaintenanceModeDatabaseConfigurationAction(ZalvonoConfiguration configuration, MessageProvider messageProvider, MessageStore messageStore,
                                                    MaintenanceModeDatabaseService databaseService, ServletContext servletContext) {
    super(configuration, messageProvider, messageStore, servletContext);
    this.databaseService = databaseService;
  }

  public String get() {
    if (!"/maintenance-mode-database-configuration".equals(MaintenanceModeThreadSafeHelper.getStage(servletContext))) {
      return "success";
    }

    buildDatabaseConfiguration();

    return "input";
  }

  public String post() {
    if (!"/maintenance-mode-database-configuration".equals(MaintenanceModeThreadSafeHelper.getStage(servletContext))) {
      return "success";
    }

    if (!validateAndUpdate()) {
      return "input";
    }

    var result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    if (result.status == DatabaseStatus.BAD_CONNECTION
        || result.status == DatabaseStatus.DOWN
        || result.status == DatabaseStatus.MYSQL_DRIVER_MISSING
        || result.status == DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT) {  // don't do the best effort stuff
      addGeneralError("[" + result.status + "]", result.errorMessage);
      return "input";
    }

    if (result.status == DatabaseStatus.NO_DATABASE) {
      var errorMessage = databaseService.createDatabase(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[CREATE_DATABASE_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[1] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    if (result.status == DatabaseStatus.ORDINARY_USER_MISSING) {
      var errorMessage = databaseService.createOrdinaryUser(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[CREATE_USER_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[2] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    if (result.status == DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT) {
      var errorMessage = databaseService.grantOrdinaryUser(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[GRANT_USER_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[3] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    if (result.status == DatabaseStatus.NO_SCHEMA) {
      var errorMessage = databaseService.createSchema();
      if (errorMessage != null) {
        addGeneralError("[CREATE_SCHEMA_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[4] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    if (result.status == DatabaseStatus.ACTIVE) {
      return "success";
    }

    logger.error("Unexpected error is " + result.status);
    addGeneralError("[" + result.status + "]", result.errorMessage);

    return "input";
  }

  @FormPrepareMethod
  public void prepareForm() {
    try {
      database.configurationFile = configuration.configurationFile().toRealPath().toString();
    } catch (IOException e) {
      database.configurationFile = configuration.configurationFile().toAbsolutePath().toString();
    }
  }

  // Validates the form and writes the database URL and credentials to the configuration.
  public boolean validateAndUpdate() {
    boolean error = false;
    if (database.host == null || database.host.isEmpty()) {
      error = true;
      addFieldError("database.host", "[missing]database.host");
    }

    if (database.port == null) {
      error = true;
      addFieldError("database.port", "[missing]database.port");
    }

    if (database.database == null) {
      error = true;
      addFieldError("database.database", "[missing]database.database");
    }

    if (database.username == null) {
      error = true;
      addFieldError("database.username", "[missing]database.username");
    }

    if (database.password == null) {
      error = true;
      addFieldError("database.password", "[missing]database.password");
    }

    if (error) {
      return false;
    }

    var url = "jdbc:" + database.dbType + "://" + database.host + ":" + database.port + "/" + database.database;
    if (database.dbType.equals("mysql")) {
      url += "?serverTimezone=UTC";

      if (database.ssl) {
        url += "&useSSL=true&verifyServerCertificate=true&allowPublicKeyRetrieval=true";
      } else {
        url += "&useSSL=false&allowPublicKeyRetrieval=true";
      }
    }

    // delete user property if present
    String key = "database.user";
    if (configuration.properties().containsKey(key)) {
      configuration.delete(key);
    }

    Map<String, String> updates = new HashMap<>();
    updates.put("database.url", url);
    updates.put("database.username", database.username);
    updates.put("database.password", database.password);

    if (!configuration.update(updates)) {
        addGeneralError("[configuration-error]");
        return false;
    }


    if (rootUsername != null) {
      if (!databaseService.testRootConnection(rootUsername, rootPassword)) {
        addGeneralError("[connection-failed-superuser-credentials]");
        return false;
      }
    }

    return true;
  }

  private void buildDatabaseConfiguration() {
    var secureRandom = new SecureRandom();
    var bytes = new byte[32];
    secureRandom.nextBytes(bytes);
    database.password = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);

    database.username = configuration.databaseUsername();

    var jdbcurl = JDBCURL.create(configuration.databaseURL());
    if (jdbcurl != null) {
      database.port = jdbcurl.port;
      database.host = jdbcurl.host;
      database.dbType = jdbcurl.dbType;
      database.database = jdbcurl.database;
    }
  }

  public static class DatabaseConfiguration {

    public String configurationFile;

    public String database;

    public String dbType;

    public String host;

    public String password;

    public Integer port;

    public boolean ssl;

    public String username;
  }
}
