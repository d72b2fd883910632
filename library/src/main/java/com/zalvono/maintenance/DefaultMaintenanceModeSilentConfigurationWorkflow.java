/*
 * Runs each injected silent configuration task in turn, but only when the configuration reports
 * silent mode; otherwise it succeeds at once and runs nothing. Each task reports success as a
 * boolean, and the first false ends the run and becomes the overall result.
 */
package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.util.LoggerTool;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMaintenanceModeSilentConfigurationWorkflow implements MaintenanceModeSilentConfigurationWorkflow {

  private static final Logger logger = LoggerFactory.getLogger(DefaultMaintenanceModeSilentConfigurationWorkflow.class);

  private final ZalvonoConfiguration configuration;

  private final Set<MaintenanceModeSilentConfigurationWorkflowTask> silentConfigurationTasks;

  @Inject
  public DefaultMaintenanceModeSilentConfigurationWorkflow(ZalvonoConfiguration configuration,
                                                           Set<MaintenanceModeSilentConfigurationWorkflowTask> silentConfigurationTasks) {
    this.configuration = configuration;
    this.silentConfigurationTasks = silentConfigurationTasks;
  }

  @Override
  public boolean perform() {
    // With silent mode off, nothing is logged or run and the result is true.
    if (!configuration.silentMode()) {
      return true;
    }

    LoggerTool.logPrettyInfoMessage(logger, "Entering Silent Configuration Mode");

    for (MaintenanceModeSilentConfigurationWorkflowTask task : silentConfigurationTasks) {
      // Returning here skips the remaining tasks, which run in the injected set's iteration order.
      if (!task.perform()) {
        return false;
      }
    }

    return true;
  }
}
