package com.zalvono.maintenance;

import com.google.inject.Module;

/**
 * Provides a location to specify the Guice modules that will be used while maintenance mode is active and that will be used after maintenance mode finishes.
 *
 */
public interface MaintenanceModeModules {

  /**
   * @return a Guice module describing the initial module that will be used to signal maintenance mode is active. Normally this initial module will be short lived and will be
   * replaced with a main
   * module after maintenance is completed.
   */
  Module initialModule();

  /**
   * Provide a Guice module that will be used to configure Guice during maintenance mode when running in interactive mode. This module should configure the application as normal
   * and use the interactive maintenance mode workflow modules to be bound.
   *
   * @param configured this will be passed in as true if all of the necessary configuration is detected and false otherwise
   * @return the interactive mode Guice module.
   */
  Module interactiveModeModule(boolean configured);

  /**
   * @return a Guice module describing the main module that will be used to configure the application after maintenance mode is complete.
   */
  Module mainModule();

  /**
   * Provide a Guice module that will be used to configure Guice during maintenance mode when running in silent configuration mode. This module should configure the application as
   * normal
   * and use the silent configuration maintenance mode workflow modules to be bound.
   *
   * @return the silent configuration Guice module.
   */
  Module silentModeModule();
}
