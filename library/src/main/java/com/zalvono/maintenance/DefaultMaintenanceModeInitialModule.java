package com.zalvono.maintenance;

/**
 * This is the default initial module that always instructs Guice to bind the {@link MaintenanceModeEnabledChecker} to a class that always returns true.
 *
 */
public class DefaultMaintenanceModeInitialModule extends BaseMaintenanceModeInitialModule {

  @Override
  protected Class<? extends MaintenanceModeEnabledChecker> maintenanceModeEnabledChecker() {
    // Maintenance mode reports as enabled whatever the configuration says; subclass
    // BaseMaintenanceModeInitialModule to change that.
    return AlwaysEnabledChecker.class;
  }

  /**
   * Default Checker that returns true.
   *
   */
  public static class AlwaysEnabledChecker implements MaintenanceModeEnabledChecker {

    @Override
    public boolean isEnabled() {
      return true;
    }
  }
}
