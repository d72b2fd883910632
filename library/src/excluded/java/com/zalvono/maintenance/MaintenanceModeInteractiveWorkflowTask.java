package com.zalvono.maintenance;

/**
 * A task that will be check the status of a service and determine a stage to move to. The stage will be a URI represents the configuration controller to
 * forward to bootstrap the system.
 */
public interface MaintenanceModeInteractiveWorkflowTask {
  /**
   * Variant without the logging flag; the default workflow only calls perform(boolean).
   */
  String perform();

  /**
   * Performs a single workflow task.
   *
   * @param logInfoMessages if true, attempt to log INFO messages so that someone monitoring the logs can see what is going on before failure
   * @return a stage to forward if not null or a noop if null
   */
  String perform(boolean logInfoMessages);
}
