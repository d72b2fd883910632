package com.zalvono.maintenance;

/**
 * The workflow that configures the application unattended, from the configuration file, by running each
 * {@link MaintenanceModeSilentConfigurationWorkflowTask} in turn.
 */
public interface MaintenanceModeSilentConfigurationWorkflow {
  /**
   * @return true when every task succeeded (or there was nothing to do), false when a task failed.
   */
  boolean perform();
}
