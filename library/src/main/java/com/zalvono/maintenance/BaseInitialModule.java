package com.zalvono.maintenance;

import com.google.inject.AbstractModule;

/**
 * This class should be extended by a module that is passed into a {@link com.zalvono.maintenance.MaintenanceModeModules} module. This is the
 * initial module. It is used to bootstrap the system in case the configuration file has not been set up yet.
 */
public abstract class BaseInitialModule extends AbstractModule {
  /**
   * Binds only the enabled checker, so the system can start before any configuration file exists.
   * Subclasses pick the implementation through maintenanceModeEnabledChecker().
   */
  @Override
  protected void configure() {
    bind(MaintenanceModeEnabledChecker.class).to(maintenanceModeEnabledChecker());
  }

  /**
   * The implementation may provide a controlled bootstrapping mechanism to prevent the service from remaining in Maintenance Mode.
   *
   * @return a class that implements the MaintenanceModeEnabledChecker interface.
   */
  protected abstract Class<? extends MaintenanceModeEnabledChecker> maintenanceModeEnabledChecker();
}
