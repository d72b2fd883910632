package com.zalvono.maintenance;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.zalvono.maintenance.db.DatabaseInteractiveWorkflowTask;
import com.zalvono.maintenance.db.JDBCMaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.VersionSelect;
import com.zalvono.maintenance.search.ElasticsearchInteractiveWorkflowTask;
import com.zalvono.maintenance.search.ElasticsearchMaintenanceModeSearchService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;

/**
 * When Maintenance Mode is run in interactive mode, this Guice module can be used to append or overwrite configuration for Elasticsearch and control
 * the services and interactive workflow. The workflow and tasks should be kept as trivial as possible so that they may be replaced.
 */
public abstract class BaseMaintenanceModeModule extends AbstractModule {
  /**
   * Created in configure(). It is null before that runs, so the bind hooks may only be called from
   * configure().
   */
  protected Multibinder<MaintenanceModeSilentWorkflowTask> silentTasks;

  protected Multibinder<MaintenanceModeInteractiveWorkflowTask> tasks;

  /**
   * The workflow forwards to the first non-null stage in this set, and Guice iterates it in
   * binding order, so the database task is checked before Elasticsearch. An override replaces both
   * defaults.
   */
  protected void bindInteractiveWorkflowTasks() {
    tasks.addBinding().to(DatabaseInteractiveWorkflowTask.class);
    tasks.addBinding().to(ElasticsearchInteractiveWorkflowTask.class);
  }

  /**
   * Binds the database and search services used by the workflow tasks.
   */
  protected void bindServices() {
    bind(MaintenanceModeDatabaseService.class).to(JDBCMaintenanceModeDatabaseService.class);
    bind(MaintenanceModeSearchService.class).to(ElasticsearchMaintenanceModeSearchService.class);
  }

  /**
   * Adds no silent tasks by default; the silent configuration subclass supplies them.
   */
  protected void bindSilentWorkflowTasks() {
  }

  @Override
  protected void configure() {
    // Run the Maintenance Mode Poller if this module is in interactive mode
    if (isInteractive()) {
      // The poller is only started in interactive mode. Silent subclasses return false from
      // isInteractive().
      bind(MaintenanceModePoller.class).asEagerSingleton();
    }

    bind(MaintenanceModeModules.class).to(maintenanceModeModulesType());

    bind(MaintenanceModeWorkflow.class).to(maintenanceModeWorkflowType());

    // Bind the interactive and silent workflow tasks
    tasks = Multibinder.newSetBinder(binder(), MaintenanceModeInteractiveWorkflowTask.class);
    // Both set binders must exist before the hooks below, because the hooks add to them.
    silentTasks = Multibinder.newSetBinder(binder(), MaintenanceModeSilentWorkflowTask.class);

    bindServices();
    bindInteractiveWorkflowTasks();
    bindSilentWorkflowTasks();

    // Add the query that should be used to determine the database version
    bindConstant().annotatedWith(VersionSelect.class).to("select version from version");
  }

  protected boolean isInteractive() {
    return true;
  }

  protected abstract Class<? extends MaintenanceModeModules> maintenanceModeModulesType();

  protected Class<? extends MaintenanceModeWorkflow> maintenanceModeWorkflowType() {
    return DefaultMaintenanceModeWorkflow.class;
  }
}
