package com.zalvono.maintenance;

import com.google.inject.Module;

/**
 * Provides modules to Guice that about different parts of the system when Maintenance Mode is running.
 * <p>
 * This provides four different types of modules: initialModule, interactiveModeModule, mainModule and silentModeModule.
 * <p>
 * Interactive mode and silent mode should also be considered exclusive. When configuration requirements are set in silent mode, please code the
 * silent mode in such a way to not mandate requirements for interactive mode. Obviously in interactive mode, more lenient requirements can be
 * imposed that do not violate requirements in silent mode.
 */
public interface MaintenanceModeModules {
  /**
   * The initial module is bound when the service starts up before a configuration file is found where required configuration is checked and the
   * service is bootstrapped.
   *
   * @return A custom module that will be used to define the initial bindings for the services.
   */
  Module initialModule();

  /**
   * The interactive module is bound when the service starts up and Maintenance Mode is run in interactive mode. In this mode, the configuration and
   * requirements are checked and if necessary, a web container is started to request input from the user.
   * <p>
   * Examples of data points requested are database credentials, Elasticsearch URI.
   *
   * @return A custom module that will be used to define the bindings for the services when this instance is running the interactive Maintenance Mode
   * boot-strapping sequence.
   */
  Module interactiveModeModule();

  /**
   * BaseMaintenanceModeModules supplies only initialModule(). This method and silentModeModule()
   * must come from the concrete implementation.
   */
  Module mainModule();

  /**
   * Silent counterpart of interactiveModeModule(). Per the rule above, it must not depend on
   * interactive-mode requirements.
   */
  Module silentModeModule();
}
