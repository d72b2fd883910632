package com.zalvono.maintenance;

/**
 * A silent configuration mode workflow task. These tasks should attempt to use environment variables and secrets if needed to re-configure and perform the required tasks with
 * no user interaction.
 *
 */
public interface MaintenanceModeSilentModeWorkflowTask {

  /**
   * Performs the workflow task.
   *
   * @return true if the task was performed successfully, false otherwise.
   */
  boolean perform();
}
