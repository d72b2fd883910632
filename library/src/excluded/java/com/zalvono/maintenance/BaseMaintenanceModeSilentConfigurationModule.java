package com.zalvono.maintenance;

import com.zalvono.maintenance.db.DatabaseSilentConfigurationWorkflowTask;
import com.zalvono.maintenance.search.ElasticsearchSilentConfigurationWorkflowTask;

/**
 * When Maintenance Mode is run in non-interactive mode, this Guice module can be used to append or overwrite configuration for Elasticsearch and
 * control
 * the services and silent configuration workflow. The workflow and tasks should be kept as trivial as possible so that they may be replaced.
 */
public abstract class BaseMaintenanceModeSilentConfigurationModule extends BaseMaintenanceModeModule {
  /**
   * Adds to the set created in the base configure(). The tasks run in this binding order: database
   * first, then Elasticsearch.
   */
  @Override
  protected void bindSilentWorkflowTasks() {
    silentTasks.addBinding().to(DatabaseSilentConfigurationWorkflowTask.class);
    silentTasks.addBinding().to(ElasticsearchSilentConfigurationWorkflowTask.class);
  }

  /**
   * Returning false keeps the base module from binding the interactive poller.
   */
  @Override
  protected boolean isInteractive() {
    return false;
  }
}
