/*
 * Supplies DefaultInitialModule as the initial module, leaving the other three modules to
 * subclasses.
 */
package com.zalvono.maintenance;

import com.google.inject.Module;

public abstract class BaseMaintenanceModeModules implements MaintenanceModeModules {
  @Override
  public Module initialModule() {
    return new DefaultInitialModule();
  }
}
