package com.zalvono.maintenance;

/**
 * The MaintenanceModeService will execute all the finalizers when the maintenance mode workflow is completed. This is used potentially to release resources that were used only
 * during Maintenance Mode.
 * <p>
 * If you need a finalizer to run, then you must add a binding in your maintenance module as follows.
 * <p>
 * <pre>
 *   Multibinder&lt;MaintenanceModeFinalizer&gt; finalizers = Multibinder.newSetBinder(binder(), MaintenanceModeFinalizer.class);
 *   finalizers.addBinding().to(MyFinalizer.class);
 * </pre>
 *
 */
public interface MaintenanceModeFinalizer {

  /**
   * Exceptions are caught and logged by MaintenanceModeService, and the remaining finalizers still
   * run. All finalizers run before the main module is loaded.
   */
  void run() throws Exception;
}
