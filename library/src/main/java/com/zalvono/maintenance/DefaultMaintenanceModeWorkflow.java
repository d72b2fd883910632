/*
 * Runs the two kinds of maintenance workflow over task sets injected by Guice. Silent
 * configuration runs each silent task until one fails. The current stage comes from the first
 * interactive task that names one, or else the done path.
 */
package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.util.LoggerTool;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of the workflow for maintaining the workflow.
 *
 */
public class DefaultMaintenanceModeWorkflow implements MaintenanceModeWorkflow {

  private static final Logger logger = LoggerFactory.getLogger(DefaultMaintenanceModeWorkflow.class);

  private final ZalvonoConfiguration configuration;

  private final Set<MaintenanceModeSilentModeWorkflowTask> silentTasks;

  private final Set<MaintenanceModeInteractiveWorkflowTask> tasks;

  @Inject
  public DefaultMaintenanceModeWorkflow(ZalvonoConfiguration configuration, Set<MaintenanceModeInteractiveWorkflowTask> tasks,
                                        Set<MaintenanceModeSilentModeWorkflowTask> silentTasks) {
    this.configuration = configuration;
    this.tasks = tasks;
    this.silentTasks = silentTasks;
  }

  @Override
  public boolean performSilentConfiguration() {
    // Outside silent mode there is nothing to configure, so this counts as success and no silent
    // task runs.
    if (!configuration.silentMode()) {
      return true;
    }

    LoggerTool.logPrettyInfoMessage(logger, "Entering Silent Configuration Mode");
    // Tasks run in the iteration order of the injected set, and an empty set yields true.
    for (MaintenanceModeSilentModeWorkflowTask task : silentTasks) {
      // If a task fails, don't proceed with the remaining tasks.
      if (!task.perform()) {
        return false;
      }
    }

    return true;
  }

  @Override
  public String getCurrentStage() {
    return getCurrentStage(false);
  }

  @Override
  public String getCurrentStage(boolean verbose) {
    // The first task to return a non-null stage decides and later tasks are not asked, so tasks
    // returning null and then "/x" give "/x".
    for (MaintenanceModeInteractiveWorkflowTask task : this.tasks) {
      String stage = task.perform(verbose);
      if (stage != null) {
        return stage;
      }
    }

    // Reached only when every task returned null or the set is empty.
    return "/maintenance-mode-done";
  }
}
