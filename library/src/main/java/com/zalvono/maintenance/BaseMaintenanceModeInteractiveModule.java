package com.zalvono.maintenance;

import com.zalvono.maintenance.db.DatabaseInteractiveWorkflowTask;
import com.zalvono.maintenance.search.ElasticsearchInteractiveWorkflowTask;

import org.primeframework.mvc.guice.MVCModule;

/**
 * This {@link com.google.inject.Module} instruct Guice to bind all the necessary classes to run the Maintenance Mode workflow in an interactive mode.
 *
 */
public abstract class BaseMaintenanceModeInteractiveModule extends BaseMaintenanceModeModule {

  /**
   * Guice multibinder sets iterate in binding order, so the database task is asked for its stage
   * before the Elasticsearch task.
   */
  @Override
  protected void bindTasks() {
    interactiveTasks.addBinding().to(DatabaseInteractiveWorkflowTask.class);
    interactiveTasks.addBinding().to(ElasticsearchInteractiveWorkflowTask.class);
  }

  @Override
  protected void configure() {
    super.configure();
    // MVCModule is installed only for interactive mode; the silent module never installs it.
    install(new MVCModule());
  }

  @Override
  protected boolean isInteractive() {
    return true;
  }
}
