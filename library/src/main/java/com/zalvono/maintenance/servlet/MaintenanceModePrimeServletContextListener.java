package com.zalvono.maintenance.servlet;

import com.google.inject.Injector;
import com.zalvono.maintenance.MaintenanceModeEnabledChecker;
import com.zalvono.maintenance.MaintenanceModeModules;
import com.zalvono.maintenance.MaintenanceModeWorkflow;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.primeframework.mvc.guice.GuiceBootstrap;
import org.primeframework.mvc.servlet.PrimeServletContextListener;
import org.primeframework.mvc.servlet.ServletObjectsHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides which Guice module Prime binds, and assigns it before super.contextInitialized.
 * Subclasses supply the modules.
 */
public abstract class MaintenanceModePrimeServletContextListener extends PrimeServletContextListener {

  private final static Logger logger = LoggerFactory.getLogger(MaintenanceModePrimeServletContextListener.class);

  private com.google.inject.Module module;

  @Override
  public void contextInitialized(ServletContextEvent event) {
    // Get the app's maintenance mode configuration and store the servlet context in the holder.
    MaintenanceModeModules maintenanceModeModules = getMaintenanceModeModules();

    ServletContext servletContext = event.getServletContext();
    // The context is stored before any bootstrap injector is built, so it is already in the holder
    // for those modules.
    ServletObjectsHolder.setServletContext(servletContext);

    // Do we turn maintenance mode on
    Injector initialInjector = GuiceBootstrap.initialize(maintenanceModeModules.initialModule());
    MaintenanceModeEnabledChecker maintenanceModeEnabledChecker = initialInjector.getInstance(MaintenanceModeEnabledChecker.class);

    // Every branch assigns the module before calling super, because the module is returned by
    // mainModule().
    if (!maintenanceModeEnabledChecker.isEnabled()) {
      // Maintenance mode is off
      module = maintenanceModeModules.mainModule();
      super.contextInitialized(event);
      return;
    }

    // Maintenance mode is on. Attempt Silent Configuration.
    MaintenanceModeWorkflow silentWorkflow = GuiceBootstrap.initialize(maintenanceModeModules.silentModeModule())
                                                           .getInstance(MaintenanceModeWorkflow.class);

    if (!silentWorkflow.performSilentConfiguration()) {
      // Silent Configuration failed make sure we load the maintenance mode interactive module.
      servletContext.setAttribute("silentConfigurationFailed", true);
      module = maintenanceModeModules.interactiveModeModule(false);
      super.contextInitialized(event);
      return;
    }

    // Silent Configuration succeeded so now we check the interactive mode workflow without binding the main guice module.
    MaintenanceModeWorkflow interactiveWorkflow = GuiceBootstrap.initialize(maintenanceModeModules.interactiveModeModule(false))
                                                                .getInstance(MaintenanceModeWorkflow.class);

    // check to see if the interactive application workflow is complete.
    String currentStage = interactiveWorkflow.getCurrentStage(true);

    // A null stage here would throw. "/maintenance-mode-done" selects the main module; any other
    // stage keeps the interactive module.
    if (currentStage.equals("/maintenance-mode-done")) {
      module = maintenanceModeModules.mainModule();
    } else {
      // normal operation,
      module = maintenanceModeModules.interactiveModeModule(true);
    }

    super.contextInitialized(event);
  }

  protected abstract MaintenanceModeModules getMaintenanceModeModules();

  /**
   * @return the guice module to bind
   */
  protected com.google.inject.Module mainModule() {
    // This is null until contextInitialized assigns it.
    return module;
  }

  private void fail(String message) {
    logger.error(message);
    System.exit(1);
  }
}
