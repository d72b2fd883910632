/*
 * Lets the operator set the search server URIs during the search-configuration stage. GET fills
 * the form with the configured servers joined by commas. POST validates and saves the value, then
 * probes the search service, and returns "input" with an error for any failing status. Both
 * methods return "success" without acting when another stage is current.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeSingleton;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Action(overridable = true)
public class MaintenanceModeSearchConfigurationAction extends BaseMaintenanceModeAction {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeSearchConfigurationAction.class);

  /**
   * A form-bound holder whose servers field is one comma-separated string.
   */
  public SearchConfiguration search = new SearchConfiguration();

  private final MaintenanceModeSearchService searchService;

  @Inject
  public MaintenanceModeSearchConfigurationAction(ZalvonoConfiguration configuration, Injector injector, MessageProvider messageProvider,
                                                  MessageStore messageStore, MaintenanceModeSingleton singleton, MaintenanceModeSearchService searchService) {
    super(configuration, injector, messageProvider, messageStore, singleton);

    this.searchService = searchService;
  }

  public String get() {
    String stage = MaintenanceModeThreadSafeHelper.getStage(injector);
    if (!"/maintenance-mode-search-configuration".equals(stage)) {
      return "success";
    }

    // For example, two configured URIs become a single string with one comma between them.
    search.servers = Arrays
        .stream(configuration.searchServers())
        .map(URI::toString)
        .collect(Collectors.joining(","));

    return "input";
  }

  public String post() {
    String stage = MaintenanceModeThreadSafeHelper.getStage(injector);
    if (!"/maintenance-mode-search-configuration".equals(stage)) {
      return "success";
    }

    if (!validateAndUpdate()) {
      return "input";
    }

    var statusResult = searchService.determineSearchStatus(true);
    // Statuses not listed here fall through to "success". An error's code is the status name in
    // brackets, e.g. "[SERVER_DOWN]", with errorMessage as its argument.
    switch (statusResult.status) {
      case BAD_CONFIGURATION:
      case NOT_CONFIGURED:
      case SERVER_DOWN:
      case SERVER_NOT_RUNNING:
      case UNKNOWN:
        // These are all errors
        addGeneralError("[" + statusResult.status + "]", statusResult.errorMessage);
        return "input";
    }

    return "success";
  }

  /**
   * Adds a message and returns false at the first failing step: a blank value, an invalid URI,
   * then a failed save.
   */
  public boolean validateAndUpdate() {
    // Minimal validation
    if (search.servers == null || search.servers.isBlank()) {
      addFieldError("search.servers", "[missing]search.servers");
      return false;
    }

    StringBuilder errorBuilder = new StringBuilder();
    // parseURIs reports problems by appending to errorBuilder, and only http and https schemes are
    // passed, so any text in it means the value is invalid.
    ZalvonoConfiguration.parseURIs("not-used", search.servers, errorBuilder, new String[]{"http", "https"});
    if (errorBuilder.length() > 0) {
      addFieldError("search.servers", "[invalid]search.servers");
      return false;
    }

    // Any property under the prefix plus ".search-servers" is deleted before the new value is
    // saved under "search.servers". The delete happens before update runs.
    String searchServersKey = configuration.propertyPrefix() + ".search-servers";
    if (configuration.properties().containsKey(searchServersKey)) {
      configuration.delete(new String[]{searchServersKey});
    }

    // Save configuration
    Map<String, Object> config = new HashMap<>();
    config.put("search.servers", search.servers);

    if (!configuration.update(config)) {
      addGeneralError("[configuration-error]");
      return false;
    }

    return true;
  }

  /**
   * Carries the submitted form value.
   */
  public static class SearchConfiguration {
    public String servers;
  }
}
