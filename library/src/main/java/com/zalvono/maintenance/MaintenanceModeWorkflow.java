package com.zalvono.maintenance;

/**
 * Interface for the workflow of maintenance mode.
 *
 */
public interface MaintenanceModeWorkflow {

  /**
   * The no-argument form is this method with verbose set to false in
   * DefaultMaintenanceModeWorkflow.
   */
  String getCurrentStage(boolean verbose);

  /**
   * @return The stage to present to the user or null if the ultimate destination has been reached (the real application finally).
   */
  String getCurrentStage();

  boolean performSilentConfiguration();
}
