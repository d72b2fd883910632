/*
 * Drives the database setup page of interactive Maintenance Mode: GET prefills a form from the
 * current configuration, and POST validates it, saves the URL and credentials, then walks the
 * database toward ACTIVE. Both handlers act only when the stage stored in the servlet context is
 * the database-configuration stage, otherwise they return "success" at once. The POST path runs
 * validate first, which writes the configuration file and optionally tests the root login. It then
 * repeatedly asks the database service for a status, fixing one condition at a time and
 * re-checking after each fix. Any error goes back to the form as "input" with a message.
 */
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

/**
 * Dialog to gather database configuration information.
 */
@Action(overridable = true)
public class MaintenanceModeDatabaseConfigurationAction extends BaseMaintenanceModeAction {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeDatabaseConfigurationAction.class);

  /**
   * Form model; validate reads it, while buildDatabaseConfiguration and prepareForm fill it.
   */
  public DatabaseConfiguration database = new DatabaseConfiguration();

  private final MaintenanceModeDatabaseService databaseService;

  /**
   * Root credentials are optional for validate, where a null rootUsername skips the root
   * connection test, yet post still passes them to every status and provisioning call.
   */
  public String rootPassword;

  public String rootUsername;

  @Inject
  public MaintenanceModeDatabaseConfigurationAction(ZalvonoConfiguration configuration, MessageProvider messageProvider, MessageStore messageStore,
                                                    MaintenanceModeDatabaseService databaseService, ServletContext servletContext) {
    super(configuration, messageProvider, messageStore, servletContext);
    this.databaseService = databaseService;
  }

  public String get() {
    String stage = MaintenanceModeThreadSafeHelper.getStage(servletContext);

    if (!"/maintenance-mode-database-configuration".equals(stage)) {
      return "success";
    }

    // Each GET in this stage regenerates the proposed password before showing the form.
    buildDatabaseConfiguration();
    return "input";
  }

  public String post() {
    String stage = MaintenanceModeThreadSafeHelper.getStage(servletContext);

    if (!"/maintenance-mode-database-configuration".equals(stage)) {
      return "success";
    }

    if (!validate()) {
      return "input";
    }

    // Status is read with the root credentials, and the same call is repeated after every
    // provisioning step so the next branch sees the effect of the previous one.
    MaintenanceModeDatabaseService.DatabaseStatusResult result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);

    // For these cases, we can't go forward and we need to return to the user to ask for valid credentials
    if (result.status == DatabaseStatus.BAD_CONNECTION ||
        result.status == DatabaseStatus.DOWN ||
        result.status == DatabaseStatus.MYSQL_DRIVER_MISSING ||
        result.status == DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT) {
      // These statuses end the request before any provisioning, so ORDINARY_USER_CANNOT_CONNECT
      // reaches the grant step below only when a later re-check reports it.
      addGeneralError("[" + result.status + "]", result.errorMessage);
      return "input";
    }

    // The steps run in a fixed order within one request: a NO_DATABASE result that turns into
    // ORDINARY_USER_MISSING after its re-check falls straight into the next block, and so on down
    // to NO_SCHEMA.
    if (result.status == DatabaseStatus.NO_DATABASE) {
      // Go forward with creating the database and indicate if there is a failure that needs to be addressed.
      String errorMessage = databaseService.createDatabase(rootUsername, rootPassword);
      // Provisioning calls report failure by returning a non-null message and success by returning
      // null.
      if (errorMessage != null) {
        addGeneralError("[CREATE_DATABASE_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[1] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    if (result.status == DatabaseStatus.ORDINARY_USER_MISSING) {
      String errorMessage = databaseService.createOrdinaryUser(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[CREATE_USER_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[2] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    if (result.status == DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT) {
      String errorMessage = databaseService.grantOrdinaryUser(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[GRANT_USER_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[3] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    if (result.status == DatabaseStatus.NO_SCHEMA) {
      // Unlike the other steps, schema creation is called without the root credentials.
      String errorMessage = databaseService.createSchema();
      if (errorMessage != null) {
        addGeneralError("[CREATE_SCHEMA_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[4] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    // Whatever status remains after the last step, other than ACTIVE, is shown as a general error
    // keyed by its name.
    if (result.status != DatabaseStatus.ACTIVE) {
      logger.error("Unexpected error is " + result.status);
      addGeneralError("[" + result.status + "]", result.errorMessage);
      return "input";
    }

    return "success";
  }

  @FormPrepareMethod
  public void prepareForm() {
    try {
      // toRealPath throws IOException when the path cannot be resolved, for example when the file
      // does not exist yet, so the absolute path is shown instead.
      database.configurationFile = configuration.configurationFile().toRealPath().toString();
    } catch (IOException e) {
      database.configurationFile = configuration.configurationFile().toAbsolutePath().toString();
    }
  }

  /**
   * Besides checking fields, this saves the database URL, username and password to the
   * configuration before any database is contacted, so a later failure in post leaves the new
   * values written.
   */
  public boolean validate() {
    // All missing fields are reported together; only host is also rejected when empty, the others
    // only when null.
    boolean error = false;
    if (database.host == null || database.host.isEmpty()) {
      addFieldError("database.host", "[missing]database.host");
      error = true;
    }

    if (database.port == null) {
      addFieldError("database.port", "[missing]database.port");
      error = true;
    }

    if (database.database == null) {
      addFieldError("database.database", "[missing]database.database");
      error = true;
    }

    if (database.username == null) {
      addFieldError("database.username", "[missing]database.username");
      error = true;
    }

    if (database.password == null) {
      addFieldError("database.password", "[missing]database.password");
      error = true;
    }

    if (database.dbType == null) {
      addFieldError("database.dbType", "[missing]database.dbType");
      error = true;
    }

    if (error) {
      return false;
    }

    String url = "jdbc:" + database.dbType + "://" + database.host + ":" + database.port + "/" + database.database;
    if (database.dbType.equals("mysql")) {
      // Set flags for MySQL. The `useSSL` and `verifyServerCertificate` flags are set based upon whether
      // or not we are running with the `ssl` option set to true.
      url += "?serverTimezone=UTC";
      if (database.ssl) {
        url += "&useSSL=true&verifyServerCertificate=true&allowPublicKeyRetrieval=true";
      } else {
        url += "&useSSL=false&allowPublicKeyRetrieval=true";
      }
    }

    // Delete the user property that is the same key as database.username below
    String deprecatedKey = "database.user";
    // The old database.user key is removed so that only database.username holds the user.
    if (configuration.properties().containsKey(deprecatedKey)) {
      configuration.delete(deprecatedKey);
    }

    // Attempt to save the properties to the configuration file
    Map<String, Object> properties = new HashMap<>();
    properties.put("database.url", url);
    properties.put("database.username", database.username);
    properties.put("database.password", database.password);
    // A false result means the values were not stored, so validation fails without touching the
    // database.
    if (!configuration.update(properties)) {
      addGeneralError("[configuration-error]");
      return false;
    }

    if (rootUsername != null) {
      // Checked only when a root username was given; rootPassword may still be null here.
      if (!databaseService.testRootConnection(rootUsername, rootPassword)) {
        addGeneralError("[connection-failed-superuser-credentials]");
        return false;
      }
    }

    return true;
  }

  /**
   * Prefills from configured values; when JDBCURL.create returns null, the host, port, type and
   * database are left unchanged.
   */
  private void buildDatabaseConfiguration() {
    // Generate a potential password to be used, but it will only be used if we provision the database
    SecureRandom random = new SecureRandom();
    byte[] buf = new byte[32];
    random.nextBytes(buf);
    // 32 random bytes encode to a 43-character URL-safe string, replacing any earlier proposal.
    database.password = Base64.getUrlEncoder().withoutPadding().encodeToString(buf);

    database.username = configuration.databaseUsername();
    JDBCURL jdbcUrl = JDBCURL.create(configuration.databaseURL());
    if (jdbcUrl != null) {
      database.port = jdbcUrl.port;
      database.host = jdbcUrl.host;
      database.dbType = jdbcUrl.dbType;
      database.database = jdbcUrl.database;
    }
  }

  /**
   * Holder for the connection settings; ssl defaults to false and changes the URL only for mysql,
   * and configurationFile is set by prepareForm but not used when saving.
   */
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
