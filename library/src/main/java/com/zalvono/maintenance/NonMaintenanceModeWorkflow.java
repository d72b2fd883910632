/*
 * Workflow used without maintenance mode: both stage queries return null, meaning no stage, and
 * silent configuration reports false.
 */
package com.zalvono.maintenance;

/**
 * A maintenance mode workflow that does nothing!
 *
 */
public class NonMaintenanceModeWorkflow implements MaintenanceModeWorkflow {

  @Override
  public String getCurrentStage() {
    return null;
  }

  @Override
  public boolean performSilentConfiguration() {
    return false;
  }

  @Override
  public String getCurrentStage(boolean verbose) {
    return null;
  }
}
