package com.zalvono.maintenance;

/**
 * A task that will be check the status of a service and determine if it is correctly configured.
 */
public interface MaintenanceModeSilentWorkflowTask {
  /**
   * Performs a single workflow task.
   *
   * @return true if successful, false if there was an error
   */
  boolean perform();
}
