/*
 * Runs the last maintenance stage by comparing the stage stored in the servlet context with its
 * own path. With no stage it returns "done", which redirects to "/"; with another stage it returns
 * "success"; only on the matching stage does it pass the completion check to execute and render
 * "input".
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeService;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;

import javax.servlet.ServletContext;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.action.result.annotation.Redirect;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Action(overridable = true)
@Redirect(code = "done", uri = "/")
public class MaintenanceModeDoneAction extends BaseMaintenanceModeAction {


  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeDoneAction.class);
  private final MaintenanceModeService maintenanceModeService;

  @Inject
  public MaintenanceModeDoneAction(ZalvonoConfiguration configuration, MessageProvider messageProvider, MessageStore messageStore,
                                   MaintenanceModeService maintenanceModeService, ServletContext servletContext) {
    super(configuration, messageProvider, messageStore, servletContext);

    this.maintenanceModeService = maintenanceModeService;
  }

  public String get() {

    // The stage is read from the servlet context, which is shared by the whole application, so all
    // requests see the same value whatever their session.
    var currentStage = MaintenanceModeThreadSafeHelper.getStage(servletContext);
    // Null means no stage is pending, so the user leaves the maintenance pages through the "done"
    // redirect to the root.
    if (currentStage == null) {
      return "done";
    }

    if (!"/maintenance-mode-done".equals(currentStage)) {
      return "success";   // redirect to the workflow action to route us to the appropriate action
    }

    // The check is given the service's static EXECUTOR_SERVICE and the servlet context rather than
    // any state of this action.
    execute(() -> {
      return MaintenanceModeThreadSafeHelper.areWeDoneYet(MaintenanceModeService.EXECUTOR_SERVICE, servletContext);
    });


    return "input";
  }
}
