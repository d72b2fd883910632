package com.zalvono.maintenance;

import com.google.inject.Module;

/**
 * Default implementation of the {@link MaintenanceModeModules} interface that provides the initial module.
 *
 */
public abstract class BaseMaintenanceModeModules implements MaintenanceModeModules {

  /**
   * Every subclass gets the always-enabled checker unless it overrides this.
   */
  @Override
  public Module initialModule() {
    return new DefaultMaintenanceModeInitialModule();
  }

}
