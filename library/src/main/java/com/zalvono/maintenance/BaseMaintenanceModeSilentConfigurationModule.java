package com.zalvono.maintenance;

import com.google.inject.multibindings.Multibinder;
import com.zalvono.maintenance.db.DatabaseSilentConfigurationWorkflowTask;
import com.zalvono.maintenance.db.JDBCMaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.VersionSelect;
import com.zalvono.maintenance.search.ElasticsearchMaintenanceModeSearchService;
import com.zalvono.maintenance.search.ElasticsearchSilentConfigurationWorkflowTask;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;

/**
 * Base Guice module that provides the variation of the Maintenance Mode with Elasticsearch and controlling the database silently.
 *
 */
public abstract class BaseMaintenanceModeSilentConfigurationModule extends BaseMaintenanceModeModule {
  
  /**
   * Set multibinding: the silent workflow receives both tasks as one Set. Iteration follows
   * binding order, so the database task comes before the Elasticsearch task. Subclasses may
   * override this to change the set.
   */
  protected void bindSilentConfigurationWorkflowTasks() {
    Multibinder<MaintenanceModeSilentConfigurationWorkflowTask> taskBinder = Multibinder.newSetBinder(binder(), MaintenanceModeSilentConfigurationWorkflowTask.class);
    taskBinder.addBinding().to(DatabaseSilentConfigurationWorkflowTask.class);
    taskBinder.addBinding().to(ElasticsearchSilentConfigurationWorkflowTask.class);
  }
  
  /**
   * Replaces the base configure rather than calling it, so only the bindings below apply.
   * MaintenanceModePoller is not bound here.
   */
  @Override
  protected void configure() {
    bind(MaintenanceModeDatabaseService.class).to(JDBCMaintenanceModeDatabaseService.class);
    bind(MaintenanceModeSearchService.class).to(elasticMaintenanceModeService());
    bind(MaintenanceModeModules.class).to(maintenanceModeModulesType());
    bind(MaintenanceModeWorkflow.class).to(maintenanceModeWorkflowType());
    // DefaultMaintenanceModeWorkflow injects both task sets; without these set binders no injector can be made.
    interactiveTasks = Multibinder.newSetBinder(binder(), MaintenanceModeInteractiveWorkflowTask.class);
    silentTasks = Multibinder.newSetBinder(binder(), MaintenanceModeSilentModeWorkflowTask.class);

    bindConstant().annotatedWith(VersionSelect.class).to("select version from version");

    // Bound in addition to the base workflow, so both workflows are available from the same
    // injector.
    bind(MaintenanceModeSilentConfigurationWorkflow.class).to(maintenanceModeSilentConfigurationWorkflowType());
    bindSilentConfigurationWorkflowTasks();
  }
  
  /**
   * An application would provide their own implementation for the Search service when inheriting from {@link BaseMaintenanceModeModule},
   * however it is defaulted to the {@link ElasticsearchMaintenanceModeSearchService} when using this super class version.
   *
   * @return A class that is a search service.
   */
  @Override
  protected Class<? extends MaintenanceModeSearchService> elasticMaintenanceModeService() {
    return ElasticsearchMaintenanceModeSearchService.class;
  }

  /**
   * Overridable hook. It defaults to the default silent configuration workflow.
   */
  protected Class<? extends MaintenanceModeSilentConfigurationWorkflow> maintenanceModeSilentConfigurationWorkflowType() {
    return DefaultMaintenanceModeSilentConfigurationWorkflow.class;
  }
}
