package com.zalvono.maintenance;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.zalvono.maintenance.db.JDBCMaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.VersionSelect;
import com.zalvono.maintenance.search.ElasticsearchMaintenanceModeSearchService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;

/**
 * This is the maintenance module containing required bindings.
 * <p>
 * Extend this module to override configuration in your application.
 *
 */
public abstract class BaseMaintenanceModeModule extends AbstractModule {
  /**
   * Assigned in configure; it stays null until then, so bindTasks must not run before the set
   * binders exist.
   */
  protected Multibinder<MaintenanceModeInteractiveWorkflowTask> interactiveTasks;

  protected Multibinder<MaintenanceModeSilentModeWorkflowTask> silentTasks;

  /**
   * Configure the desired service implementations
   */
  protected void bindServices() {
    bind(MaintenanceModeDatabaseService.class).to(JDBCMaintenanceModeDatabaseService.class);
    bind(MaintenanceModeSearchService.class).to(elasticMaintenanceModeService());
  }

  /**
   * The search service that {@link #bindServices()} binds. An application that provides its own search service
   * overrides this.
   *
   * @return A class that is a search service.
   */
  protected Class<? extends MaintenanceModeSearchService> elasticMaintenanceModeService() {
    return ElasticsearchMaintenanceModeSearchService.class;
  }

  /**
   * Configure the desired set of workflow tasks.
   */
  protected abstract void bindTasks();

  /**
   * Order matters here. Both set binders are always created, even when one stays empty, so that
   * Set injection into DefaultMaintenanceModeWorkflow resolves in either mode. They are created
   * before bindTasks, which adds to them.
   */
  @Override
  protected void configure() {
    // For interactive mode -> Run the mode poller
    if (isInteractive()) {
      // Once it starts, a separate thread should start.
      // It will check periodically for Maintenance Mode exit conditions.
      bind(MaintenanceModePoller.class).asEagerSingleton();
    }

    // Bind the MaintenanceModeModules
    bind(MaintenanceModeModules.class).to(maintenanceModeModulesType());

    // Bind the MaintenanceModeWorkflow
    bind(MaintenanceModeWorkflow.class).to(maintenanceModeWorkflowType());

    // Create the Multibinders
    interactiveTasks = Multibinder.newSetBinder(binder(), MaintenanceModeInteractiveWorkflowTask.class);
    // In interactive mode this set stays empty, so performSilentConfiguration loops over nothing.
    silentTasks = Multibinder.newSetBinder(binder(), MaintenanceModeSilentModeWorkflowTask.class);

    // Overridable hook; replacements must still bind both service interfaces, because
    // MaintenanceModeThreadSafeHelper requests them from the injector.
    bindServices();

    // BaseNonMaintenanceModeModule binds the same query; keep the two strings in sync.
    bindConstant().annotatedWith(VersionSelect.class).to("select version from version");

    bindTasks();
  }

  /**
   * @return True if this is for interactive mode, false it is for silent configuration mode.
   */
  protected abstract boolean isInteractive();

  /**
   * @return the {@link MaintenanceModeModules} running in this environment.
   */
  protected abstract Class<? extends MaintenanceModeModules> maintenanceModeModulesType();

  /**
   * @return The {@link MaintenanceModeWorkflow} that will execute this environment.
   */
  protected Class<? extends MaintenanceModeWorkflow> maintenanceModeWorkflowType() {
    return DefaultMaintenanceModeWorkflow.class;
  }
}
