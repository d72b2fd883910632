package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.util.LoggerTool;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default workflow to be driven by the injector. This concrete implementation will determine which stage in the startup of the application we are at.
 * <p>
 * This implementation uses Guice multibinders to drive which checks the workflow runs. This allows for some build modules to "take over" or override
 * configuration checks if needed, and to add as many checks as needed to implement required configuration successfully.
 */
public class DefaultMaintenanceModeWorkflow implements MaintenanceModeWorkflow {
  private static final Logger logger = LoggerFactory.getLogger(DefaultMaintenanceModeWorkflow.class);

  private final ZalvonoConfiguration configuration;

  private final Set<MaintenanceModeSilentWorkflowTask> silentTasks;

  private final Set<MaintenanceModeInteractiveWorkflowTask> tasks;

  @Inject
  public DefaultMaintenanceModeWorkflow(ZalvonoConfiguration configuration, Set<MaintenanceModeInteractiveWorkflowTask> tasks,
                                        Set<MaintenanceModeSilentWorkflowTask> silentTasks) {
    this.configuration = configuration;
    this.tasks = tasks;
    this.silentTasks = silentTasks;
  }

  /**
   * Returns true without running any task when silent mode is off, so "not silent" and "silent
   * succeeded" look the same to callers.
   */
  @Override
  public boolean performSilentConfiguration() {
    if (!configuration.silentMode()) {
      return true;
    }

    LoggerTool.logPrettyInfoMessage(logger, "Entering Silent Configuration Mode");

    // Tasks after the first failure are not run. The set iterates in the order the tasks were
    // bound.
    for (MaintenanceModeSilentWorkflowTask task : silentTasks) {
      if (!task.perform()) {
        // Stop at the first silent task that fails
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
  public String getCurrentStage(boolean logInfoMessages) {
    // The first task that returns a non-null stage decides the result, and later tasks are not
    // consulted. Earlier tasks therefore act as prerequisites for later ones.
    for (MaintenanceModeInteractiveWorkflowTask task : tasks) {
      String result = task.perform(logInfoMessages);
      if (result != null) {
        return result;
      }
    }

    // Reached only when every task returned null.
    return "/maintenance-mode-done";
  }
}
