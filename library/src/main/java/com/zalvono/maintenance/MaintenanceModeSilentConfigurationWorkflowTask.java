/*
 * One step of the silent configuration run; returning false stops the later steps.
 */
package com.zalvono.maintenance;

public interface MaintenanceModeSilentConfigurationWorkflowTask {

  boolean perform();
}
