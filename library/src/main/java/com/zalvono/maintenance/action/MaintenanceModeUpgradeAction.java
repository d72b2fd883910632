/*
 * Runs the database upgrade stage as background work and checks on it across requests. On the
 * matching stage, POST hands databaseService::upgrade to execute and shows "input", and later GETs
 * inspect the Future returned by getFuture. A finished future with a null value returns "success",
 * while a non-null string is shown as an error and sets failure. A missing or unfinished future
 * keeps the page on "input".
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;

import java.util.concurrent.Future;

import javax.servlet.ServletContext;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;

@Action(overridable = true)
public class MaintenanceModeUpgradeAction extends BaseMaintenanceModeAction {

  private final MaintenanceModeDatabaseService databaseService;

  @Inject
  public MaintenanceModeUpgradeAction(ZalvonoConfiguration configuration, MessageProvider messageProvider,
                                      MessageStore messageStore, MaintenanceModeDatabaseService databaseService,
                                      ServletContext servletContext) {
    super(configuration, messageProvider, messageStore, servletContext);

    this.databaseService = databaseService;
  }

  public String get() throws Exception {
    if (!"/maintenance-mode-upgrade".equals(MaintenanceModeThreadSafeHelper.getStage(servletContext))) {
      return "success";
    }

    // Null means no upgrade has been started, so the page shows the form.
    Future<String> future = getFuture();
    if (future == null) {
      return "input";
    }

    // Checking isDone first keeps get() from blocking the request on an upgrade that is still
    // running. If the task threw, future.get() throws ExecutionException, and that escapes from
    // get().
    if (future.isDone()) {
      var errorMessage = future.get();
      // A null result from the upgrade means it succeeded; any string is its error message.
      if (errorMessage == null) {
        return "success";
      }

      addGeneralError("[error]", errorMessage);
      failure = true;
    }

    return "input";
  }

  public String post() {
    if (!"/maintenance-mode-upgrade".equals(MaintenanceModeThreadSafeHelper.getStage(servletContext))) {
      return "success";
    }

    execute(databaseService::upgrade);

    return "input";
  }
}
