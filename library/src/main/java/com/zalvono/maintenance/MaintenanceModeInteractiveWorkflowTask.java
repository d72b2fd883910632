package com.zalvono.maintenance;

/**
 * An interactive workflow task.
 *
 */
public interface MaintenanceModeInteractiveWorkflowTask {

  /**
   * Performs the workflow task.
   *
   * @param verbose Whether to produce verbose results.
   * @return The stage that maintenance mode should proceed to.
   */
  String perform(boolean verbose);
}
