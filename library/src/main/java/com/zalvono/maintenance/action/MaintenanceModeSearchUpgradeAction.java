/*
 * Runs the search index stage of maintenance mode. Both handlers first check that the stage in the
 * servlet context is this page's path, and return "success" if it is not. GET fills the public
 * result field from determineSearchStatus(true). POST calls initializeIndex and maps its status:
 * ACTIVE returns "success", while INDEX_CREATE_FAILED and any other status add a general error and
 * render "input" again.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;
import com.zalvono.maintenance.search.SearchStatus;

import javax.servlet.ServletContext;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Action(overridable = true)
public class MaintenanceModeSearchUpgradeAction extends BaseMaintenanceModeAction {

  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeSearchUpgradeAction.class);

  private final MaintenanceModeSearchService searchService;

  /**
   * Public and set only by get, so after a POST it stays null.
   */
  public MaintenanceModeSearchService.SearchStatusResult result;

  @Inject
  public MaintenanceModeSearchUpgradeAction(ZalvonoConfiguration configuration, MessageProvider messageProvider,
                                            MessageStore messageStore, MaintenanceModeSearchService searchService,
                                            ServletContext servletContext) {
    super(configuration, messageProvider, messageStore, servletContext);

    this.searchService = searchService;
  }

  public String get() {
    if (!"/maintenance-mode-search-upgrade".equals(MaintenanceModeThreadSafeHelper.getStage(servletContext))) {
      return "success";
    }

    result = searchService.determineSearchStatus(true);

    return "input";
  }

  public String post() {
    if (!"/maintenance-mode-search-upgrade".equals(MaintenanceModeThreadSafeHelper.getStage(servletContext))) {
      return "success";
    }

    // This local variable shadows the field, so the index result from a POST never reaches the
    // public result field.
    var result = searchService.initializeIndex();
    // A create failure has its own error key, and the service's errorMessage is passed along as
    // the message argument.
    if (result.status == SearchStatus.INDEX_CREATE_FAILED) {
      addGeneralError("[INDEX_CREATE_FAILED]", result.errorMessage);
      return "input";
    }

    if (result.status == SearchStatus.ACTIVE) {
      return "success";
    }

    // Any status other than the two handled above is logged and shown under a key built from its
    // name; for example, a status X gives the key "[X]".
    logger.error("Unexpected error attempting to create search index, status [" + result.status + "]");
    addGeneralError("[" + result.status + "]");

    return "input";
  }
}
