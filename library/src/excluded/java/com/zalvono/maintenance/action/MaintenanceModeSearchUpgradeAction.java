/*
 * Handles the search-upgrade stage. GET stores the current search status in result for display.
 * POST creates the index and returns "success" only when the resulting status is ACTIVE.
 * INDEX_CREATE_FAILED adds an error carrying the service's message, and any other status is logged
 * and added as an error. Both methods return "success" untouched when another stage is current.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeSingleton;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;
import com.zalvono.maintenance.search.SearchStatus;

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
   * Set only by get(), so it stays null after post().
   */
  public MaintenanceModeSearchService.SearchStatusResult result;

  @Inject
  public MaintenanceModeSearchUpgradeAction(ZalvonoConfiguration configuration, Injector injector, MessageProvider messageProvider,
                                            MessageStore messageStore, MaintenanceModeSingleton singleton, MaintenanceModeSearchService searchService) {
    super(configuration, injector, messageProvider, messageStore, singleton);

    this.searchService = searchService;
  }

  public String get() {
    String stage = MaintenanceModeThreadSafeHelper.getStage(injector);
    if (!"/maintenance-mode-search-upgrade".equals(stage)) {
      return "success";
    }

    result = searchService.determineSearchStatus(true);
    return "input";
  }

  public String post() {
    String stage = MaintenanceModeThreadSafeHelper.getStage(injector);
    if (!"/maintenance-mode-search-upgrade".equals(stage)) {
      return "success";
    }

    var indexCreationResult = searchService.initializeIndex();
    if (indexCreationResult.status == SearchStatus.INDEX_CREATE_FAILED) {
      // The char '[' joined with the String gives the code "[INDEX_CREATE_FAILED]".
      addGeneralError('[' + SearchStatus.INDEX_CREATE_FAILED.name() + ']', indexCreationResult.errorMessage);
      return "input";
    }

    // Any status other than ACTIVE, e.g. a still-pending one, keeps the user on the form with an
    // error.
    if (indexCreationResult.status != SearchStatus.ACTIVE) {
      // Not sure how we got here, log it, and return
      logger.error("Unexpected error attempting to create search index, status [" + indexCreationResult.status + "]");
      addGeneralError("[" + indexCreationResult.status + "]");
      return "input";
    }

    return "success";
  }
}
