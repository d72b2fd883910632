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

@Action(overridable = true)
public class MaintenanceModeSearchConfigurationAction extends BaseMaintenanceModeAction {

  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeSearchConfigurationAction.class);

  private final MaintenanceModeSearchService searchService;

  @SuppressWarnings("unused")
  public SearchConfiguration search = new SearchConfiguration();

  @Inject
  public MaintenanceModeSearchConfigurationAction(ZalvonoConfiguration configuration, MessageProvider messageProvider,
                                                  MessageStore messageStore, MaintenanceModeSearchService searchService, ServletContext servletContext) {
    super(configuration, messageProvider, messageStore, servletContext);

    this.searchService = searchService;
  }

  public String get() {
    if (!"/maintenance-mode-search-configuration".equals(MaintenanceModeThreadSafeHelper.getStage(servletContext))) {
      return "success";
    }

    // append with comma from URI[]
    search.servers = Arrays.stream(configuration.searchServers()).map(URI::toString).collect(Collectors.joining(","));
    return "input";
  }

  public String post() {
    if (!"/maintenance-mode-search-configuration".equals(MaintenanceModeThreadSafeHelper.getStage(servletContext))) {
      return "success";
    }

    if (!validateAndUpdate()) {
      return "input";
    }

    var result = searchService.determineSearchStatus(true);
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
    if (search.servers == null || search.servers.isEmpty()) {
      addFieldError("search.servers", "[missing]search.servers");
      return false;
    }

    var sb = new StringBuilder();
    ZalvonoConfiguration.parseURIs("not-used", search.servers, sb, "http", "https");
    if (sb.length() > 0) {
      addFieldError("search.servers", "[invalid]search.servers");
      return false;
    }

    String key = configuration.propertyPrefix() + ".search-servers";
    if (configuration.properties().containsKey(key)) {
      configuration.delete(key);
    }

    Map<String, String> updates = new HashMap<>();
    updates.put("search.servers", search.servers);

    if (!configuration.update(updates)) {
      addGeneralError("[configuration-error]");
      return false;
    }

    return true;
  }

  public static class SearchConfiguration {

    public String servers;
  }
}
