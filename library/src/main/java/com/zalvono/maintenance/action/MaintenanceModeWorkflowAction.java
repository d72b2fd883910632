/*
 * Redirects the browser to the stage path the workflow reports, through the "${uri}" redirect, or
 * to the root with "exit" once no stage remains.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.maintenance.MaintenanceModeWorkflow;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.action.result.annotation.Redirect;

@Action(overridable = true)
@Redirect.List({
    @Redirect(uri = "${uri}"),
    @Redirect(code = "exit", uri = "/")
})
public class MaintenanceModeWorkflowAction {

  private final MaintenanceModeWorkflow workflow;

  // this is used in the annotated redirect
  public String uri;

  @Inject
  public MaintenanceModeWorkflowAction(MaintenanceModeWorkflow workflow) {
    this.workflow = workflow;
  }

  public String get() {
    // The field is set before the null check so that the redirect expression reads the current
    // stage.
    this.uri = workflow.getCurrentStage();
    if (uri == null) {
      return "exit";
    }

    return "success";
  }
}
