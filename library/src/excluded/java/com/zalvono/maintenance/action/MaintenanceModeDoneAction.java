/*
 * Handles the last maintenance-mode stage. It reads the current stage and returns "done", which
 * redirects to "/", once no stage is left. It returns "success" while another stage is current. On
 * its own stage it starts the finishing job in the background and returns "input".
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeService;
import com.zalvono.maintenance.MaintenanceModeSingleton;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;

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

  @Inject
  public MaintenanceModeDoneAction(ZalvonoConfiguration configuration, Injector injector, MessageProvider messageProvider,
                                   MessageStore messageStore, MaintenanceModeSingleton singleton) {
    super(configuration, injector, messageProvider, messageStore, singleton);
  }

  public String get() {
    String stage = MaintenanceModeThreadSafeHelper.getStage(injector);
    if (stage == null) {
      // A null stage means every step has finished.
      return "done"; // Maintenance mode is done
    }

    if (!stage.equals("/maintenance-mode-done")) {
      // Redirect caller
      return "success";
    }

    // Finish maintenance mode in a background job
    execute(() -> MaintenanceModeThreadSafeHelper.areWeDoneYet(MaintenanceModeService.EXECUTOR_SERVICE));

    // Repeated requests on this stage return "input" again, but execute() submits the job only the
    // first time because its future stays stored.
    return "input";
  }
}
