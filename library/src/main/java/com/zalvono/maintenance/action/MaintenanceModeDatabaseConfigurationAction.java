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
 * Handles all the logic of the Maintenance Mode database configuration. It will help the user configure
 * their database connection, determine if we can connect, provide the root credentials to create any missing required database objects,
 * validate the creation of those objects and move them into the next step.
 */
@Action(overridable = true)
public class MaintenanceModeDatabaseConfigurationAction extends BaseMaintenanceModeAction {

  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeDatabaseConfigurationAction.class);

  private final MaintenanceModeDatabaseService databaseService;

  /**
   * Bound from the form. get() fills it from the saved settings and post() reads the submitted
   * values.
   */
  public DatabaseConfiguration database = new DatabaseConfiguration();

  /**
   * Optional superuser credentials, used to test the connection and to create or grant missing
   * database objects.
   */
  public String rootPassword;

  public String rootUsername;

  @Inject
  public MaintenanceModeDatabaseConfigurationAction(ZalvonoConfiguration configuration, MessageProvider messageProvider,
                                                    MessageStore messageStore, MaintenanceModeDatabaseService databaseService,
                                                    ServletContext servletContext) {
    super(configuration, messageProvider, messageStore, servletContext);
    this.databaseService = databaseService;
  }

  /**
   * Only allow this action through to the JSP if the maintenance mode location is database configuration
   *
   * @return input if we are in the right location for this action
   */
  public String get() {
    String currentLocation = MaintenanceModeThreadSafeHelper.getStage(servletContext);
    // Any stage other than database configuration returns success, so this form is never shown out
    // of order.
    if (!"/maintenance-mode-database-configuration".equals(currentLocation)) {
      return "success";
    }
    buildDatabaseConfiguration();
    return "input";
  }

  public String post() {
    String currentLocation = MaintenanceModeThreadSafeHelper.getStage(servletContext);
    if (!"/maintenance-mode-database-configuration".equals(currentLocation)) {
      return "success";
    }
    if (!validateAndUpdate()) {
      return "input";
    }

    // Each repair step below re-runs this check, so a step sees only the status left by the step
    // before it.
    MaintenanceModeDatabaseService.DatabaseStatusResult result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);

    if (result.status == DatabaseStatus.BAD_CONNECTION || result.status == DatabaseStatus.DOWN || result.status == DatabaseStatus.MYSQL_DRIVER_MISSING ||
        result.status == DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT) {
      // These are issues that we cannot fix here
      addGeneralError("[" + result.status + "]", result.errorMessage);
      return "input";
    }

    // If we cannot login but we can login as the root user, let's try to create a database
    if (result.status == DatabaseStatus.NO_DATABASE) {
      // The repairs run in the order database, user, grant, schema. A step whose status does not
      // match is skipped.
      String errorMessage = databaseService.createDatabase(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[CREATE_DATABASE_FAILED]", errorMessage);
        return "input";
      }
      logger.info("[1] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    // If we don't see the user and we can login as the root user, let's try to create that user for them.
    if (result.status == DatabaseStatus.ORDINARY_USER_MISSING) {
      String errorMessage = databaseService.createOrdinaryUser(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[CREATE_USER_FAILED]", errorMessage);
        return "input";
      }
      logger.info("[2] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);

    }

    // If the ordinary user cannot connect, grant it access using the root credentials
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
      String errorMessage = databaseService.createSchema();
      if (errorMessage != null) {
        addGeneralError("[CREATE_SCHEMA_FAILED]", errorMessage);
        return "input";
      }
      logger.info("[4] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    // Anything that is still not ACTIVE at this point cannot be auto-corrected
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
      // toRealPath resolves symbolic links and throws IOException when the file does not exist
      // yet.
      database.configurationFile = configuration.configurationFile().toRealPath().toString();
    } catch (IOException e) {
      // Fall back to the absolute path if the real path cannot be resolved
      database.configurationFile = configuration.configurationFile().toAbsolutePath().toString();
    }
  }

  /**
   * Writes the configuration only after every required field passes. Otherwise it returns false
   * with field or general errors.
   */
  public boolean validateAndUpdate() {
    // Validate that host, port, database, username and password are supplied
    boolean hasError = false;
    // Only host also rejects an empty string. The other fields fail only when null.
    if (database.host == null || database.host.isEmpty()) {
      addFieldError("database.host", "[missing]database.host");
      hasError = true;
    }

    if (database.port == null) {
      addFieldError("database.port", "[missing]database.port");
      hasError = true;
    }

    if (database.database == null) {
      addFieldError("database.database", "[missing]database.database");
      hasError = true;
    }

    if (database.username == null) {
      addFieldError("database.username", "[missing]database.username");
      hasError = true;
    }

    if (database.password == null) {
      addFieldError("database.password", "[missing]database.password");
      hasError = true;
    }

    if (database.dbType == null) {
      addFieldError("database.dbType", "[missing]database.dbType");
      hasError = true;
    }

    if (hasError) {
      return false;
    }

    String databaseURL = "jdbc:" + database.dbType + "://" + database.host + ":" + database.port + "/" + database.database;

    if (database.dbType.equals("mysql")) {
      databaseURL += "?serverTimezone=UTC";
      if (database.ssl) {
        databaseURL += "&useSSL=true&verifyServerCertificate=true&allowPublicKeyRetrieval=true";
      } else {
        databaseURL += "&useSSL=false&allowPublicKeyRetrieval=true";
      }
    }

    String userProperty = "database.user";
    if (configuration.properties().containsKey(userProperty)) {
      // Removing database.user leaves database.username as the only stored user key.
      configuration.delete(userProperty);
    }

    Map<String, String> updateMap = new HashMap<>();
    updateMap.put("database.url", databaseURL);
    updateMap.put("database.username", database.username);
    updateMap.put("database.password", database.password);
    // The settings are written before the root test below, so a failed root test still leaves this
    // URL and user saved.
    if (!configuration.update(updateMap)) {
      addGeneralError("[configuration-error]");
      return false;
    }

    // The root connection is tested only when a root username was submitted. Without one, post()
    // runs with null root credentials.
    if (rootUsername != null) {
      // Ensure the provided credentials are valid
      if (!databaseService.testRootConnection(rootUsername, rootPassword)) {
        addGeneralError("[connection-failed-superuser-credentials]");
        return false;
      }
    }

    return true;
  }

  private void buildDatabaseConfiguration() {
    // Generate a 32 byte, not hex encoded value to be used as the password.
    SecureRandom random = new SecureRandom();
    // 32 random bytes encode to 43 URL-safe Base64 characters without padding: 30 bytes as 40
    // characters plus 2 bytes as 3.
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    database.password = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);

    database.username = configuration.databaseUsername();

    JDBCURL jdbcURL = JDBCURL.create(configuration.databaseURL());
    // When the stored URL cannot be parsed, host, port, type and database stay null and the form
    // starts empty.
    if (jdbcURL != null) {
      database.port = jdbcURL.port;
      database.host = jdbcURL.host;
      database.dbType = jdbcURL.dbType;
      database.database = jdbcURL.database;
    }
  }

  public static class DatabaseConfiguration {

    public String configurationFile;

    public String database;

    public String dbType;

    public String host;

    public String password;

    /**
     * An Integer, so an absent port stays null and fails validation.
     */
    public Integer port;

    /**
     * Defaults to false, which selects useSSL=false for MySQL.
     */
    public boolean ssl;

    public String username;
  }
}
