package com.zalvono.maintenance;

import com.zalvono.maintenance.db.DatabaseSilentModeWorkflowTask;
import com.zalvono.maintenance.search.ElasticsearchSilentModeWorkflowTask;

/**
 * This {@link com.zalvono.maintenance.BaseMaintenanceModeModule} instruct Guice to bind all the necessary classes to run the Maintenance Mode workflow in an silent configuration
 * mode.
 *
 */
public abstract class BaseMaintenanceModeSilentModeModule extends BaseMaintenanceModeModule {

  @Override
  protected void bindTasks() {
    // Tasks run in binding order; a failed database task stops the workflow before Elasticsearch
    // runs.
    silentTasks.addBinding().to(DatabaseSilentModeWorkflowTask.class);
    silentTasks.addBinding().to(ElasticsearchSilentModeWorkflowTask.class);
  }

  @Override
  protected boolean isInteractive() {
    // False means no MaintenanceModePoller is bound, so no polling thread starts.
    return false;
  }
}
