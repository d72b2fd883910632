/*
 * Guice module that binds the maintenance-mode enabled checker to an implementation class chosen
 * by a subclass.
 */
package com.zalvono.maintenance;

import com.google.inject.AbstractModule;

public abstract class BaseMaintenanceModePrimordialModule extends AbstractModule {

  @Override
  protected void configure() {
    bind(MaintenanceModeEnabledChecker.class).to(maintenanceModeEnabledChecker());
  }

  /**
   * Called from configure; the returned class must be injectable by Guice.
   */
  protected abstract Class<? extends MaintenanceModeEnabledChecker> maintenanceModeEnabledChecker();
}
