package com.zalvono.maintenance;

import com.google.inject.AbstractModule;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.NonMaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.VersionSelect;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;
import com.zalvono.maintenance.search.NonMaintenanceModeSearchService;

/**
 * This Guice {@link com.google.inject.Module} that can be included in your application module and will instruct Guice on how to perform the desired
 * bindings if the {@link MaintenanceModeService} is bypassed.
 *
 */
public abstract class BaseNonMaintenanceModeModule extends AbstractModule {

  /**
   * No poller, enabled checker or task multibinders are bound here. The no-op workflow's null
   * stage is what MaintenanceModeThreadSafeHelper treats as done.
   */
  @Override
  protected void configure() {
    bind(MaintenanceModeModules.class).to(maintenanceModeModulesType());

    bind(MaintenanceModeDatabaseService.class).to(NonMaintenanceModeDatabaseService.class);
    bind(MaintenanceModeSearchService.class).to(NonMaintenanceModeSearchService.class);

    bind(MaintenanceModeWorkflow.class).to(NonMaintenanceModeWorkflow.class);

    // Same query as BaseMaintenanceModeModule; keep the two strings in sync.
    bindConstant().annotatedWith(VersionSelect.class).to("select version from version");
  }

  /**
   * @return the {@link MaintenanceModeModules} running in this environment.
   */
  protected abstract Class<? extends MaintenanceModeModules> maintenanceModeModulesType();
}
