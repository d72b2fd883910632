package com.zalvono.maintenance;

/**
 * Make the Maintenance Mode Enabled checker always return true. This means by default, Maintenance Mode is always enabled.
 */
public class DefaultInitialModule extends BaseInitialModule {
  @Override
  protected Class<? extends MaintenanceModeEnabledChecker> maintenanceModeEnabledChecker() {
    return AlwaysEnabledChecker.class;
  }

  /**
   * Ignores all configuration and always reports Maintenance Mode as enabled, unless an initial
   * module binds another checker.
   */
  public static class AlwaysEnabledChecker implements MaintenanceModeEnabledChecker {
    @Override
    public boolean isEnabled() {
      return true;
    }
  }
}
