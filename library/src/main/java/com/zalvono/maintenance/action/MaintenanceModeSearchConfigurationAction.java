package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all the logic of the Maintenance Mode Search configuration.
 * <p>
 * It will help the user configure their Search connection, determine if the connection is valid and successful.
 */
@Action(overridable = true)
public class MaintenanceModeSearchConfigurationAction extends BaseMaintenanceModeAction {

  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeSearchConfigurationAction.class);

  private final MaintenanceModeSearchService searchService;

  /**
   * Bound from the form. servers holds a comma-separated list of URIs.
   */
  public SearchConfiguration search = new SearchConfiguration();

  @Inject
  public MaintenanceModeSearchConfigurationAction(ZalvonoConfiguration configuration, MessageProvider messageProvider,
                                                  MessageStore messageStore, MaintenanceModeSearchService searchService,
                                                  ServletContext servletContext) {
    super(configuration, messageProvider, messageStore, servletContext);
    this.searchService = searchService;
  }

  /**
   * Only allow this action through to the JSP if the maintenance mode location is search configuration
   *
   * @return input if we are in the right location for this action
   */
  public String get() {
    String currentLocation = MaintenanceModeThreadSafeHelper.getStage(servletContext);
    if (!"/maintenance-mode-search-configuration".equals(currentLocation)) {
      return "success";
    }
    search.servers = Arrays.stream(configuration.searchServers()).map(URI::toString).collect(Collectors.joining(","));

    return "input";
  }

  public String post() {
    String currentLocation = MaintenanceModeThreadSafeHelper.getStage(servletContext);
    if (!"/maintenance-mode-search-configuration".equals(currentLocation)) {
      return "success";
    }
    if (!validateAndUpdate()) {
      return "input";
    }

    MaintenanceModeSearchService.SearchStatusResult result = searchService.determineSearchStatus(true);
    // Any status not listed here falls through to success.
    switch (result.status) {
      case BAD_CONFIGURATION:
      case NOT_CONFIGURED:
      case SERVER_DOWN:
      case SERVER_NOT_RUNNING:
      case UNKNOWN:
        addGeneralError("[" + result.status + "]", result.errorMessage);
        return "input";
    }

    return "success";
  }

  public boolean validateAndUpdate() {
    // Null or empty input is rejected before parsing.
    if (search.servers == null || search.servers.isEmpty()) {
      addFieldError("search.servers", "[missing]search.servers");
      return false;
    }

    StringBuilder warnings = new StringBuilder();
    // Parsing problems are collected in warnings rather than thrown. Any warning rejects the
    // whole list.
    ZalvonoConfiguration.parseURIs("not-used", search.servers, warnings, "http", "https");

    if (warnings.length() > 0) {
      addFieldError("search.servers", "[invalid]search.servers");
      return false;
    }

    String legacyProperty = configuration.propertyPrefix() + ".search-servers";
    // Removing the prefixed search-servers key leaves search.servers as the only stored setting.
    if (configuration.properties().containsKey(legacyProperty)) {
      configuration.delete(legacyProperty);
    }

    Map<String, String> updateMap = new HashMap<>();
    // Stored exactly as entered, as one comma-separated string.
    updateMap.put("search.servers", search.servers);

    // Persist the Search engine configuration
    if (!configuration.update(updateMap)) {
      addGeneralError("[configuration-error]");
      return false;
    }

    return true;
  }

  public static class SearchConfiguration {

    public String servers;
  }
}
